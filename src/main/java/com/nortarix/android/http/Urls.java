/*
 * Holds the app's server endpoint templates and turns them into concrete addresses, and keeps a
 * small per-host DNS cache. Each template is either a relative path starting with "/" or a path
 * behind a marker prefix such as ":payment:" or ":chatroom:". getRealUrl replaces that marker with
 * a base address from a HttpUtils_2 configuration list, always at the index currently selected in
 * BASE_URLS, so every backend follows the same environment. The singleton fills host-to-IP tables
 * from DNSCache or from an encrypted HTTP lookup whose answer schedules its own refresh on a
 * Handler timer; getSameApiHostOfIPAddress reads them back and onNetworkChanged cancels the timers
 * and drops the tables.
 */
package com.nortarix.android.http;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.sina.util.dnscache.DNSCache;
import com.sina.util.dnscache.DomainInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Final class with eager singleton state. The constants are templates: "%s" and "%d" slots must be
 * filled before the string is passed to getRealUrl, and the leading "/" or marker prefix decides
 * which base address is prepended.
 */
public final class Urls {

    /*==============================Users relative==============================*/

    public static final String USER_CREATE = "/user/create";
    /**
     * Relative paths like this one get the current BASE_URLS entry prepended by getRealUrl, so
     * "/user/login" becomes that base followed by "/user/login".
     */
    public static final String USER_LOGIN = "/user/login";
    public static final String USER_LOGIN_BY_WX = "/wechat/auth";
    public static final String USER_FIND_PASSWORD = "/find/password";
    public static final String USER_LOGOUT = "/user/logout";
    public static final String USER_RESET_PASSWORD_PHONE = "/find/password/by/mobile";
    public static final String REPAIR_TOKEN = "/user/token/repair";
    public static final String WECHAT_BIND = "/wechat/bind";
    public static final String WECHAT_UNBIND = "/wechat/unbind";
    /**
     * Absolute http pages match no branch of getRealUrl and pass through unchanged; isSameApiURL
     * only accepts them if their host ends with one of its listed suffixes.
     */
    public static final String BIND_TEL = "http://appsite.example/login/bind_tel.html";
    public static final String CHATROOM_FAQ = "http://appsite.example/app/chatroom_faq.html";
    public static final String STICKER_LIST = "http://appsite.example/app/sticker_list.html";

    /**
     * 获取用户资料
     * 参数: user_id
     */
    public static final String USER_PROFILE = "/user/%s/profile";

    /**
     * 批量获取用户信息
     */
    public static final String USERS_INFO = "/im/users?user_ids=%s";

    /**
     * 关注的所有频道
     */
    public static final String USER_CHANNELS = "/user/%s/channels?_2";


    /**
     * 可写的频道列表
     * 参数: user_id
     */
    public static final String USER_WRITE_CHANNELS = "/user/%s/channels/write?_2";

    /**
     * 获取用户创建的频道
     * 参数: user_id
     */
    public static final String USER_CREATED_CHANNELS = "/user/%s/own/channels";

    /**
     * 上传apps
     */
    public static final String USER_UPLOAD_APPS = "/upload/apps";

    /**
     * 获取用户的plays，即用户创建的声音
     * 参数：user_id
     */
    public static final String USER_SENSES = "/user/%s/senses";

    /**
     * 按分类获取用户发表的声音及数量
     */
    public static final String USER_PUBLISH_CATE_SENSES = "/user/%s/senses/cate/%s";
    /**
     * Takes two "%s" slots in order, user id then category, matching the path segments; swapping
     * the arguments still builds a valid-looking path.
     */
    public static final String USER_PUBLISH_CATE_COUNT = "/user/%s/senses/count/cate/%s";

    /**
     * 用户所有喜欢和点赞的声音列表
     * 参数：user_id
     */
    public static final String USER_LOVED_SENSES = "/user/%s/loves";


    /**
     * 获取用户在频道发表的声音
     * 参数: user_id, channel_id
     */
    public static final String USER_CHANNEL_SENSE = "/user/%s/channel/%s/senses";

    /**
     * 获取用户在频道发表的声音数量
     * 参数: user_id, channel_id
     */
    public static final String USER_CHANNEL_SENSE_COUNT = "/user/%s/channel/%s/senses/count";

    /**
     * 在频道签到
     */
    public static final String SENSE_CHECKIN_CREATE = "/channel/%s/punch?r=%s";
    /**
     * 用户在频道的签到状态
     */
    public static final String USER_CHANNEL_PUNCH_STATE = "/user/%s/channel/%s/punch/state";
    /**
     * 用户定时播放音乐
     */
    public static final String MORNING_ALARM_SONG = "/last/morning/song";

    /**
     * 获取用户在频道签到状态
     */
    public static final String SENSE_CHECKIN_STATE = "/punch/%s";
    /**
     * Both check-in state paths exist: SENSE_CHECKIN_STATE takes one id, while this one needs a
     * user id and a channel id.
     */
    public static final String SENSE_CHECKIN_STATE_OLD = "/user/%s/channel/%s/checkin";

    /*==============================Upload file==============================*/

    /**
     * 上传
     */
    public static final String UPLOAD_URL = HttpUtils_2.backend("http://upload.appsite.example/v2/");

    /*==============================Channel==============================*/

    /**
     * 获取频道详细信息
     * 参数：channel_id
     */
    public static final String CHANNEL_DETAIL = "/channel/%s/detail";

    /**
     * 更新频道
     */
    public static final String CHANNEL_UPDATE = "/channel/%s/update";

    /**
     * 获取某个频道的播音
     * 参数：channel_id
     */
    public static final String CHANNEL_SENSE = "/channel/%s/senses";

    /**
     * 获取所有频道的分组列表
     */
    public static final String CHANNEL_TAGS = "/categories";


    /**
     * 获取最新被创建的频道
     */
    public static final String LATEST_CHANNELS = "/latest/channels";
    /**
     * 最近的频道
     */
    public static final String RECENT_CHANNELS = ":fake:/channel/recent";

    /*==============================Voice relative==============================*/

    /**
     * 发表声音
     */
    public static final String SENSE_CREATE = "/sense/create?r=%s";

    /*==============================Image relative==============================*/

    /**
     * 创建表情
     */
    public static final String SENSE_STICKER_CREATE = "/sticker/create";
    /**
     * One "%s" slot for the sticker id; the other sticker endpoints carry no slot, so their ids
     * must travel in the request body or query.
     */
    public static final String SENSE_STICKER_STATE = "/sticker/%s/state";
    /**
     * 收藏表情
     */
    public static final String SENSE_STICKER_COLLECT = "/sticker/collect";
    /**
     * 取消收藏表情
     */
    public static final String SENSE_STICKER_CANCEL_COLLECT = "/sticker/destroy";

    /*==============================Sense relative==============================*/

    /**
     * 获取某条语音播放详细信息
     * 参数：sense_id 语音ID
     */
    public static final String SENSE_DETAIL = "/sense/%s";

    /**
     * delete sense
     * 参数：sense_id
     */
    public static final String SENSE_DESTORY = "/sense/%s/destroy";

    /**
     * 标记语音已播放
     */
    public static final String SENSE_SET_VIEWED = "/sense/view";

    /**
     * 获取声音的查看者列表
     */
    public static final String SENSE_VIEWRS = "/sense/%s/viewers?limit=%s";

    /**
     * 创建声音点赞和取消点赞
     */
    public static final String SENSE_VOTE = "/sense/%s/vote";

    /**
     * The ":fake:" prefix has no branch in getRealUrl or isSameApiURL: getRealUrl returns the
     * string unchanged and isSameApiURL returns false because it neither starts with "/" nor with
     * "http".
     */
    public static final String SENSE_LIKE_STATUS = ":fake:/sense/%s/like_status";

    /**
     * 创建喜欢
     * 参数：sense_id
     */
    public static final String SENSE_FREE_LIKE = "/sense/%s/like/create";
    /**
     * 取消喜欢
     * 参数：sense_id
     */
    public static final String SENSE_FREE_LIKE_CANCEL = "/sense/%s/like/destroy";
    /**
     * 获取声音的喜欢者列表
     */
    public static final String SENSE_LIKERS = "/sense/%s/likers";

    /*==============================comment==============================*/

    /**
     * 创建评论和回复
     */
    public static final String REPLY_CREATE = "/reply/create";

    /**
     * 获取评论列表
     */
    public static final String REPLY_LIST = "/replies/%s/%s";

    /**
     * 删除评论
     * 参数：reply_id
     */
    public static final String REPLY_DELETE = "/reply/%s";

    /*==============================User comment==============================*/

    /**
     * 获取声音的喜欢者列表
     */
    public static final String SENSE_LOVERS = "/sense/%s/likers";

    /*==============================Config==============================*/

    /**
     * 获取配置
     */
    public static final String CONFIG = "/config";

    /*==============================Other relative==============================*/

    /**
     * 获取分享数据
     */
    public static final String SHARE_DATA = "/share/data";

    /**
     * 获取语音验证码
     */
    public static final String AUDIO_IDENTIFY = "/mobile/get/voice/auth/code";
    /**
     * 获取短信验证码
     */
    public static final String FETCH_IDENTIFY_CODE = "/mobile/get/auth/code?action=%s";
    /**
     * Marked ":chat:", so getRealUrl resolves it against CHAT_BASE_URLS and isChatUrl reports it
     * as a chat URL.
     */
    public static final String FETCH_REAL_IP = ":chat:/ip.php";
    /**
     * Two slots, target id then start position, with the page size fixed at 50 in the template
     * itself.
     */
    public static final String CHATROOM_PRIVATE_HISTORY_MSG_BY_START = ":chatroom:/immsg/privateHistory?tid=%s&start=%s&limit=50";
    public static final String CHATROOM_QUERY_ROOM_HISTORY_MSG_BY_START = ":chatroom:/imagent/chatroom/roomhistory?room_id=%s&start=%s&limit=50";
    public static final String CHATROOM_QUERY_ROOM_HISTORY_MSG = ":chatroom:/imagent/chatroom/roomhistory?room_id=%s&limit=50";
    public static final String CHATROOM_FIX_CONTACT = ":chatroom:/imcatalog/stick";
    /**
     * Uses "%d" for the limit, so if filled with String.format the second argument must be an
     * integer type; a String there throws IllegalFormatConversionException.
     */
    public static final String CHATROOM_CATALOGS = ":chatroom:/imcatalog/list?uid=%s&limit=%d";
    /**
     * The limit of 40 is fixed here, unlike CHATROOM_CATALOGS where the caller chooses it.
     */
    public static final String CHATROOM_CATALOGS_MORE_NEXT_MID = ":chatroom:/imcatalog/list?uid=%s&limit=40&next_mid=%d";
    public static final String CHATROOM_DELETE_CONTACT = ":chatroom:/imcontact/del";
    public static final String CHATROOM_ALL_CONTACTS = ":chatroom:/imcontact/list";
    public static final String CHATROOM_UNCAOTACT_MSG = ":chatroom:/imcontact/uncontact_mids?limit=50&start_mid=%s";
    public static final String CHATROOM_REPORT_ROOM = ":chatroom:/imagent/chatroom/reportchatroom";
    public static final String CHATROOM_ENTER_CLUB = ":chatroom:/imagent/chatroom/iamcoming";
    public static final String CHATROOM_PRIVATE_HISTORY_MSG = ":chatroom:/immsg/privateHistory?tid=%s&limit=50";
    public static final String CHATROOM_GET_CONFIG = ":chatroom:/imagent/chatroom/getconfig?user_id=%s";
    public static final String CHATROOM_UPDATE_ROOM = ":chatroom:/imagent/chatroom/updateroominfo";
    public static final String CHATROOM_QUERY_INFO = ":chatroom:/imagent/chatroom/queryroominfo?room_id=%s";
    public static final String CHATROOM_QUERY_NEXT_BY_PAGE = ":chatroom:/imagent/chatroom/queryrecentbypage?room_id=%s";
    public static final String CHATROOM_QUERY_RECENT_BY_PAGE = ":chatroom:/imagent/chatroom/queryrecentbypage";
    public static final String CHATROOM_QUERY_RANDOM_BY_PAGE = ":chatroom:/imagent/chatroom/queryrandom";
    public static final String CHATROOM_LEAVE_ROOM = ":chatroom:/imagent/chatroom/leavingroom";
    public static final String CHATROOM_KICK_USER = ":chatroom:/imagent/chatroom/kickuser";
    public static final String CHATROOM_ENTER_ROOM_BY_TOPIC = ":chatroom:/imagent/chatroom/enterbytopic";
    public static final String CHATROOM_ENTER_ROOM = ":chatroom:/imagent/chatroom/enter";
    public static final String CHATROOM_CREATE_ROOM = ":chatroom:/imagent/chatroom/createroom";
    public static final String CHATROOM_QUERY_HOT = ":chatroom:/imagent/chatroom/queryhot";
    public static final String CHATROOM_RANDOM_ENTER = ":chatroom:/imagent/chatroom/randomenter";
    public static final String CHATROOM_ADD_CONTACT = ":chatroom:/imcontact/add";
    public static final String CHATROOM_SYSTEM_ACCOUNT = ":chatroom:/imcontact/system_account_list";
    /**
     * isChatUrl compares against this exact string, so although it carries ":chatroom:" it counts
     * as a chat URL, while other ":chatroom:" templates do not.
     */
    public static final String CHATROOM_SEND_MSG = ":chatroom:/imuser/sendPmsg";
    public static final String CHATROOM_GET_MANAGER_INCOME = ":chatroom:/imuser/myIncome";
    public static final String CHATROOM_GET_FIX_CONTACTS = ":chatroom:/imcatalog/getSticks";
    public static final String CHATROOM_DEL_FIX_CONTACT = ":chatroom:/imcatalog/delSticks";
    public static final String CHATROOM_NOTICE_LIST = ":chatroom:/imnotice/list?limit=40";
    public static final String CHATROOM_MY_CUSTOM_SERVICE = ":chatroom:/immsg/my_custom_service?tuid=%s";
    public static final String CHATROOM_SERVER = ":chatroom:/imagent/server";
    /**
     * Continues CHATROOM_NOTICE_LIST from a message id in the "%s" slot, keeping the same page
     * size of 40.
     */
    public static final String CHATROOM_NOTICE_LIST_MORE = ":chatroom:/imnotice/list?limit=40&next_mid=%s";
    /**
     * 搜索电影
     */
    public static final String SEARCH_MOVIE = "/movie/search";

    /**
     * 搜索
     */
    public static final String BASE_SEARCH = ":search:/s.php";

    /**
     * 按分组获取频道列表
     */
    public static final String CHANNEL_LIST_BY_CATE = "/channels/cate/%s";
    /**
     * 充值活动状态
     */
    public static final String HONGBAO_ACTIVITY = "/activity/recharge-status";
    /**
     * 表情图标列表
     */
    public static final String ICON_LIST = "/store/icons/list";
    /**
     * 批量查询本地活动是否需要显示
     */
    public static final String LOCAL_ACTIONS_SHOULD_SHOW = "/activity/local-action-status?ids=%s";

    /*==============================User relative==============================*/

    /**
     * 屏蔽用户的所有消息
     */
    public static final String USER_HIDE_USER = "/hide/%s";

    /**
     * 取消屏蔽用户的消息
     */
    public static final String USER_UNHIDE_USER = "/unhide/%s";

    /**
     * 屏蔽新频道发言人
     */
    public static final String USER_BLACKLIST_USER = "/hate/%s";

    /**
     * 取消屏蔽新频道发言人
     */
    public static final String UNBLACK_USER = "/unblack/user/%s";

    /**
     * 获取被屏蔽的列表
     */
    public static final String ALL_BLACL_LIST = "/user/%s/blacklist";

    /**
     * 取消屏蔽的列表
     */
    public static final String MY_BLACK_LIST = "/user/%s/unblacklist";

    /**
     *  折叠一个声音
     */
    public static final String SENSE_FOLD = "/sense/%s/fold";

    /**
     * 举报声音
     */
    public static final String REPORT_SENSE = "/indict/sense/%s";
    /**
     * Shares the "/indict/" root with REPORT_SENSE and REPORT_USER but takes only a single id with
     * no object type in the path.
     */
    public static final String SENSE_REPORT = "/indict/%s";

    /**
     * One slot for the reported user's id.
     */
    public static final String REPORT_USER = "/indict/user/%s";

    /**
     * 将自己上传的声音删除
     */
    public static final String SENSE_ERASE_FOR_MYSELF = "/sense/%s/erase";

    /**
     * 上传一个通讯录
     */
    public static final String UPLOAD_MOBILE_CONTACTS = ":mobile:/addressbook/upload";

    /**
     * Marker for the radio/mobile backend; getRealUrl swaps it for the RADIO_BASE_URLS entry at
     * the current index.
     */
    public static final String PREFIX_MOBILE = ":mobile:";

    /**
     * 回复举报
     */
    public static final String INDICTMENT_REPLY_CREATE = "/indictment/reply/%s";

    /**
     * 批量获取声音信息
     */
    public static final String SENSES_INFO = "/senses?ids=%s";
    /**
     * 获取频道分组
     */
    public static final String CHANNEL_THEME_LIST = "/theme/%s";
    /**
     * 忽略被举报的声音
     */
    public static final String CHANNEL_IGNORE_REPORTED_SENSE = "/sense/%s/indict/ignore";
    /**
     * 频道被举报的声音数量
     */
    public static final String CHANNEL_REPORTED_SENSE_COUNT = "/channel/%s/senses/indicted/count";
    /**
     * 频道被举报的声音列表
     */
    public static final String CHANNEL_REPORTED_SENSES = "/channel/%s/senses/indicted?limit=10";

    /**
     * 频道公告
     */
    public static final String CHANNEL_ANNOUNCEMENT = "/channel/%s/announcement";
    /**
     * 关闭频道通知
     */
    public static final String CHANNEL_ANNOUNCEMENT_CLOSE = "/announcement/%s";

    /**
     * These three channel booking paths each take a channel id; the state path ends in ".json".
     */
    public static final String USER_BOOK_CHANNEL = "/channel/%s/book";
    public static final String USER_CANCEL_CHANNEL_BOOK = "/channel/%s/cancel";
    public static final String CHANNEL_BOOK_STATE = "/channel/%s/booked/state.json";


    /**
     * 频道随机歌曲
     */
    public static final String CHANNEL_MUSIC = "/channel/%s/rand/songs";
    /**
     * 搜索音乐
     */
    public static final String SEARCH_MUSIC = ":mobile:/music/channel/%s/search?query=%s&limit=30";
    /**
     * 举报滥用音乐
     */
    public static final String USER_REPORT_ILLEGAL_MUSIC = "/media/repair";
    /**
     * 按专辑和歌手搜索音乐
     */
    public static final String SEARCH_MUSIC_ALBUM = ":mobile:/music/channel/%s/search/album?query=%s&limit=30";
    /**
     * Same slot order as SEARCH_MUSIC_ALBUM: channel id first, then the query text, with a fixed
     * limit of 30.
     */
    public static final String SEARCH_MUSIC_ARTIST = ":mobile:/music/channel/%s/search/artist?query=%s&limit=30";

    /**
     * 收藏的声音和歌曲
     */
    public static final String MEDIA_LIKE_AUDIO = "/user/favorite/add/sense/%s";
    /**
     * Unlike MEDIA_LIKE_AUDIO, removal carries no id slot, so the item to remove is not part of
     * the path.
     */
    public static final String MEDIA_UNLIKE_AUDIO = "/user/favorite/destroy";
    /**
     * Plain relative path; resolved against BASE_URLS like the other favorites endpoints.
     */
    public static final String MEDIA_USER_AUDIOS = "/user/favorite/audios";
    /**
     * Adds a song by id through the one slot; the matching removal in MEDIA_UNLIKE_MUSIC has no
     * slot.
     */
    public static final String MEDIA_LIKE_MUSIC = "/user/song/add/%s";
    /**
     * Removal endpoint without a path slot.
     */
    public static final String MEDIA_UNLIKE_MUSIC = "/user/songs/destroy";
    /**
     * Lists the current user's saved songs; no user id appears in the path.
     */
    public static final String MEDIA_USER_SONGS = "/user/songs";

    /**
     * 支付相关的接口
     */

    public static final String MY_BALANCE = ":payment:/app/account.php?action=getBalance";
    /**
     * Payment templates resolve against PAYMENT_BASE_URLS, chosen at the same index as BASE_URLS.
     */
    public static final String RECHARGE_BALANCE = ":payment:/app/recharge.php?amount=%s";
    /**
     * Fixed action query; no slots to fill.
     */
    public static final String GET_BANKS = ":payment:/app/bank.php?action=get";
    /**
     * Four slots filled in order: id number, bank id, card number, name; the values go into the
     * query string as given, so callers must encode them.
     */
    public static final String BINDING_BANK_CARD = ":payment:/app/card.php?action=bind&id_number=%s&bank_id=%s&bankcard_number=%s&id_name=%s";
    /**
     * The slot takes the id of a bound card.
     */
    public static final String UNBINDING_BANK_CARD = ":payment:/app/card.php?action=delete&id=%s";
    /**
     * Fixed action query listing the user's cards.
     */
    public static final String GET_MY_BANK_CARDS = ":payment:/app/card.php?action=mycard";
    /**
     * Two slots, amount then card id; type=1 is fixed in the template.
     */
    public static final String WITHDRAW_CASH_TO_BANK_CARD = ":payment:/app/draw_cash.php?type=1&amount=%s&card_id=%s";
    /**
     * No slots; order details are not part of the URL.
     */
    public static final String PAYMENT_NEW_PAY_ORDER = ":payment:/app/pay.php";
    /**
     * No slots.
     */
    public static final String PAYMENT_RADIO_NEW_ORDER = ":payment:/app/order_radio.php";
    /**
     * Creation endpoint without slots.
     */
    public static final String PAYMENT_CREATE_ORDER = ":payment:/order_create";
    /**
     * Two slots, order id then payment method.
     */
    public static final String PAYMENT_PAY_ORDER = ":payment:/order_pay?id=%s&method=%s";
    /**
     * One slot for the sense id.
     */
    public static final String PAYMENT_PRODUCT_SHARED = ":payment:/app/product_shared.php?sense_id=%s";
    /**
     * One slot for the order id.
     */
    public static final String PAYMENT_GET_ORDER = ":payment:/order_get?id=%s";
    /**
     * Update endpoint without slots.
     */
    public static final String PAYMENT_UPDATE_ORDER = ":payment:/order_update";
    /**
     * No slots.
     */
    public static final String PAYMENT_GET_USER_DEFAULT_ADDRESS = ":payment:/address_get_default";
    /**
     * One slot for the address id currently selected.
     */
    public static final String PAYMENT_WEB_CHOOSE_ADDRESS = ":payment:/address_choose.html?current_address_id=%s";
    /**
     * No slots.
     */
    public static final String PAYMENT_SERVER_INFO = ":payment:/serverinfo";
    /**
     * One slot for the product id.
     */
    public static final String PAYMENT_PRODUCT_BUYER_LIST = ":payment:/product_buyer_list?id=%s";
    /**
     * 打赏相关的接口
     */
    public static final String FIRST_BLOOD = ":v3_base_url:/senses/%s/tips/actions/firstblood";
    /**
     * ":v3_base_url:" templates resolve against BASE_URLS_V3 at the current BASE_URLS index.
     */
    public static final String GOLDEN_LIKE = ":v3_base_url:/senses/%s/tips";
    /**
     * Shares the "/senses/%s/tips" root with GOLDEN_LIKE; the extra "actions/cancel" segment
     * selects the cancel operation.
     */
    public static final String GOLDEN_LIKE_CANCEL = ":v3_base_url:/senses/%s/tips/actions/cancel";

    /**
     * 红包部分的接口
     */
    public static final String HONGBAO_PREPARE = ":v3_base_url:/hongbao/group";
    /**
     * One slot for the hongbao id.
     */
    public static final String HONGBAO_STATUS = ":v3_base_url:/hongbao/%s";
    /**
     * Same id slot as HONGBAO_STATUS, with a claim action appended.
     */
    public static final String HONGBAO_UNPACK = ":v3_base_url:/hongbao/%s/actions/claim";
    /**
     * One slot, the recharge id whose state is queried.
     */
    public static final String QUERY_PAYMENT_STATE = ":v3_base_url:/wallet/recharges/%s";

    /**
     * 离线音乐
     */
    public static final String USER_SAVE_OFFLINE_MUSIC = "/user/%s/offline/songs/save";
    /**
     * Two slots, user id then song id.
     */
    public static final String DEL_OFFLINE_MUSIC = "/user/%s/offline/song/%s/destroy";
    /**
     * 上报点击播放
     */
    public static final String USER_REPORT_MUSIC_PLAY = "/song/%s/play";
    /**
     * 用户收到的赞
     */
    public static final String RECEIVE_VOTES = "/user/%s/receive/votes";
    /**
     * 修改频道的推送设置
     */
    public static final String MODIFY_PUSH_CONFIG = "/user/%s/inform";

    /**
     * Plain relative path with no slots.
     */
    public static final String SENSE_CHECKIN_GET_MORNING_MUSIC = "/checkin";

    /**
     * Plain relative path with no slots.
     */
    public static final String USER_SET_TIMEZONE = "/user/set_timezone";

    /**
     * One slot for the channel id, resolved against the v3 base.
     */
    public static final String PAYMENT_CONTROL_PAY_METHOD = ":v3_base_url:/channels/%s/payment/methods";

    /**
     * No slots.
     */
    public static final String USER_SET_AVATAR_ALLOW_DOWNLOAD = "/user/set/download";
    /**
     * One slot for the user id.
     */
    public static final String USER_PHOTO_ALLOW_DOWNLOAD = "/user/%s/download/allow";
    /**
     * No slots.
     */
    public static final String USER_PHONE_BIND = "/mobile/bind";
    /**
     * No slots.
     */
    public static final String USER_PHONE_CHANGE = "/mobile/bind/change";

    /*
     * 转换分享链接
     */
    public static final String ACTIVITY_CONVERT_SHARE_LINK = "/activity/share-link?type=%s&link=%s";

    /**
     * Custom "same2.0" scheme: not http and not a marker, so getRealUrl leaves it unchanged and
     * isSameApiURL returns false.
     */
    public static final String SAME_CHANNEL_URL = "same2.0://channel/%s";

    /**
     * Marker prefixes recognised by getRealUrl and isSameApiURL; the text after the marker is
     * appended to the chosen base address.
     */
    public static final String PREFIX_SEARCH = ":search:";
    /**
     * Checked before PREFIX_CHATROOM in getRealUrl; the two do not overlap because ":chat:" has a
     * colon where ":chatroom:" continues with "r".
     */
    public static final String PREFIX_CHAT = ":chat:";
    /**
     * Resolved against PAYMENT_BASE_URLS.
     */
    public static final String PREFIX_PAYMENT = ":payment:";
    /**
     * Resolved against BASE_URLS_CHATROOM.
     */
    public static final String PREFIX_CHATROOM = ":chatroom:";
    /**
     * Resolved against ANALYTIC_BASE_URLS.
     */
    public static final String PREFIX_ANALYTIC = ":analytic:";
    /**
     * Accepted by isSameApiURL, but getRealUrl has no branch for it, so a template with this
     * marker comes back unchanged.
     */
    public static final String PREFIX_IM_XS = ":im-xs:";
    /**
     * Resolved against BASE_URLS_V3.
     */
    public static final String PREFIX_BASE_URL_V3 = ":v3_base_url:";

    /**
     * 统计事件上报
     */
    public static final String ANALYTIC_RECORD_EVENT = ":analytic:/event";

    /**
     * Custom-scheme link with one slot for the room id; left unchanged by getRealUrl.
     */
    public static final String OPEN_CHATROOM = "same2.0://chatroom/%s";
    /**
     * Absolute address with one slot; "%s" becomes the file name before ".png".
     */
    public static final String EMOJI_URL = "http://static.appsite.example/emoji/%s.png";

    /**
     * IM
     */
    public static final String CHAT_UNREAD_ALL = ":chat:/imcatalog/unreadAll";
    /**
     * Carries ":chatroom:" although grouped with the chat endpoints, so getRealUrl resolves it
     * against BASE_URLS_CHATROOM and isChatUrl returns false.
     */
    public static final String CHAT_MSG_LIST = ":chatroom:/immsg/msg_details?mids=%s";
    /**
     * ":chat:" endpoints resolve against CHAT_BASE_URLS and count as chat URLs.
     */
    public static final String CHAT_ALL_CONTACTS = ":chat:/imuser/friends";
    /**
     * Two slots, target id then user id.
     */
    public static final String CHAT_DELETE_CATALOG = ":chat:/imcatalog/del?tid=%s&uid=%s";
    /**
     * One slot for the target id, page size fixed at 40.
     */
    public static final String CHAT_PRIVATE_HISTORY = ":chat:/immsg/privateHistory?tid=%s&&limit=40";
    /**
     * Two slots, target id then start position.
     */
    public static final String CHAT_PRIVATE_HISTORY_WITH_START = ":chat:/immsg/privateHistory?tid=%s&&limit=40&&start=%s";
    /**
     * One slot for the limit; CHAT_UNREAD_CATALOG_MIDS is the same path without it.
     */
    public static final String CHAT_UNREAD_CATALOG_MIDS_LIMIT = ":chatroom:/imcatalog/unread_catalog_mids?limit=%s";
    /**
     * No slots.
     */
    public static final String CHAT_UNREAD_CATALOG_MIDS = ":chatroom:/imcatalog/unread_catalog_mids";
    /**
     * No slots.
     */
    public static final String CHAT_MSG_EXISTS = ":chat:/immsg/exist";
    /**
     * No slots.
     */
    public static final String CHAT_MSG_SET_READ = ":chatroom:/immsg/set_read";
    /**
     * im-xs
     */
    public static final String CHAT_SERVER_INFO = HttpUtils_2.backend("https://im-xs.appnet.example/imagent/server");
    /**
     * Already absolute after HttpUtils_2.backend runs at class load, so getRealUrl passes it
     * through; isChatUrl matches CHAT_SERVER_INFO only, not these.
     */
    public static final String CHAT_CHANNEL_ONLINE_COUNT = HttpUtils_2.backend("https://im-xs.appnet.example/imchannel/olUsersCount?channel_id=%s");
    /**
     * One slot for the channel id.
     */
    public static final String CHAT_CHANNEL_ONLINE_USERLIST_ALL = HttpUtils_2.backend("https://im-xs.appnet.example/imchannel/list?channel_id=%s");
    /**
     * Two slots, channel id then limit.
     */
    public static final String CHAT_CHANNEL_ONLINE_USERLIST = HttpUtils_2.backend("https://im-xs.appnet.example/imchannel/list?channel_id=%s&limit=%s");
    ///////////////////////////////////////////////////////////////////////////
    // FM
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 电台点歌价格
     */
    public static final String RADIO_PRICE = ":mobile:/radio/%s/quote";
    /**
     * Two slots, radio id then session id; the cancel variant below uses the same order.
     */
    public static final String RADIO_LIKE_SESSION = ":mobile:/radio/%s/sessions/%s/like";
    /**
     * Same slot order as RADIO_LIKE_SESSION.
     */
    public static final String RADIO_UNLIKE_SESSION = ":mobile:/radio/%s/sessions/%s/like/cancel";
    /**
     * One slot for the radio id.
     */
    public static final String RADIO_UPCOMING = ":mobile:/radio/%s/upcoming";
    /**
     * Two slots, radio id then search text, placed in the path itself.
     */
    public static final String RADIO_SEARCH_SONG = ":mobile:/radio/%s/search/%s";
    /**
     * One slot for the radio id.
     */
    public static final String RADIO_ADD_NEW_SONG = ":mobile:/radio/%s/new";
    /**
     * 电台权限用户列表
     */
    public static final String RADIO_TARGET_USERS = ":mobile:/radio/%s/permissions";
    /**
     * Two slots, radio id then user id.
     */
    public static final String RADIO_CAN_USER_ORDER = ":mobile:/radio/%s/permission/user/%s";
    /**
     * One slot for the radio id.
     */
    public static final String RADIO_USER_INVITE = ":mobile:/radio/%s/invite";
    /**
     * Relative path, so unlike its radio neighbours it resolves against BASE_URLS.
     */
    public static final String LAST_MUSIC_PLAYLIST = "/user/%s/last/play";
    /**
     * Two slots, radio id then user id.
     */
    public static final String RADIO_MY_ORDER_SONGS = ":mobile:/radio/%s/upcoming/user/%s";
    /**
     * Four slots in order: user id, channel id, end date, start date; the end comes before the
     * start.
     */
    public static final String FETCH_PUNCH_CARD_HISTORY = "/user/%s/channel/%s/punch?end_dt=%s&start_dt=%s";
    /**
     * One slot for the record id.
     */
    public static final String REMOVE_PUNCH_HITORY_RECORD = "/punch/record/%s/destroy";
    /**
     * 将一首歌标记为听过了
     */
    public static final String MARK_LISTENED_MUSIC = ":mobile:/track/music/play/channel/%s/song/%s";
    /**
     * One slot for the channel id, resolved against RADIO_BASE_URLS.
     */
    public static final String CHANNEL_SHUFFLE_MUSIC = ":mobile:/music/random/channel/%s";
    /**
     * Created during static initialisation, before TAG is assigned further down, so the
     * constructor and field initialisers must not log with TAG.
     */
    private static Urls ourInstance = new Urls();

    /**
     * Maps an authority (host, possibly with port) to the IP authorities it resolved to; written
     * by resolveSameApiHostWithURL and the lookup callback, read by getSameApiHostOfIPAddress,
     * replaced wholesale by onNetworkChanged.
     */
    private HashMap<String, ArrayList<String>> mDNSLookup = new HashMap<String, ArrayList<String>>();
    /**
     * Host to in-flight lookup request; lets updateDNSAddressForHost skip a second request for the
     * same host, and the callback removes the entry when the request ends.
     */
    private HashMap<String, AsyncHttpRequest> mRunningRequests = new HashMap<String, AsyncHttpRequest>();
    /**
     * Built with the no-argument constructor, so it binds to the Looper of whichever thread first
     * loads this class; that thread must have a Looper or construction throws.
     */
    private Handler mUpdateDNSHandler = new Handler();
    /**
     * At most one pending refresh Runnable per host, kept so it can be cancelled or replaced by
     * resetUpdateDNSTimer and onNetworkChanged.
     */
    private HashMap<String, Runnable> mUpdateDNSRunnables = new HashMap<String, Runnable>();

    /**
     * Relative API paths are recognised only by a leading "/"; null and marker-prefixed templates
     * return false.
     */
    public static boolean isAPIUrl(String url) {
        return url != null && url.startsWith("/");
    }

    /**
     * True for any ":chat:" template and for exactly two other constants; other ":chatroom:"
     * templates are not chat URLs, so CHAT_MSG_LIST returns false.
     */
    public static boolean isChatUrl(String url) {
        return (url != null && url.startsWith(":chat:"))
                || (url != null && url.equals(CHATROOM_SEND_MSG))
                || (url != null && url.equals(CHAT_SERVER_INFO));
    }

    @Deprecated
    public static String getBaseUrl() {
        // Current BASE_URLS entry, the same base getRealUrl prepends to "/" paths.
        return HttpUtils_2.BASE_URLS.getCurrentConfig();
    }

    @Deprecated
    public static String getChatBaseUrl() {
        // Picks the chat base at the index currently selected in BASE_URLS, which assumes the
        // configuration lists are aligned by index.
        return HttpUtils_2.CHAT_BASE_URLS.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex());
    }

    /**
     * Only the first matching prefix applies. Example: ":payment:/order_get?id=%s" becomes the
     * PAYMENT_BASE_URLS entry at the current index followed by "/order_get?id=%s". Null, absolute
     * URLs, custom schemes and the ":fake:" and ":im-xs:" markers fall through and are returned as
     * given.
     */
    public static String getRealUrl(String url) {
        if (isAPIUrl(url)) {
            // Plain concatenation, so the base must not end with "/" or the result gets a doubled
            // slash.
            url = HttpUtils_2.BASE_URLS.getCurrentConfig() + url;
        } else if (url != null && url.startsWith(":chat:")) {
            // Only the marker is cut off; the remainder, including its leading "/", follows the
            // chosen base.
            url = HttpUtils_2.CHAT_BASE_URLS.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(":chat:".length());
        } else if (url != null && url.startsWith(":payment:")) {
            url = HttpUtils_2.PAYMENT_BASE_URLS.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(":payment:".length());
        } else if (!TextUtils.isEmpty(url) && url.startsWith(PREFIX_MOBILE)) {
            url = HttpUtils_2.RADIO_BASE_URLS.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(PREFIX_MOBILE.length());
        } else if (!TextUtils.isEmpty(url) && url.startsWith(PREFIX_SEARCH)) {
            url = HttpUtils_2.SEARCH_BASE_URLS.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(PREFIX_SEARCH.length());
        } else if (!TextUtils.isEmpty(url) && url.startsWith(PREFIX_ANALYTIC)) {
            url = HttpUtils_2.ANALYTIC_BASE_URLS.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(PREFIX_ANALYTIC.length());
        } else if (!TextUtils.isEmpty(url) && url.startsWith(PREFIX_BASE_URL_V3)) {
            url = HttpUtils_2.BASE_URLS_V3.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(PREFIX_BASE_URL_V3.length());
        } else if (!TextUtils.isEmpty(url) && url.startsWith(PREFIX_CHATROOM)) {
            url = HttpUtils_2.BASE_URLS_CHATROOM.getConfig(HttpUtils_2.BASE_URLS.getCurrentIndex()) + url.substring(PREFIX_CHATROOM.length());
        }
        // Placeholders are not filled here; "%s" slots must already be replaced by the caller.
        return url;
    }

    /**
     * 判断url是否属于本应用的api
     */
    public static boolean isSameApiURL(String url) {
        // Relative paths are accepted first, which also keeps null out of this branch because
        // isAPIUrl rejects null.
        if (isAPIUrl(url)) {
            return true;
        }

        // Because && binds tighter than ||, each null or empty check guards only its own prefix
        // test; this list also accepts ":im-xs:", which getRealUrl does not resolve.
        if (url != null && url.startsWith(":chat:")
                || url != null && url.startsWith(":payment:")
                || !TextUtils.isEmpty(url) && url.startsWith(PREFIX_MOBILE)
                || !TextUtils.isEmpty(url) && url.startsWith(PREFIX_SEARCH)
                || !TextUtils.isEmpty(url) && url.startsWith(PREFIX_ANALYTIC)
                || !TextUtils.isEmpty(url) && url.startsWith(PREFIX_BASE_URL_V3)
                || !TextUtils.isEmpty(url) && url.startsWith(PREFIX_CHATROOM)
                || !TextUtils.isEmpty(url) && url.startsWith(PREFIX_IM_XS)) {

            return true;
        }

        // Reached only for strings without a known prefix; absolute http and https addresses are
        // then judged by host.
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            String host;
            // getHost drops port and user info; authority is used only when no host can be
            // extracted, and it may then include a port, which defeats the suffix tests below.
            if (uri.getHost() == null) {
                host = uri.getAuthority();
            } else {
                host = uri.getHost();
            }
            // Plain suffix tests, so subdomains of these hosts match as well.
            if (host.endsWith("v2.appnet.example")
                    || host.endsWith("payment.appsite.example")
                    || host.endsWith("api-im-prd-xs.appsite.example")
                    || host.endsWith("search.appsite.example")
                    || host.endsWith("analytics.appsite.example")
                    || host.endsWith("mobile.appsite.example")
                    || host.endsWith("v3.appnet.example")
                    || host.endsWith("im.appnet.example")
                    || host.endsWith("im-xs.appnet.example")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the single instance created at class load; the DNS tables below live only in it.
     */
    public static Urls getInstance() {
        return ourInstance;
    }

    /**
     * 替换url中的域名为ip地址
     *
     * @return 返回解析过的url
     */
    public String resolveSameApiHostWithURL(String url) {
        // Only absolute http or https URLs go to the DNS cache; templates and null are returned as
        // given.
        if (url == null || !url.startsWith("http")) {
            return url;
        }

        // DNSCache answers with a list of entries whose url fields are used as replacement
        // addresses; an empty or missing answer means the caller keeps the hostname.
        DomainInfo infoList[] = DNSCache.getInstance().getDomainServerIp(url);
        if (infoList == null || infoList.length <= 0) {
            return url;
        }
        DomainInfo domainModel = infoList[0];
        // Re-creates the table if it is null, so the put below cannot fail.
        if (mDNSLookup == null) {
            mDNSLookup = new HashMap<String, ArrayList<String>>();
        }
        Uri uri = Uri.parse(url);
        ArrayList<String> ips = new ArrayList<String>();
        // Records the authority of every returned entry, not just the first, so
        // getSameApiHostOfIPAddress can recognise any of them.
        for (DomainInfo o : infoList) {

            Uri domainfo = Uri.parse(o.url);
            ips.add(domainfo.getAuthority());
        }
        // Keyed by the original authority; a later call for the same host overwrites the earlier
        // list.
        mDNSLookup.put(uri.getAuthority(), ips);
        LogUtils.i(TAG, url + " -> " + domainModel.url);
        // The first entry is returned as the rewritten URL; the others are only remembered for
        // reverse lookup.
        return domainModel.url;
    }

    /**
     * 检查某个IP地址是不是是属于一些HOST的
     */
    public boolean isSameApiHostWithIPAddress(String ip) {
        // True when the IP appears in any stored list, from either DNSCache or the timed lookup.
        return getSameApiHostOfIPAddress(ip) != null;
    }

    /**
     * 某个IP地址是由哪个HOST解析出来的，不是解析结果时返回null
     */
    public String getSameApiHostOfIPAddress(String ip) {
        // Linear scan over all hosts; with the same IP under two hosts, HashMap iteration order
        // decides which key is returned.
        for (String key : mDNSLookup.keySet()) {
            for (String ipItem : mDNSLookup.get(key)) {
                // Case-insensitive, so hex letters in IPv6 text compare equal; a null ip never
                // matches and yields null.
                if (ipItem.equalsIgnoreCase(ip)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * 取消所有DNS更新计时器并清除DNS地址缓存
     */
    public void onNetworkChanged() {
        // Only pending refreshes are cancelled; Runnables stay in mUpdateDNSRunnables until
        // resetUpdateDNSTimer replaces them, and lookups already in flight still write into the
        // new table when they finish.
        for (String host : mUpdateDNSRunnables.keySet()) {
            mUpdateDNSHandler.removeCallbacks(mUpdateDNSRunnables.get(host));
        }
        // Assigns a fresh map rather than clearing, so a caller iterating the old table is not
        // affected.
        mDNSLookup = new HashMap<String, ArrayList<String>>();
    }

    /**
     * 更新HOST对应的DNS结果
     */
    private void updateDNSAddressForHost(final String host) {
        // Skips work if the host already has a cached answer or a request in flight, so each host
        // has at most one outstanding lookup.
        if (mDNSLookup != null && mDNSLookup.containsKey(host)) {
            LogUtils.i(TAG, "已经有本地DNS结果了，无需请求 for" + (host));
        } else if (mRunningRequests != null && mRunningRequests.containsKey(host)) {
            LogUtils.i(TAG, "已经在请求 " + (host) + " 的ip地址了");
        } else {
            // The host name goes in encrypted as "dn", next to an account id and ttl=1; the reply
            // is expected encrypted with the same key.
            String url = "http://119.29.29.29/d";
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            String encryptedHost = encryptString(host);
            // Encryption failure aborts before any request is recorded, so a later call can try
            // again.
            if (encryptedHost == null) {
                LogUtils.i(TAG, "不能加密 " + (host));
                return;
            } else {
                if (encryptedHost != null) {
                    builder.appendQueryParameter("dn", encryptedHost);
                }
                builder.appendQueryParameter("id", "YOUR_DNS_ACCOUNT_ID");
                builder.appendQueryParameter("ttl", "1");
                final AsyncHttpRequest request = new AsyncHttpRequest(builder.build(), "GET");
                // Ten-second timeout; a timeout reaches the callback as an exception.
                request.setTimeout(10000);
                LogUtils.i(TAG, "准备解析 " + (request.getUri()) + " " + host);
                // Recorded before executing, so a second call made while this request runs takes
                // the "already requesting" branch.
                mRunningRequests.put(host, request);
                AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        // Cleared first, on success and failure alike, so a later call can start a
                        // new lookup.
                        if (mRunningRequests.containsKey(host)) {
                            mRunningRequests.remove(host);
                        }
                        boolean hasBeenResetTimer = false;
                        // On an exception no timer is scheduled, so this host is not refreshed
                        // until something calls updateDNSAddressForHost again.
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            if (StringUtils.isNotEmpty(result)) {
                                LogUtils.i(TAG, host + " 解析结果 " + decryptString(result));
                                String decryptResult = decryptString(result);
                                // Decrypted reply format is "ip1;ip2,ttl": the first comma part
                                // lists IPs and the second is the TTL in seconds. A reply without
                                // a comma leaves the timer flag false and falls back to 120
                                // seconds.
                                String[] tmpArray = TextUtils.isEmpty(decryptResult) ? null : decryptResult.split(",");
                                if (tmpArray != null && tmpArray.length >= 2) {
                                    float ttlSeconds = Float.valueOf(tmpArray[1]);
                                    // TTLs at or below 120 are raised to 120. Example: a TTL of 60
                                    // becomes 120, giving a refresh after 90000 ms; a TTL of 300
                                    // is kept and gives 225000 ms.
                                    if (ttlSeconds > 120) {

                                    } else {
                                        ttlSeconds = 120;
                                    }
                                    resetUpdateDNSTimer(host, ttlSeconds);
                                    hasBeenResetTimer = true;
                                    // "ipA;ipB" becomes the two-element list stored for this host,
                                    // replacing any earlier one.
                                    String[] ips = tmpArray[0].split(";");
                                    ArrayList<String> ipArray = new ArrayList<String>(ips.length);
                                    for (int i = 0; i < ips.length; i++) {
                                        ipArray.add(ips[i]);
                                    }
                                    mDNSLookup.put(host, ipArray);
                                }
                            }
                            // A completed reply that was empty, failed to decrypt or lacked a TTL
                            // still gets a 120-second retry.
                            if (!hasBeenResetTimer) {
                                resetUpdateDNSTimer(host, 120);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 重新设置更新DNS结果计时器
     */
    private void resetUpdateDNSTimer(final String host, double delaySeconds) {
        // When it fires, the cached entry and this Runnable are dropped first, so the
        // updateDNSAddressForHost call finds no cache hit and starts a fresh lookup.
        Runnable updateDNSResultRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "需要更新DNS " + (host));
                if (mDNSLookup.containsKey(host)) {
                    mDNSLookup.remove(host);
                }
                if (mUpdateDNSRunnables.containsKey(host)) {
                    mUpdateDNSRunnables.remove(host);
                }
                updateDNSAddressForHost(host);
            }
        };
        // Cancels any earlier pending refresh for this host so only the newest timer fires.
        if (mUpdateDNSRunnables.containsKey(host)) {
            mUpdateDNSHandler.removeCallbacks(mUpdateDNSRunnables.get(host));
        }
        mUpdateDNSRunnables.put(host, updateDNSResultRunnable);
        // 在TTL的0.75倍时更新
        mUpdateDNSHandler.postDelayed(updateDNSResultRunnable, (long) (750.0 * delaySeconds));
    }

    /**
     * DES in ECB mode with PKCS5 padding, output as hex. Padding fills to 8-byte blocks: an
     * 11-byte host gives 16 cipher bytes, 32 hex characters. Any exception is printed and null
     * returned.
     */
    private String encryptString(String text) {
        String hexString = null;
        try {
            String key = "YOUR_KEY";
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("utf-8"), "DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            byte[] bytes = cipher.doFinal(text.getBytes("utf-8"));
            hexString = StringUtils.bytesToHex(bytes);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hexString;
    }

    /**
     * Inverse of encryptString with the same key and mode; bad hex, a wrong key or broken padding
     * make it return null.
     */
    private String decryptString(String hexStr) {
        String decryptedString = null;
        try {
            String key = "YOUR_KEY";
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("utf-8"), "DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            byte[] textBytes = StringUtils.hexToBytes(hexStr);

            byte[] result = cipher.doFinal(textBytes);
            decryptedString = new String(result, UTF8_CHARSET);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decryptedString;
    }

    /**
     * Instance field initialised during construction, so it is set before any instance method can
     * call decryptString.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Assigned after ourInstance during static initialisation; only methods called after class
     * loading may use it.
     */
    private static final String TAG = Urls.class.getSimpleName();
}
