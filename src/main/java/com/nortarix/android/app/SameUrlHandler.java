/*
 * Builds same2.0 scheme URI strings and routes incoming URIs to the matching screen, service call
 * or external app. handleUrl is the entry point. It tests the URI against a fixed order of host
 * checks: earlier branches act directly (start a chat, share, book a channel, compose an email),
 * and the final block picks an activity class, adds extras and starts it with the URI as data. The
 * is...Url predicates test scheme plus authority, and the get...Id helpers pull a numeric id out
 * of the URI text with a '/key/digits' regular expression, returning 0 when nothing matches. The
 * string builders produce URIs in the same shapes these helpers read back.
 */
package com.nortarix.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.ChannelThemeActivity;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.CommonSenseFlowActivity;
import com.nortarix.android.activity.CreateNewChannelActivity;
import com.nortarix.android.activity.HongbaoActivity;
import com.nortarix.android.activity.IconOrderActivity;
import com.nortarix.android.activity.IconShopActivity;
import com.nortarix.android.activity.MorningCardHistoryActivity;
import com.nortarix.android.activity.MyBalanceActivity;
import com.nortarix.android.activity.MyLikeMusicActivity;
import com.nortarix.android.activity.ReplyListActivity;
import com.nortarix.android.activity.SenseDetailInfoAvtivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.http.ChannelHttpUtils;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.ActivityUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NetworkUtils;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.WebViewCommonHandlers;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SameUrlHandler {

    public static final String URL_NEW_WEBVIEW_PREFIX = "samewebview-";

    static final String TAG = "SameUrlHandler";
    static String SAME_SCHEMA = "same2.0";

    /**
     * Returns false for a null URI. Otherwise it is true when the scheme is same2.0 or begins with
     * the new-webview prefix, which are the two cases handleUrl keeps away from the external-app
     * branch.
     */
    public static boolean isSameSchema(Uri uri) {
        return uri != null && (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) || isNewWebView(uri));
    }

    /**
     * Lowercases the scheme before the prefix test, so SameWebView-https also matches. Unlike
     * isSameSchema, this method does not check for null.
     */
    public static boolean isNewWebView(Uri uri) {
        return uri.getScheme().toLowerCase().startsWith(URL_NEW_WEBVIEW_PREFIX);
    }

    public static String getSameChannelUriString(long channelId) {
        return SAME_SCHEMA + "://channel/" + channelId;
    }

    public static String getSameChannelUriString(long channelId, int tabIndex) {
        return SAME_SCHEMA + "://channel/" + channelId + "?tab=" + tabIndex;
    }

    public static String getSameUserChannelUriString(long userId, long channelId) {
        return SAME_SCHEMA + "://user/" + userId + "/channel/" + channelId;
    }

    public static String getSameSenseUriString(long senseId) {
        return SAME_SCHEMA + "://sense/" + senseId;
    }

    public static String getSameUserUriString(long userId) {
        return SAME_SCHEMA + "://user/" + userId;
    }

    public static String getSameMorningCardSongListUriString() {
        return "same2.0://card-song-list/1702";
    }

    public static String getSameOfflineSoneUriString() {
        return "same2.0://offline-song-list/75";
    }
    public static String getSameMyLikeMusicUriString() {
        return "same2.0://mylike-song-list/75";
    }
    public static String getSameMyLikeAudioUriString() {
        return "same2.0://mylike-audio-list/75";
    }

    public static String getSameUserSensesUriString(long userID, int cate) {
        return SAME_SCHEMA + "://user-senses/" + userID + "?cate=" + cate;
    }

    public static String getSameIAgreeUriString() {
        return "same2.0://iagree-list";
    }

    /**
     * Convenience overload that wraps the flag in default HandlerOptions. The external-application
     * flag is the only option the router reads.
     */
    public static void handleUrl(Context context, final Uri uri, boolean openWithExternal) {
        HandlerOptions options = new HandlerOptions();
        options.mShouldOpenWithExternalApplication = openWithExternal;
        handleUrl(context, uri, options);
    }

    /**
     * Branches are tested top to bottom and the first match wins. A host matched early, such as
     * chatroom, therefore never reaches the generic activity lookup at the bottom.
     */
    public static void handleUrl(Context context, final Uri uri, final HandlerOptions options) {
        if (uri == null) {
            return;
        }
        LogUtils.i(TAG, "handleUrl: " + uri.toString() + " host: " + uri.getAuthority());
        Class<?> clazz = null;
        // Only URIs outside both app schemes go out through ACTION_VIEW, and only when the option
        // asks for it. With the option off, an http or https link falls through to the in-app
        // WebViewActivity below. A failed start, for example when no app handles the scheme, shows
        // a toast with the URI.
        if (!uri.getScheme().equalsIgnoreCase(SAME_SCHEMA)
                && !isNewWebView(uri) && options.mShouldOpenWithExternalApplication) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(browserIntent);
            } catch (Exception e) {
                ToastUtil.showToast(context, "打开失败: " + uri.toString(), Toast.LENGTH_SHORT);
            }
        } else if (isCreateChannelUrl(uri)) {//创建电台
            Intent i = new Intent(context, CreateNewChannelActivity.class);
            context.startActivity(i);
        } else if (isOpenMsgUrl(uri)) {//私信
            // The first path segment is the user id and must be numeric, because Long.valueOf
            // throws otherwise. A URI with no path does nothing.
            List<String> list = uri.getPathSegments();
            if (list.size() > 0) {
                String userId = list.get(0);
                ChatMsgActivity.start(context, Long.valueOf(userId), false, null, null);
            }
        } else if (isOpenChatroomUrl(uri)) {//聊天室
            List<String> list = uri.getPathSegments();
            if (list.size() > 0) {
                String roomId = list.get(0);
                // The request map carries the logged-in user's id and the room id taken from the
                // first path segment. The application's current activity is passed on, not the
                // given context.
                HashMap<String, String> data = (HashMap<String, String>) HttpAPI.map("user_id",
                        LocalUserInfoUtils.getSharedInstance().getUserIdString(),
                        "room_id", roomId);
                ChatServiceManager.getInstance().enterChatRoom(true, data, null, SameApplication.getInstance().getCurrentActivity());
            }

        } else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "chattopic".equalsIgnoreCase(uri.getAuthority())) {//聊天室话题
            // A chattopic URI with no path segment is ignored. The first segment is passed on as
            // the topic id string without numeric parsing.
            if (uri.getPathSegments() == null || uri.getPathSegments().size() < 1) {
                return;
            }
            String topicId = uri.getPathSegments().get(0);
            ChatServiceManager.getInstance().enterChatroomByTopicId(topicId, null, SameApplication.getInstance().getCurrentActivity());

        } else if (isOpenHongbaoUrl(uri)) {
            // The uuid query parameter is read twice through parseHongbaoUuidFromUrl, and no
            // screen opens when it is missing or empty. The full URI is sent along as an extra as
            // well.
            if (StringUtils.isNotEmpty(parseHongbaoUuidFromUrl(uri))) {
                ActivityUtils.start(context,
                        ActivityUtils.prepareIntent(context, HongbaoActivity.class)
                                .putExtra("hongbao_uuid", parseHongbaoUuidFromUrl(uri))
                                .putExtra("hongbao_url", uri.toString()));
            }
        } else if (isRechargeUrl(uri)) {
            // parseAmountFromUrl yields -1 when the amount parameter is absent or not an integer,
            // and that value is passed through unchanged.
            MyBalanceActivity.start(context, parseAmountFromUrl(uri));
        } else if (isShareSenseUrl(uri)) {
            ShareUtils.shareSenseWithId(context, getShareSenseIdFromUrl(uri), getShareSenseTargetFromUrl(uri));
        } else if (isBookChannelUrl(uri)) {
            handleBookChannelUrl(uri);
        } else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) &&
                "appeal-daike".equalsIgnoreCase(uri.getAuthority())) {//好友申诉代客
            // The mail is composed only when the receiver query parameter passes the email check.
            // The title parameter, which may be null, becomes part of the subject.
            if (context != null && uri != null && !StringUtils.isEmpty(uri.toString())) {
                String receiver = uri.getQueryParameter("receiver");
                if (!StringUtils.isEmpty(receiver) && StringUtils.isEmail(receiver)) {
                    handlerEmailUrl(context, Uri.parse(String.format("mailto:%s", receiver)),
                            uri.getQueryParameter("title"));
                }
            }
        } else {
            // From here on the branches only choose an activity class, and the shared code after
            // the chain builds and starts the intent. Branches that return early start nothing
            // further.
            if (isChannelUrl(uri)) {
                // Channel id 75 is sent to MyLikeMusicActivity and handling stops here, instead of
                // opening ChannelInfoActivity.
                if (getChannelIdFromUrl(uri) == 75) {
                    MyLikeMusicActivity.start(context, true);
                    LogUtils.d(TAG, "我离线的音乐频道直接去我喜欢的音乐:" + uri);
                    return;
                }
                clazz = ChannelInfoActivity.class;
            } else if (isSenseUrl(uri)) {
                clazz = SenseDetailInfoAvtivity.class;
            } else if (isUserUrl(uri)) {
                clazz = UserInfoActivity.class;
            } else if (isThemeUri(uri)) {
                clazz = ChannelThemeActivity.class;
            } else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "iconshop".equalsIgnoreCase(uri.getAuthority())) {
                clazz = IconShopActivity.class;
            } else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "iconbuy".equalsIgnoreCase(uri.getAuthority())) {
                clazz = IconOrderActivity.class;
            } else if (isNewWebView(uri) ||
                    uri.getScheme().equalsIgnoreCase("http") ||
                    uri.getScheme().equalsIgnoreCase("https")) { //new webview or other
                // Reached for new-webview schemes, and for plain http and https links when
                // external opening was turned off.
                clazz = WebViewActivity.class;
            } else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "info".equalsIgnoreCase(uri.getAuthority())) {
                clazz = ChannelStateActivity.class;
            } else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "card-song-list".equalsIgnoreCase(uri.getAuthority())) {
                clazz = MorningCardHistoryActivity.class;
            }else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "offline-song-list".equalsIgnoreCase(uri.getAuthority())) {
                clazz = MyLikeMusicActivity.class;
            }else if(CommonSenseFlowActivity.handleSameUrl(context,uri)){//如果是感受流相关的直接可以处理完了
                LogUtils.d(TAG, "CommonSenseFlowActivity 已经处理了");
                return;
            }else if (uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "comments".equalsIgnoreCase(uri.getAuthority())) {
                clazz = ReplyListActivity.class;
            } else {
                // Unknown URIs are only logged.
                LogUtils.i(TAG, "不认得这个uri: " + uri.toString());
                return;
            }
            if (clazz != null) {
                Intent i = new Intent(context, clazz);
                // Starting an activity from a context that is not an activity, such as the
                // application or a service, requires FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (clazz == IconShopActivity.class || clazz == IconOrderActivity.class) {
                    // The icon shop and order screens receive channel_name and channel_id from the
                    // query string as strings, each only when present and non-empty.
                    String channelName = uri.getQueryParameter("channel_name");
                    String channelId = uri.getQueryParameter("channel_id");
                    if (StringUtils.isNotEmpty(channelName)) {
                        i.putExtra("channel_name", channelName);
                    }
                    if (StringUtils.isNotEmpty(channelId)) {
                        i.putExtra("channel_id", channelId);
                    }
                }
                if (clazz == ChannelStateActivity.class) {
                    long channelId = getIdFromUrl(uri, "info");
                    if (channelId <= 0) {
                        return;
                    }
                    i.putExtra("channel_id", String.valueOf(channelId));
                }

                if (isNewWebView(uri)) {
                    String url = uri.toString().substring(URL_NEW_WEBVIEW_PREFIX.length());
                    i.setData(Uri.parse(url));
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(i, WebViewCommonHandlers.REQUEST_CODE_START_NEW_WEBVIEW);
                    } else {
                        context.startActivity(i);
                    }
                } else {
                    // All other targets get the unchanged URI as data and read their own ids from
                    // it.
                    i.setData(uri);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Both the theme and topic hosts lead to ChannelThemeActivity.
     */
    public static boolean isThemeUri(Uri uri) {
        return ("theme".equalsIgnoreCase(uri.getAuthority())
                || "topic".equalsIgnoreCase(uri.getAuthority()))
                && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isChannelUrl(Uri uri) {
        return "channel".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isSenseUrl(Uri uri) {
        return "sense".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isUserUrl(Uri uri) {
        return uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "user".equalsIgnoreCase(uri.getAuthority());
    }

    public static boolean isShareSenseUrl(Uri uri) {
        return uri.getScheme().equalsIgnoreCase(SAME_SCHEMA) && "share-sense".equalsIgnoreCase(uri.getAuthority());
    }
    public static boolean isOpenHongbaoUrl(final Uri uri) {
        return uri != null && "open-hongbao".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isOpenChatroomUrl(final Uri uri) {
        return uri != null && "chatroom".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isOpenMsgUrl(final Uri uri) {
        return uri != null && "open-msg".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isCreateChannelUrl(final Uri uri) {
        return uri != null && "create-channel".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isRechargeUrl(final Uri uri) {
        return uri != null && "account-balance".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isUserSensesUrl(final Uri uri) {
        return uri != null && "user-senses".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    public static boolean isBookChannelUrl(final Uri uri) {
        return uri != null && "book-channel".equalsIgnoreCase(uri.getAuthority()) && uri.getScheme().equalsIgnoreCase(SAME_SCHEMA);
    }

    /**
     * Returns null for a URI that is not a hongbao URI or has no uuid. getQueryParameter throws
     * UnsupportedOperationException on opaque URIs; that is caught and leaves the result null.
     */
    public static String parseHongbaoUuidFromUrl(Uri uri) {
        String uuid = null;
        if (isOpenHongbaoUrl(uri)) {
            try {
                uuid = uri.getQueryParameter("uuid");
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        return uuid;
    }

    public static String parseChatroomIdFromUrl(Uri uri) {
        String path = null;
            try {
                path = uri.getPath();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        return path;
    }

    /**
     * Returns null when the parameter is absent, or when the URI is opaque and getQueryParameter
     * throws.
     */
    public static String parseParameterFromUrl(Uri uri,String parameter) {
        String value = null;
        try {
            value = uri.getQueryParameter(parameter);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long getIdAfterKeyword(Uri uri, String key){
        Pattern r = Pattern.compile("/" + key + "/(\\d+)(/)?(\\?|$)", Pattern.CASE_INSENSITIVE);
        Matcher m = uri == null ? null : r.matcher(uri.toString());
        if (m != null && m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
}

    /**
     * Returns -1 when the URI is not a recharge URI, has no amount, or has an amount that is not
     * an integer. For example, ?amount=30 gives 30, while ?amount=abc gives -1 after logging the
     * error.
     */
    public static int parseAmountFromUrl(Uri uri) {
        int amount = -1;
        if (isRechargeUrl(uri)) {
            try {
                String amountString = uri.getQueryParameter("amount");
                if (!TextUtils.isEmpty(amountString)) {
                    amount = Integer.parseInt(uri.getQueryParameter("amount"));
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                LogUtils.e(TAG, "parseAmountFromUrl error, uri : " + (uri == null ? "" : uri.toString()), e);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                LogUtils.e(TAG, "parseAmountFromUrl error, uri : " + (uri == null ? "" : uri.toString()), e);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "parseAmountFromUrl error, uri : " + (uri == null ? "" : uri.toString()), e);
            }
        }
        return amount;
    }

    public static long getShareSenseIdFromUrl(Uri uri) {
        long senseId = 0;
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            //same2.0://share-sense/348025?to=sina
            if (uri.toString().startsWith("same2.0://share-sense/")) {
                int preStrIndex = uri.toString().indexOf("same2.0//share-sense/");
                int questionMarkIndex = uri.toString().indexOf('?');
                if (questionMarkIndex < 0) {
                    questionMarkIndex = uri.toString().length();
                }
                try {
                    String resultString = uri.toString().substring(preStrIndex + "same2.0://share-sense/".length() + 1, questionMarkIndex);
                    senseId = Long.parseLong(resultString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return senseId;
    }
    /**
     * Returns everything after the first ?to= in the string, so to must be the first query
     * parameter. For example, ...?to=sina gives sina, and ...?to=sina&x=1 gives sina&x=1. Without
     * ?to= the default unknow is returned.
     */
    public static String getShareSenseTargetFromUrl(Uri uri) {
        String target="unknow";
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            //same2.0://share-sense/348025?to=sina
            if (uri.toString().startsWith("same2.0://share-sense/")) {
                int questionMarkIndex = uri.toString().indexOf("?to=");
                if (questionMarkIndex >= 0) {
                    target=uri.toString().substring(questionMarkIndex+"?to=".length());
                }
            }
        }
        return target;
    }
    public static long getThemeIdFromUrl(Uri uri) {
        Pattern r = Pattern.compile("/theme/(\\d+)(/)?(\\?|$)", Pattern.CASE_INSENSITIVE);
        Matcher m = uri == null ? null : r.matcher(uri.toString());
        if (m != null && m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
    }

    public static long getChannelIdFromUrl(Uri uri) {

        Pattern r = Pattern.compile("/channel/(\\d+)(/)?(\\?|$)", Pattern.CASE_INSENSITIVE);
        Matcher m = uri == null ? null : r.matcher(uri.toString());
        if (m != null && m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
    }

    /**
     * The type string is formatted into the pattern, so getIdFromUrl(uri, "info") matches
     * /info/<digits>. A result of 0 means no match or a null URI.
     */
    public static long getIdFromUrl(Uri uri, String type) {
        Pattern r = Pattern.compile(String.format("/%s/(\\d+)(/)?(\\?|$)", type), Pattern.CASE_INSENSITIVE);
        Matcher m = uri == null ? null : r.matcher(uri.toString());
        if (m != null && m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
    }

    public static long getSenseIdFromUrl(Uri uri) {
        Pattern r = Pattern.compile("/sense/(\\d+)(/)?(\\?|$)", Pattern.CASE_INSENSITIVE);
        Matcher m = uri == null ? null : r.matcher(uri.toString());
        if (m != null && m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
    }


    public static long getUserIdFromUrl(Uri uri) {
        Pattern r = Pattern.compile("/user/(\\d+)(/)?(\\?|$)", Pattern.CASE_INSENSITIVE);
        Matcher m = uri == null ? null : r.matcher(uri.toString());
        if (m != null && m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
    }

    /**
     * Returns -1 when there is no tab parameter. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    public static int getChannelTabFromUri(Uri uri) {
        if (uri != null) {
            String tab = uri.getQueryParameter("tab");
            if (!StringUtils.isEmpty(tab)) {
                return Integer.valueOf(tab);
            }
        }

        return -1;
    }

    /**
     * Opens a mail composer with ACTION_SENDTO on the given mailto URI. The subject resource is
     * filled with the app version name (or unknow) and the subject text (or an empty string). The
     * body resource is filled with getMachineInfo plus a line holding the version, user name and
     * user id. If no app takes the intent, a long toast is shown.
     */
    public static void handlerEmailUrl(Context context, Uri mailTo, String subject) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(mailTo);
        String version;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version= pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version= "unknow";
        }
        String title=context.getString(R.string.email_secretary_subject,version,
                StringUtils.isEmpty(subject)?"":subject);
        i.putExtra(Intent.EXTRA_SUBJECT, title);

        String body = context.getString(R.string.email_secretary_tail,getMachineInfo(),
                "sameandroid " + version  + ", " +
                        LocalUserInfoUtils.getSharedInstance().getUsername() +
                " " + LocalUserInfoUtils.getSharedInstance().getUserId());
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,R.string.toast_not_find_email_app,Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The channel id must appear as /channel/<digits> in the URI. Otherwise nothing is requested
     * and false is returned.
     */
    private static boolean handleBookChannelUrl(final Uri uri) {
        long channelId = getChannelIdFromUrl(uri);
        boolean res = false;
        if (channelId > 0) {
            LogUtils.d(TAG, "handleBookChannelUrl " + channelId);
            ChannelHttpUtils.requestBookChannel(SameApplication.getInstance().mHttp, (int)channelId,true,null);
            res =true;
        }
        return res;
    }

    /**
     * Options for handleUrl. By default, links outside the app schemes open in an external app.
     */
    public static class HandlerOptions {
        public boolean mShouldOpenWithExternalApplication = true;
        public String mExternalUriTitle = "";
    }
    /**
     * Builds a device summary separated by commas and bars, such as
     * android,120,android9,Pixel|1080*1920,WIFI|, then cuts the last character to leave
     * android,120,android9,Pixel|1080*1920,WIFI. The version code part is empty if the package
     * lookup fails.
     */
    public static String getMachineInfo() {
        StringBuilder sb = new StringBuilder();
        String mVersionName = "android"+Build.VERSION.RELEASE;
        String mDeviceName = Build.MODEL;
        String mScreenWidth = "" +SameApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        String mScreenHeight = "" +SameApplication. getAppContext().getResources().getDisplayMetrics().heightPixels;
        String mClientVersion = "";
        try {
            PackageInfo pi = SameApplication. getAppContext().getPackageManager().getPackageInfo(SameApplication. getAppContext().getPackageName(), 0);
            mClientVersion =pi.versionCode+"";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("android,");
        if(null != mClientVersion){
            sb.append(mClientVersion+",");
        }
        if(null != mVersionName){
            sb.append(mVersionName+",");
        }
        if(null != mDeviceName){
            sb.append(mDeviceName+"|");
        }
        if(null != mScreenWidth){
            sb.append(mScreenWidth+"*");
        }
        if(null != mScreenHeight){
            sb.append(mScreenHeight+",");
        }
        String net = "unknow";
        // Mobile data is tested before Wi-Fi. If neither is detected, the network is reported as
        // unknow.
        if(NetworkUtils.is3G(SameApplication. getAppContext())){
            net = "2g/3g/4g";
        }else if(NetworkUtils.isWifi(SameApplication. getAppContext())){
            net = "WIFI";
        }
        sb.append(net+"|");
        String str = sb.toString();
        // The builder always starts with android, and always ends with the bar appended after the
        // network, so the cut always removes that trailing bar.
        if(!"".equals(str)){
            str = str.substring(0, str.length()-1);
        }
        return str;
    }
}
