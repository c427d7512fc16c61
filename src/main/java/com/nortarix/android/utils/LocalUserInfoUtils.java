/*
 * Keeps the signed-in user's session and profile in a private "userinfo" preferences file. It
 * reads and writes that file through the inherited PreferencesUtils helpers, and one lazily
 * created shared instance backs every static helper here. setUser and fetchProfile copy a server
 * user into the file, then post a ProfileEvent so listeners can refresh. isLogin needs both the
 * token and the user id to be stored. getUserInfo copies the stored fields into an immutable
 * UserInfo snapshot.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.bean.WechatUserDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ProfileEvent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalUserInfoUtils extends PreferencesUtils {

	static final String TAG = "LocalUserInfoUtils";

	public static final String SP_USERINFO_FILENAME = "userinfo";
	public static final String SP_USERINFO_TOKEN = "token";
	public static final String SP_USERINFO_USER_ID = "user_id";
	public static final String SP_USERINFO_USER_NAME = "user_name";
	public static final String SP_USERINFO_AVATAR = "avatar";
	public static final String SP_USERINFO_MOBILE = "mobile";
	public static final String SP_USERINFO_EMAIL = "email";
	public static final String SP_USERINFO_IS_STAFF = "is_staff";
	public static final String SP_USERINFO_PROFILE_EMPTY = "profile_empty";
	public static final String SP_WECHAT_KEY = "wechat_key";
	public static final String SP_WECHAT_AVATAR = "wechat_avatar";
	public static final String SP_WECHAT_NICKNAME = "wechat_nickname";
	/**
	 * Template for a per-account key, filled with the user id. For example, user 42 gives
	 * "already_in/42", so each account on the device keeps its own chatroom marker.
	 */
	public static final String SP_CHATROOM_ALREADY_IN = "already_in/%d";
	public static final String SP_USER_IS_PASSWORD_SET = "is_password_set";

	static final String CUSTOM_SETTINGS_PREFIX = "custom:";
	/**
	 * The marker uses day resolution, so two times on the same calendar day produce the same
	 * string.
	 */
	static final String DATE_FORMAT_DAY = "yyyy-MM-dd";

	public static final long XIAO_MUSHU_UID = 73;

	public static final long MY_CREATE_CHANNEL = -2l;
	public static final long MY_LIKE_MUSIC_CHANNEL = 75l;
	public static final String MY_CREATE_CHANNEL_ICON = "http://same.u.qiniudn.com/applicated_channel_icon.png";
	public static final long PRIVATE_RECOMMEND_CHANNEL_ID = 758l;
    public static final long SECRETARY_CHANNEL_ID = 1011074l;
    public static final long MORNING_CARD_CHANNEL_ID = 1702l;
    public static final long STEP_COUNTER_CHANNEL_ID = 1142982l;

	public static final long BABA_PRODUCT_CHANNEL_ID = 1176813l;
	
	public static final int SPECIAL_PIC_CHANNEL_1_ID = 1017474;
	public static final int SPECIAL_PIC_CHANNEL_2_ID = 1068778;
	public static final long SPECIAL_STICKER_CHANNEL_1_ID = 100l;
	public static final long SPECIAL_STICKER_CHANNEL_2_ID = 1021842L;

	public static final String KEY_OFFLINE_PREFIX = "key_offline_prefix_";
	public static final String KEY_OFFLINE_DOWNLOAD_NUM = "key_offline_download_num";

	/**
	 * Built in the constructor and used by fetchProfile to issue its request.
	 */
	private HttpAPI.HttpAPIShortcuts mHttp;
	private static LocalUserInfoUtils userInfo = null;

	/**
	 * Created on the first call, which needs SameApplication.sameApp to be set already. Every
	 * later call returns the same object.
	 */
	public static LocalUserInfoUtils getSharedInstance() {
		if (userInfo == null) {
			userInfo = new LocalUserInfoUtils(
					SameApplication.sameApp.getApplicationContext(),
					SP_USERINFO_FILENAME, Context.MODE_PRIVATE);
		}

		return userInfo;
	}

	private LocalUserInfoUtils(Context context, String name, int mode) {
		super(context, name, mode);
		mHttp = new HttpAPI.HttpAPIShortcuts(SameApplication.getAppContext());
	}

	/**
	 * A null user is ignored. Token and user id are not written here; they come only from
	 * setUserToken and setUserId.
	 */
	public void setUser(com.nortarix.android.db.UserInfo user) {
		if (user != null) {
			String wechatKey = null;
			String wechatAvatar = null;
			String wechatNickname = null;

			if (user.third_party_accounts != null) {
				WechatUserDto wechat = user.third_party_accounts.wechat;
				if (wechat != null) {
					wechatKey = wechat.key;
					wechatAvatar = wechat.avatar;
					wechatNickname = wechat.nickname;
				}
			}

			// When the server sends no meta, the password is taken as set, which matches the
			// fallback in isPasswordSet.
			write(SP_USER_IS_PASSWORD_SET,
					user.meta == null ? true : user.meta.password_set);
			
			// The write takes alternating key/value pairs. Missing WeChat fields are stored as "",
			// which overwrites an earlier binding, so getWechat then sees an empty key and returns
			// null.
			write(SP_WECHAT_KEY, wechatKey == null ? "" : wechatKey,
					SP_WECHAT_AVATAR, wechatAvatar == null ? "" : wechatAvatar,
					SP_WECHAT_NICKNAME,
					wechatNickname == null ? "" : wechatNickname, SP_USERINFO_EMAIL,
					user.email, SP_USERINFO_USER_NAME, user.getUsername(),
					SP_USERINFO_MOBILE, user.mobile, SP_USERINFO_AVATAR,
					user.getAvatar(), SP_USERINFO_IS_STAFF,
					Integer.toString(user.is_staff));

			// Posted only after the writes, so subscribers that read these preferences get the new
			// values.
			EventBus.getDefault().post(
					new ProfileEvent(ProfileEvent.ProfileEventType.UPDATE_ALL,
							user));
		}

	}

	public String getUserToken() {
		return readString(SP_USERINFO_TOKEN);
	}

	public void setUserToken(String token) {
		write(SP_USERINFO_TOKEN, token);
	}

	/**
	 * A null argument leaves the stored binding untouched. Null fields inside it are stored as "".
	 */
	public void setWechat(WechatUserDto wechat) {
		if (wechat != null) {
			write(SP_WECHAT_KEY, wechat.key == null ? "" : wechat.key,
					SP_WECHAT_AVATAR, wechat.avatar == null ? "" : wechat.avatar,
					SP_WECHAT_NICKNAME,
					wechat.nickname == null ? "" : wechat.nickname);
		}

	}

	public void removeWechat() {
		removeByKeys(SP_WECHAT_KEY, SP_WECHAT_NICKNAME, SP_WECHAT_AVATAR);
	}

	/**
	 * An empty or absent key means no binding, so this returns null even if an avatar or nickname
	 * is still stored.
	 */
	public WechatUserDto getWechat() {
		String key = getWechatKey();
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		WechatUserDto wechat = new WechatUserDto();
		wechat.setKey(key);
		wechat.setAvatar(getWechatAvatar());
		wechat.setNickname(getWechatNickname());
		return wechat;
	}

	private String getWechatKey() {
		return readString(SP_WECHAT_KEY);
	}

	private String getWechatAvatar() {
		return readString(SP_WECHAT_AVATAR);
	}

	private String getWechatNickname() {
		return readString(SP_WECHAT_NICKNAME);
	}

	public long getUserId() {
		return readLong(SP_USERINFO_USER_ID);
	}

	/**
	 * Concatenation with "" turns, for example, id 42 into "42".
	 */
	public String getUserIdString() {
		return "" + getUserId();
	}

	public void setUserId(long userId) {
		write(SP_USERINFO_USER_ID, userId);
	}

	public String getUsername() {
		return readString(SP_USERINFO_USER_NAME);
	}

	public void setUserName(String userName) {
		write(SP_USERINFO_USER_NAME, userName);
	}

	/**
	 * An empty value gives 0. Any other value is parsed, so a non-numeric string would throw
	 * NumberFormatException. The shown setters only store Integer.toString output.
	 */
	public int getIsStaff() {
		String isStaffString = readString(SP_USERINFO_IS_STAFF);
		return StringUtils.isEmpty(isStaffString) ? 0 : Integer
				.parseInt(isStaffString);
	}

	public void setIsStaff(int isStaff) {
		write(SP_USERINFO_IS_STAFF, Integer.toString(isStaff));
	}

	public void setUserAvatar(String avatar) {
		write(SP_USERINFO_AVATAR, avatar);
	}

	public String getUserAvatar() {
		return readString(SP_USERINFO_AVATAR);
	}

	public void setUserMobile(String mobile) {
		write(SP_USERINFO_MOBILE, mobile);
	}

	public String getUserMobile() {
		return readString(SP_USERINFO_MOBILE);
	}

	public void setUserEmail(String email) {
		write(SP_USERINFO_EMAIL, email);
	}

	/**
	 * The second argument true is the fallback, matching setUser when meta is missing.
	 */
	public boolean isPasswordSet() {
		return readBoolean(SP_USER_IS_PASSWORD_SET, true);
	}
	
	public String getUserEmail() {
		return readString(SP_USERINFO_EMAIL);
	}

	public boolean isProfileEmpty() {
		return readBoolean(SP_USERINFO_PROFILE_EMPTY);
	}

	public void setProfileEmpty(boolean empty) {
		LogUtils.i(TAG, "setProfileEmpty: " + (empty ? "true" : "false"));
		write(SP_USERINFO_PROFILE_EMPTY, empty);
	}

	/**
	 * True only when logged in and the stored marker for the current user equals today's date in
	 * yyyy-MM-dd, in the device's default time zone. A marker left from an earlier day yields
	 * false, so the flag effectively resets each day.
	 */
	public boolean isChatroomAlreadyIn() {
		boolean isAlreadyIn = false;
		if (isLogin()) {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_DAY);
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			String time = readString(String.format(SP_CHATROOM_ALREADY_IN,
					getUserId()));
			if (!TextUtils.isEmpty(time) && time.equals(str)) {
				isAlreadyIn = true;
			}
		}

		return isAlreadyIn;
	}

	/**
	 * Stores today's date under the current user's key and returns the write result. When logged
	 * out it returns false without writing.
	 */
	public boolean setChatroomAlreadyIn() {
		boolean result = false;
		if (isLogin()) {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_DAY);
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			result = write(
					String.format(SP_CHATROOM_ALREADY_IN, getUserId()),
					str);
		}

		return result;
	}

	/**
	 * Takes an explicit id, so a caller can clear the marker of an account other than the current
	 * one.
	 */
	public void removeChatroomAlreadyIn(long userId) {
		removeByKey(String.format(SP_CHATROOM_ALREADY_IN, userId));
	}

	/**
	 * Needs both a non-empty token and an id above 0. A token with id 0 counts as logged out.
	 */
	public static boolean isLogin() {
		String token = getSharedInstance().getUserToken();
		return !TextUtils.isEmpty(token)
				&& getSharedInstance().getUserId() > 0;
	}

	/**
	 * When logged out, starts the no-login screen from the application context, finishes the given
	 * activity and returns false; callers should stop their setup then.
	 */
	public static boolean isLoginAndFinshIfNotLogin(Activity activity) {
		if (!isLogin()) {
			ActivityUtils.startNoLoginActivity(SameApplication.getAppContext());
			activity.finish();
			return false;
		}

		return true;
	}

	/**
	 * Requests "/user/<id>/profile" for the stored id, e.g. "/user/42/profile". On success with a
	 * non-null user, setUser saves it and posts UPDATE_ALL. A failure falls to the listener's
	 * defaults and stores nothing.
	 */
	public void fetchProfile() {
		mHttp.getDTO(String.format("/user/%s/profile", getUserInfo().getUserId()),
				ProfileUserInfoDto.class,
				new HttpAPI.Listener<ProfileUserInfoDto>() {

					@Override
					public void onSuccess(ProfileUserInfoDto result,
							String responseBody) {
						super.onSuccess(result, responseBody);

						if (result.getUser() != null) {
							LocalUserInfoUtils.getSharedInstance().setUser(
									result.getUser());
						}
					}

				});
	}

	/**
	 * Each call copies the current stored values, and later preference changes do not reach an
	 * object already returned.
	 */
	public static UserInfo getUserInfo() {
		LocalUserInfoUtils prefs = getSharedInstance();
		return new UserInfo(prefs.getUserToken(), prefs.getUserId(),
				prefs.getUsername(), prefs.getUserAvatar(),
				prefs.getUserMobile(), prefs.getUserEmail(),
				prefs.getWechatKey(), prefs.getWechatAvatar(),
				prefs.getWechatNickname(), prefs.isPasswordSet());
	}

	public static long getUserID() {
		return getSharedInstance().getUserId();
	}

	/**
	 * Fields are set only by the constructors and read through getters.
	 */
	public static class UserInfo {

		private String userToken;
		private long userId;
		private String userName;
		private String userAvatar;
		private String userMobile;
		private String userEmail;
		private String wechatKey;
		private String wechatAvatar;
		private String wechatNickname;
		private boolean isPasswordSet;

		/**
		 * Shorter form for callers without WeChat data. Those fields stay null and the password
		 * counts as set.
		 */
		public UserInfo(String userToken, long userId, String userName,
				String userAvatar, String userMobile, String userEmail) {
			this(userToken, userId, userName, userAvatar, userMobile,
					userEmail, null, null, null, true);
		}

		public UserInfo(String userToken, long userId, String userName,
				String userAvatar, String userMobile, String userEmail,
				String wechatKey, String wechatAvatar, String wechatNickname, boolean isPasswordSet) {
			this.userToken = userToken;
			this.userId = userId;
			this.userName = userName;
			this.userAvatar = userAvatar;
			this.userMobile = userMobile;
			this.userEmail = userEmail;

			this.wechatKey = wechatKey;
			this.wechatAvatar = wechatAvatar;
			this.wechatNickname = wechatNickname;
			this.isPasswordSet = isPasswordSet;
		}

		public String getUserToken() {
			return userToken;
		}

		public long getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		public String getUserAvatar() {
			return userAvatar;
		}

		public String getUserMobile() {
			return userMobile;
		}

		public String getUserEmail() {
			return userEmail;
		}

		public String getWechatKey() {
			return wechatKey;
		}

		public String getWechatAvatar() {
			return wechatAvatar;
		}

		public String getWechatNickname() {
			return wechatNickname;
		}

		public boolean isPasswordSet() {
			return isPasswordSet;
		}

	}

}
