package com.nortarix.android.db;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.nortarix.android.bean.ContactGroupDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.constants.ChatConstants;
import com.nortarix.android.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 最近会话: one row per catalog id ("P:<uid>", "G:<roomId>", "S:177"). touch_time != 0 pins the
 * catalog; badge is the number of unread messages of the catalog.
 */
@Table(name = "catalogs")
public class ChatCatalog extends Common {

	@Column(index = true, name = "catalog_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String id;
	@Column(name = "user_json")
	public UserInfo user;
	@Column(name = "group_json")
	public ContactGroupDto group;
	@Column(name = "msg_id")
	public long msg_id;
	@Column(name = "updated_at")
	public long updated_at;
	@Column(name = "touch_time")
	public long touch_time;
	@Column(name = "badge")
	public int badge;
	@Column(name = "draft")
	public String draft;

	/** 服务器返回的最后一条消息, not stored: the row keeps its msg_id. */
	public ChatMessage msg;

	public ChatCatalog() {
		super();
	}

	public ChatMessage getMsg() {
		if (msg != null) {
			return msg;
		}
		return ChatMessage.get(msg_id);
	}

	public void saveToDb() {
		save();
	}

	public void setUserInfo(UserInfo userInfo) {
		this.user = userInfo;
	}

	/**
	 * A newer message becomes the catalog's last one. The badge is counted again from the unread
	 * messages; returns true when it changed.
	 */
	public boolean updateMessageInfo(ChatMessage message) {
		if (message.getMid() > msg_id) {
			msg_id = message.getMid();
			updated_at = message.time;
		}
		int oldBadge = badge;
		badge = ChatMessage.getUnreadCountByCatalog(id);
		return badge != oldBadge;
	}

	public static ChatCatalog get(String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		return new Select().from(ChatCatalog.class).where("catalog_id = ?", id).executeSingle();
	}

	public static void delete(String id) {
		new Delete().from(ChatCatalog.class).where("catalog_id = ?", id).execute();
	}

	/**
	 * next_mid for the next page of catalogs: the oldest last message of the unpinned catalogs, 0
	 * when there is none.
	 */
	public static long getNextMid() {
		ChatCatalog oldest = new Select().from(ChatCatalog.class).where("msg_id > 0 AND touch_time = 0")
				.orderBy("msg_id asc").executeSingle();
		return oldest == null ? 0 : oldest.msg_id;
	}

	/** 单聊目录缺少用户信息时从服务器加载, the loaded user is written back to the catalog. */
	public static void fixUser(ChatCatalog catalog) {
		if (catalog.group != null || catalog.id.startsWith(ChatConstants.CHAT_PREFIX_GROUP)) {
			return;
		}
		if (catalog.user == null || catalog.user.needInfo()) {
			Set<Long> ids = new HashSet<Long>();
			ids.add(catalogIdToFriendId(catalog.id));
			UserInfoCacheManager.getInstance().loadUsers(ids);
		}
	}

	public static String getCatalogId(long id, boolean group) {
		if (group) {
			return ChatConstants.CHAT_PREFIX_GROUP + id;
		}
		// 投票通知账号 177 is the one staff catalog
		String staffId = ChatConstants.CHAT_PREFIX_STAFF + id;
		return ChatConstants.CHAT_STAFF.equals(staffId) ? staffId : ChatConstants.CHAT_PREFIX_PERSONAL + id;
	}

	public static String getCatalogId(String id, boolean group) {
		return getCatalogId(Long.parseLong(id), group);
	}

	/** "P:12" -> 12; the same for "G:" and "S:" ids. */
	public static long catalogIdToFriendId(String catalogId) {
		if (StringUtils.isEmpty(catalogId)) {
			return 0;
		}
		return Long.parseLong(catalogId.substring(catalogId.indexOf(':') + 1));
	}

	public static String friendIdToCatalogId(long friendId) {
		return getCatalogId(friendId, false);
	}

	/** The prefix letter of the catalog id: "P", "G" or "S". */
	public static String getCatalogType(String catalogId) {
		return catalogId.substring(0, catalogId.indexOf(':'));
	}

	public static String getUsername(long uid) {
		ChatCatalog catalog = get(friendIdToCatalogId(uid));
		UserInfo user = catalog != null && catalog.user != null ? catalog.user
				: UserInfoCacheManager.getInstance().getCache(uid);
		return user == null ? null : user.getUsername();
	}
}
