/*
 * Caches user profiles in the users table keyed by uid. The uid column is unique with REPLACE on
 * conflict, so saving another row with the same uid replaces the old one. Nested config and meta
 * objects sit in JSON columns. needInfo reports whether a stored profile lacks fields that need
 * fetching, and get looks a profile up by uid.
 */
package com.nortarix.android.db;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.IdentityDto;
import com.nortarix.android.bean.ThirdPartyAccountsDto;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

@Table(name = "users")
public class UserInfo extends Common implements Serializable {

	public static final String STATUS_BLOCK = "is_block";
    public static final String STATUS_HIDE = "is_hide";
	private static final long serialVersionUID = -2594211678644737525L;
	
	public static class UserConfigDto extends BaseDto {
		private static final long serialVersionUID = -1054535151709152110L;
		public int push;
		public int shock;
		public int voice;
	}
	public static class UserMetaDto extends BaseDto {
		private static final long serialVersionUID = 713592757751858068L;
		public ArrayList<IdentityDto> verified_identities;
		/**
		 * Starts at -1 and is then overwritten by the constructor with the given time.
		 */
		public long firstblood = -1;
		public boolean password_set = true;
		
		public UserMetaDto(long lastTime) {
			firstblood = lastTime;
		}
	}
	
	/**
	 * Unique with REPLACE: inserting a profile whose uid already exists replaces the existing row.
	 */
	@Column(index = true, name = "uid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true) private long id;
	
	@Column(name = "username") public String username;
	@Column(name = "avatar") public String avatar;
	@Column(name = "mobile") public String mobile;
	@Column(name = "email") public String email;
	@Column(name = "push_token") public String push_token;
	@Column(name = "detail") public String detail;
	@Column(name = "join_at") public long join_at;
	@Column(name = "meta_json") public UserMetaDto meta;
	@Column(name = "channels") public String channels;
	@Column(name = "status") public String status;
	@Column(name = "senses") public int senses;
	@Column(name = "texts") public int texts;
	@Column(name = "movies") public int movies;
	@Column(name = "musics") public int musics;
	@Column(name = "config_json") public UserConfigDto config;
	@Column(name = "third_party_accounts_json") public ThirdPartyAccountsDto third_party_accounts;
	
	public int is_staff;
	
	/** 是否在我的隐藏列表中，1是0否 */
	@Column(name = "in_hide_list") public int in_hide_list;
	
	@Column(name = "is_hide") public int is_hide;
	
	public boolean isGroup = false;
	
	public String latest;
	
	public String getUsername() {
		return username;
	}



	public void setUsername(String username) {
		this.username = username;
	}



	public String getAvatar() {
		return avatar;
	}



	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}



	public long getUserId() {
		return id;
	}



	public void setUserId(long userId) {
		this.id = userId;
	}




	/**
	 * An id of 0 always gives false. Otherwise the result is true when username or avatar is empty
	 * or meta is null: id 5 with a username but an empty avatar gives true.
	 */
	public boolean needInfo() {
		return id != 0 && (StringUtils.isEmpty(username) || StringUtils.isEmpty(avatar) || meta == null);
	}
	
	public static UserInfo get(long uid) {
		
		// A uid of 0 returns null without a query.
		if(uid == 0) return null;
		
		return new Select().from(UserInfo.class).where("uid = ?", uid).executeSingle();
	}
	
	
}
