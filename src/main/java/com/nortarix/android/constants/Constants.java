/*
 * Shared keys and codes: intent extra keys, layout and tab-style codes, request codes, and app
 * keys and OAuth settings for social login. Fields in an interface are implicitly public static
 * final, so those written without modifiers are constants as well.
 */
package com.nortarix.android.constants;

public interface Constants {
	// ShowMsgActivity
	public static class ShowMsgActivity {
		/**
		 * Extra keys grouped under ShowMsgActivity, each prefixed "showmsg_".
		 */
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		public static final String BAThumbData = "showmsg_thumb_data";
	}

	long isFromHideView = 0x00000801;
	public String WX_APP_ID = "YOUR_WX_APP_ID";
	

	/**
	 * Key names for the fields of a result and for the invite action.
	 */
	public String WX_RESULT_MSG = "msg";
	public String WX_RESULT_CODE = "ret";
	public String WX_RESULT = "result";
	public String WX_ACTION = "action";
	public String WX_ACTION_INVITE = "invite";
	
	/**
	 * 微信登陆
	 */
	public static final String SUCCESS = "success";
	public static final String FAIL = "fail";

	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_AVATAR = "user_avatar";
	public static final String KEY_LAYOUT_TYPE = "layout_type";
    public static final String KEY_ICON = "icon";
	public static final String KEY_CHANNEL_DETAIL_TAB_CONTENT = "channel_detail_tab_content";


	public static final String KEY_CHATROOM = "chatroom";

	/**
	 * Layout types are 0 to 2, while the tab styles below reuse 0 and 1, so the two sets must not
	 * be mixed.
	 */
	public static final int TYPE_LAYOUT_NORMAL = 0;
	public static final int TYPE_LAYOUT_FRAGMENT = 1;
	public static final int TYPE_LAYOUT_TAB = 2;

	public static final int STYLE_TABVIEW_LINE_DOWN = 0;// 底边条形
	public static final int STYLE_TABVIEW_ICON_UP = 1; // 上边字体，下边图标

	public static final String KEY_CHANNEL_NAME = "channel_name";
	public static final String KEY_CHANNEL_ID = "channel_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_TOPIC = "topic";
	public static final String KEY_DESC = "desc";
	public static final String KEY_ROOM_ID = "room_id";
	
	public static final String KEY_CATALOG_ID = "catalog_id";
	public static final String KEY_IS_GROUP = "is_group";
	public static final String KEY_INVITE_FRIENDS_LIST = "invite_friends_list";

	public static final int CHATROOM_MIN_CREATE_USERCOUNT = 3;

	public static final float uoload_max = 10.0f;

    /**
     * The request codes 1, 2, 11, 13 to 20 and 106631 are all distinct, so results of different
     * requests can be told apart by code.
     */
    public static final int REQUEST_CODE_CREATE_STICKER = 13;
    public static final int REQUEST_CODE_CHOOSE_MOBILE_CONTACT = 11;
	public static final int REQUEST_CODE_CHOOSE_CHANNEL = 14;
	public static final int IMAGE_REQUEST_CODE_CAMERA = 1;
	public static final int IMAGE_REQUEST_CODE_GALLERY = 2;
	public static final int IMAGE_REQUEST_CODE_GALLERY_FOR_REPORT = 15;
	public static final int REQUEST_CODE_PREPARE_HONGBAO = 16;
    public static final int REQUEST_CODE_AITA_USER = 17;//检擦用户
    public static final int REQUEST_CODE_SHARE_CHATROOM_LINK_CONTACT = 18;//分享房间内的链接给朋友
	public static final int REQUEST_CODE_SEARCH_CONTACT = 19;//创建新的会话时的搜索

	public static final int REQUEST_CODE_SYSTEM_CONTACT = 20;//系统的通讯录
	// 新浪
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.htm";

	/**
	 * SCOPE is one comma-separated string built from pieces that each end with a comma except the
	 * last, so no separator is lost or doubled.
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	public static final int REQUEST_CODE_CAMERA_OR_GALLERY = 106631;
}
