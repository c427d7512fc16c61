/*
 * Keeps a background chat socket alive and mirrors chat data between the server and the local
 * ActiveAndroid database. Commands arrive as Intent extras in onStartCommand, and socket and login
 * changes arrive as EventBus callbacks on the main thread. Both paths end in socket calls or HTTP
 * syncs whose results pass through mergeSaveMessage, mergeSaveContact and
 * updateCatalogMessageAndSendEvent, which write rows and then post EventBus events for the UI.
 * Per-request boolean guards stop a sync from running twice at once, and SharedPreferences flags
 * record which one-time syncs have finished across restarts. A self-reposting heartbeat pings the
 * socket or reconnects it, and outgoing photo or audio messages are uploaded before the send
 * request.
 */
package com.nortarix.android.service.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.nortarix.android.R;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.AgentServerResultDto;
import com.nortarix.android.bean.CatalogsInfoResult;
import com.nortarix.android.bean.ChatMsgListDto;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.bean.ChatMsgSticker;
import com.nortarix.android.bean.ChatSendMessageResultDto;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.Common;
import com.nortarix.android.db.PushNotification;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.PushUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.UILUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started, sticky service only. Every instance field is set on the main thread, either
 * at construction or in onCreate, and the EventBus handlers and HTTP listeners below read and
 * reset them.
 */
public class ChatService extends Service {

    private static final String TAG = ChatService.class.getSimpleName();
    /**
     * Built during field initialization, so it gets the service instance before onCreate runs.
     * Every HTTP request in this class, including uploads, goes through this one object.
     */
    private HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(this);
    /**
     * Host part of the socket address returned by the server-info request. While it is null or
     * empty, connectSocket cannot reuse a cached address and must request a new one.
     */
    private String mSocketHost = null;
    /**
     * Port part of the same address, parsed from the text after the colon. It is copied into the
     * client together with mSocketHost just before connecting.
     */
    private int mSocketPort = 0;
    /**
     * When true, the next connectSocket fetches a fresh server address instead of reconnecting to
     * the cached one. It is set on create, on a network change and on socket disconnect, and
     * cleared only by initSocketConnect.
     */
    private boolean mNeedClientInit = true;
    private static final boolean DISABLE_SOCKET = false;
    private UnreceiveMsgProcessor mUnreceiveMsgProcessor;

    /**
     * In-flight guards, one per HTTP sync. Each is set just before its request starts and cleared
     * in that request's onDone, so a second call made while the first is pending returns at once.
     */
    private boolean mRequestingPageContact = false;
    private boolean mRequestingStickContacts = false;
    private boolean mRequestingServerInfo = false;
    private boolean mRequestingUncontactMsg = false;

    // 获取通讯录联系人分页每页的大小;
    private static final int CATALOGS_LIMIT = 40;

    /**
     * Public command values so other code can build the Intent. Every other command in
     * onStartCommand is matched against a literal string.
     */
    public static final String CMD_SYNC_NOTICE_MSG = "sync_notice_msg";
    public static final String CMD_DEL_CATALOG = "delete_catalog";

    // 心跳的时间间隔
    private static final int HEART_BEAT_INTERVAL = 20000;
    /**
     * Single heartbeat instance. Every scheduling site removes pending callbacks before
     * postDelayed, so at most one heartbeat chain is queued at a time.
     */
    private HeartBeatRunnable mHBRunnable;
    /**
     * A no-argument Handler binds to the looper of the creating thread. Services are instantiated
     * on the main thread, so heartbeats run on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Socket client whose mStatus decides the outcome in connectSocket, initSocketConnect and the
     * heartbeat. It is created in onCreate and stays the same object for the whole service life.
     */
    private ChatSocketClient mClient;


    @Override
    public void onCreate() {
        LogUtils.d(TAG, "onCreate");
        mClient = new ChatSocketClient(this);
        mHBRunnable = new HeartBeatRunnable(this);
        mNeedClientInit = true;
        mUnreceiveMsgProcessor = new UnreceiveMsgProcessor();
        EventBus.getDefault().register(this);
        if (LocalUserInfoUtils.isLogin()) {
            mHandler.removeCallbacks(mHBRunnable);
            mHandler.postDelayed(mHBRunnable, HEART_BEAT_INTERVAL);
            connectSocket();
            syncCatalogs();
            syncAllContacts(false);
        } else {
            mHandler.removeCallbacks(mHBRunnable);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            connectSocket();
            String cmd = intent.getStringExtra("cmd");
            if (cmd != null) {
                String contactId = intent.getStringExtra("contactId");
                long cid = intent.getLongExtra("cid", 0);
                long tuid = intent.getLongExtra("tuid", 0);
                String type = intent.getStringExtra("type");
                boolean group = intent.getBooleanExtra("group", false);

                switch (cmd) {
                    // clearService runs with the caller's clearData choice before stopSelf.
                    // onDestroy later calls clearService(false) again, which only repeats the
                    // heartbeat removal and disconnect.
                    case "StopService":
                        boolean clearData = intent.getBooleanExtra("clearData", false);
                        clearService(clearData);
                        stopSelf();
                        break;
                    case "EnterChannel":
                        mClient.sendEnterChannel(cid);
                        break;
                    case "LeaveChannel":
                        mClient.sendLeaveChannel(cid);
                        break;
                    case "RefreshContact":
                        syncCatalogs();
                        break;
                    // Asks for the page after the oldest locally stored catalog, using the
                    // next_mid cursor taken from ChatCatalog.
                    case "LoadMoreContact":
                        syncPageCatalog(true);
                        break;
                    case "Notice":
                        mClient.sendNotice(tuid, type);
                        break;
                    // Looks up the local message row by seq. If no row matches, nothing is sent
                    // and no event is posted.
                    case "SendMessage":
                        String seq = intent.getStringExtra("seq");
                        boolean newChat = intent.getBooleanExtra("newChat", true);
                        sendMessage(seq, newChat);
                        break;
                    case "SyncUnreadMsg":
                        syncCatalogs();
                        break;
                    case CMD_DEL_CATALOG:
                        ChatContactManager.getInstance().deleteCatalog(contactId);
                        break;
                    // A missing mid extra defaults to -1, and syncNoticeMsg then requests the
                    // first page with no cursor.
                    case CMD_SYNC_NOTICE_MSG:
                        syncNoticeMsg(intent.getLongExtra("mid", -1));
                        break;
                    case "MarkMessageRead":
                        markRead(tuid, group);
                        break;
                    case "MarkNoticeRead":
                        markNoticeRead();
                        break;
                    // lastMid is used only for private chats; when it is null, syncMessageHistory
                    // fetches the newest page.
                    case "SyncMessageHistory":
                        String mid = intent.getStringExtra("lastMid");
                        syncMessageHistory(tuid, group, mid);
                        break;
                    case "SyncAllContacts":
                        syncAllContacts(true);
                        break;
                }
            }
        }
        // Asks the system to recreate the service after the process is killed; the recreated
        // instance goes through onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearService(false);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Always stops the heartbeat and disconnects. With clearData it also deletes the contact,
     * catalog, message and push-notification tables. The finally block resets all four sync flags
     * even if a delete throws, so the next login syncs everything from scratch.
     */
    private void clearService(boolean clearData) {
        LogUtils.d(TAG, "clearService");
        mHandler.removeCallbacks(mHBRunnable);
        mClient.disconnect();
        if (clearData) {
            try {
                Common.deleteAll(ChatContact.class);
                Common.deleteAll(ChatCatalog.class);
                Common.deleteAll(ChatMessage.class);
                Common.deleteAll(PushNotification.class);
            } finally {
                setStickContactSynced(false);
                setAddressBookSynced(false);
                setFirstPageCatalogSynced(false);
                setSyncedAllContacts(false);
            }
        }
    }

    /**
     * Login restarts the heartbeat timer and forces a full contact sync. It does not connect
     * directly: the first heartbeat 20 seconds later finds the socket NOT_CONNECTED and calls
     * connectSocket. Logout only stops the heartbeat and leaves the socket as it is.
     */
    public void onEventMainThread(UserLoginEvent event) {
        if (event.mType == UserLoginEvent.UserLoginEventType.USER_LOGIN_IN) {
            LogUtils.d(TAG, "user login in");
            if (mHandler != null && mHBRunnable != null) {
                mHandler.removeCallbacks(mHBRunnable);
                mHandler.postDelayed(mHBRunnable, HEART_BEAT_INTERVAL);
            }
            syncAllContacts(true);
        } else if (event.mType == UserLoginEvent.UserLoginEventType.USER_LOGIN_OUT) {
            LogUtils.d(TAG, "user login out");
            if (mHandler != null && mHBRunnable != null) {
                mHandler.removeCallbacks(mHBRunnable);
            }
        }
    }

    /**
     * Only marks the address as stale. The reconnect itself happens on the next connectSocket
     * call, from the heartbeat or from any incoming command.
     */
    public void onEventMainThread(NetworkChangeEvent event) {
        LogUtils.d(TAG, "Network change, current socket status: " + mClient.getStatus() + " socket address: " + mSocketHost);
        mNeedClientInit = true;
    }

    public void onEventMainThread(ChatSocketEvent event) {
        // Dispatches on the socket event type. A disconnect forces an address refresh. A connect
        // resyncs catalogs and re-enters the current room. Messages, notifies and broadcasts are
        // stored and announced, and a forced logout stops the heartbeat.
        LogUtils.d(TAG, "onEventMainThread:" + event.mType);
        if (event.mType == ChatSocketEvent.ChatSocketEventType.DISCONNECTED) {
            mNeedClientInit = true;
        } else if (event.mType == ChatSocketEvent.ChatSocketEventType.CONNECTED) {
            syncCatalogs();
            ChatServiceManager.getInstance().reEnterCurrentRoom(false, null);
        } else if (event.mType == ChatSocketEvent.ChatSocketEventType.MESSAGE) {
            // An incoming message is stored as unread and merged with any matching row. Its
            // catalog is updated with events, and created if missing. The receipt is then
            // acknowledged through markMsgReceived. For example, a second push of an already
            // stored message makes mergeSaveMessage return the stored row, so only UPDATE_MESSAGE
            // is posted, with no pre-download and no notification.
            ChatMessage message = event.mMessage.getChatMessage();
            if (message != null) {
                message.setIsUnread(ChatMessage.VALUE_TRUE);
                boolean createNew = true;
                ChatMessage mergeMessage = mergeSaveMessage(message);
                if (mergeMessage != null) {
                    message = mergeMessage;
                    createNew = false;
                }
                updateCatalogMessageAndSendEvent(message.getCatalogId(), message, true, true);
                ArrayList<ChatMessage> msgList = new ArrayList<>();
                msgList.add(message);
                UnreceiveMsgProcessor.markMsgReceived(msgList, null);
                if (createNew) {
                    preDownload(message);
                    LogUtils.d(TAG, "onEventMainThread MESSAGE:createNew");
                    postSingleMessageEvent(ChatServiceEvent.ChatServiceEventType.CREATE_MESSAGE, message);
                    // A system notification is shown only for newly created messages while the app
                    // is in the background.
                    if (SameApplication.isAppInBackground) {
                        ChatSocketServiceUI.showNotification(this, message);
                    }
                } else {
                    postSingleMessageEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE, message);
                }
            }
        } else if (event.mType == ChatSocketEvent.ChatSocketEventType.NOTIFY) {
            processNotifyMsg(event.mMessage);
        } else if (event.mType == ChatSocketEvent.ChatSocketEventType.BROADCAST) {
            processBroadcastMsg(event.mMessage);
        } else if (event.mType == ChatSocketEvent.ChatSocketEventType.FORCELOGOUTSOCKET) {
            // Stopping the heartbeat prevents automatic reconnects. The socket itself is not
            // closed here.
            LogUtils.i(TAG, "Socket is forced logout.");
            if (mHandler != null && mHBRunnable != null) {
                mHandler.removeCallbacks(mHBRunnable);
            }
        }
    }

    // 处理通知消息
    private void processNotifyMsg(SocketReturnMsg msg) {
        // Maps action_type text to local codes, then acts on them: enter and leave refresh the
        // current room, unlock re-enters it, and kick removes the local user. Managerchange,
        // gethongbao and unknown types (code -1) do nothing beyond storing the message.
        int actionCode = 0;
        final int NOTIFY_LEAVE = 1;
        final int NOTIFY_MANAGERCHANGE = 2;
        final int NOTIFY_GETHONGBAO = 3;
        final int NOTIFY_UNLOCK = 4;
        final int NOTIFY_KICK = 5;
        SocketBody msgDict = msg.getBody();
        // Bodies without a mid or without an action type are dropped before anything is stored.
        if (msgDict == null || msgDict.getMid() == 0 || StringUtils.isEmpty(msgDict.action_type)) {
            return;
        }
        LogUtils.i(TAG, "processNotifyMsg show: " + msgDict.show + " actionType: " + msgDict.action_type);
        // When show is positive the notify becomes a visible chat message. Unlike the MESSAGE
        // path, CREATE_MESSAGE is posted even when the message merged with an existing row.
        if (msgDict.show > 0) {
            ChatMessage chat = msgDict.getChatMessage(false);
            chat.setIsUnread(ChatMessage.VALUE_TRUE);
            ChatMessage mergeMessage = mergeSaveMessage(chat);
            if (mergeMessage != null) {
                chat = mergeMessage;
            }
            updateCatalogMessageAndSendEvent(chat.getCatalogId(), chat, true, true);
            postSingleMessageEvent(
                    ChatServiceEvent.ChatServiceEventType.CREATE_MESSAGE, chat);
        }
        switch (msgDict.action_type) {
            case "leave":
                actionCode = NOTIFY_LEAVE;
                break;
            case "managerchange":
                actionCode = NOTIFY_MANAGERCHANGE;
                break;
            case "gethongbao":
                actionCode = NOTIFY_GETHONGBAO;
                break;
            case "unlock":
                actionCode = NOTIFY_UNLOCK;
                break;
            case "kick":
                actionCode = NOTIFY_KICK;
                break;

            case "enter":
                actionCode = 0;
                break;
            default:
                actionCode = -1;
                break;
        }
        // Code 0 (enter) shares the refresh branch with leave. Code -1 matches no case and falls
        // through.
        switch (actionCode) {
            case NOTIFY_LEAVE:
            case 0:
                ChatServiceManager.getInstance().refreshCurrentRoom();
                break;
            case NOTIFY_MANAGERCHANGE:
                break;
            case NOTIFY_UNLOCK:
                // Re-entry happens only when the open room's id text equals the decimal form of
                // tuid, for example a room "123" with tuid 123.
                String currentRoomId = ChatServiceManager.getInstance().getCurrentRoomId();
                if (StringUtils.isNotEmpty(currentRoomId) && currentRoomId.equals(String.valueOf(msgDict.tuid))) {
                    ChatServiceManager.getInstance().reEnterCurrentRoom(
                            new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                            });
                }
                break;
            case NOTIFY_GETHONGBAO:
                break;
            case NOTIFY_KICK:
                // action_userid is parsed as a decimal user id. Only the user named in the kick
                // leaves the room; other members just get the stored message.
                long uid = Long.valueOf(msgDict.action_userid);
                if (uid == LocalUserInfoUtils.getUserInfo().getUserId()) {
                    ChatServiceManager.getInstance().kickOutRoom();
                }
                break;
        }
    }

    // 处理广播
    private void processBroadcastMsg(SocketReturnMsg msg) {
        // Uses the same guard as notifies. Broadcasts compute their catalog id before merging, and
        // shutingdown only logs. Shutdown posts SHOW_CHATROOM_SHUTDOWN with no payload.
        LogUtils.i(TAG, "processBroadcastMsg");
        SocketBody msgDict = msg.getBody();
        if (msgDict == null || msgDict.getMid() == 0 || StringUtils.isEmpty(msgDict.action_type)) {
            return;
        }
        if (msgDict.show > 0) {
            ChatMessage chat = msgDict.getChatMessage(false);
            chat.initCatalogId();
            chat.setIsUnread(ChatMessage.VALUE_TRUE);
            ChatMessage mergeMessage = mergeSaveMessage(chat);
            if (mergeMessage != null) {
                chat = mergeMessage;
            }
            updateCatalogMessageAndSendEvent(chat.getCatalogId(), chat, true, true);
            postSingleMessageEvent(ChatServiceEvent.ChatServiceEventType.CREATE_MESSAGE, chat);
        }
        // 聊天室正在被删除
        if (msgDict.action_type.equals("shutingdown")) {
            LogUtils.i(TAG, "收到shutingdown消息");
        } else if (msgDict.action_type.equals("shutdown")) {
            // 聊天已经被删除
            EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.SHOW_CHATROOM_SHUTDOWN, null));
        }
    }

    private void connectSocket() {
        // Three outcomes. If a server-info request is pending, it returns. If the address is
        // cached and no re-init is needed, it connects only when the client is NOT_CONNECTED.
        // Otherwise, if a user is logged in, it requests a new address, and its success callback
        // connects.
        if (mRequestingServerInfo) {
            LogUtils.d(TAG, "Requesting Server Info");
            return;
        }
        if (!mNeedClientInit && StringUtils.isNotEmpty(mSocketHost)) {
            LogUtils.i(TAG, "Do not need init client " + mSocketHost);
            if (mClient.mStatus == ChatSocketClient.ChatSocketStatus.NOT_CONNECTED) {
                mClient.connect();
            }
            return;
        }
        if (!LocalUserInfoUtils.isLogin()) {
            LogUtils.i(TAG, "user not login");
            return;
        }
        LogUtils.i(TAG, "Begin Update Server Info");
        mRequestingServerInfo = true;
        Map<String, String> params = new HashMap<>();
        params.put("user_id", "" + LocalUserInfoUtils.getSharedInstance().getUserId());
        // Posts the user id and expects a server value of the form host:port. Only a value that
        // splits on ':' into exactly two parts is used, so name:9000 gives host name and port
        // 9000, while a value with no colon or several colons is ignored and nothing connects.
        mHttp.postDTOTransparent(HttpUtils_2.backend("https://im.example/imagent/server"), params, AgentServerResultDto.class, new HttpAPI.Listener<AgentServerResultDto>() {
            @Override
            public void onSuccess(AgentServerResultDto result, String message) {
                super.onSuccess(result, message);
                // The ip field of the same response is stored on the application object when
                // present, whether or not a server address follows.
                if (result.ip != null) {
                    SameApplication.getInstance().setIPAddress(result.ip);
                }
                String dest = result.getServer();
                if (dest != null) {
                    LogUtils.i(TAG, "已经获取到socket地址：" + dest);
                    String[] destArray = dest.split(":");
                    if (destArray.length == 2) {
                        mSocketHost = destArray[0];
                        mSocketPort = Integer.valueOf(destArray[1]);
                        if (StringUtils.isNotEmpty(mSocketHost)) {
                            initSocketConnect();
                        }
                    }
                }
            }

            @Override
            public void onFail(int status, String message) {
                LogUtils.d(TAG, "Request Server Info fail: " + message);
            }

            @Override
            public void onDone() {
                super.onDone();
                LogUtils.d(TAG, "end Update Server Info");
                mRequestingServerInfo = false;
            }
        });
    }

    /**
     * Copies the address into the client and connects only from NOT_CONNECTED; an existing or
     * pending connection keeps its old address until it drops. mNeedClientInit is cleared either
     * way, so later connectSocket calls reuse the cached address.
     */
    private void initSocketConnect() {
        if (mClient != null) {
            LogUtils.i(TAG, String.format("Socket status is %s", mClient.mStatus.toString()));
        }
        if (mClient.mStatus == ChatSocketClient.ChatSocketStatus.NOT_CONNECTED) {
            LogUtils.i(TAG, "Begin Connect Socket " + mSocketHost);
            mClient.mHost = mSocketHost;
            mClient.mPort = mSocketPort;
            mClient.connect();
        }
        mNeedClientInit = false;
    }

    /**
     * Static so other classes can check it. It reads an application-wide preference that defaults
     * to false, and only clearService(true) resets it besides a successful full sync.
     */
    public static boolean isAllContactSynced() {
        return PreferencesUtils.getPrefs(SameApplication.sameApp).getBoolean(
                "key_is_synced_all_contact", false);
    }

    /**
     * commit writes synchronously and reports success. If it returns false, apply queues the same
     * edit asynchronously as a fallback. The other three flag setters follow the same pattern.
     */
    public static void setSyncedAllContacts(boolean synced) {
        LogUtils.d(TAG, "setSyncedAllContacts:" + synced);
        android.content.SharedPreferences.Editor e = PreferencesUtils.getPrefs(
                SameApplication.sameApp).edit();
        e.putBoolean("key_is_synced_all_contact", synced);
        if (!e.commit()) {
            e.apply();
        }
    }

    /**
     * Preference flag for the address book. It is reset only in clearService(true), and nothing
     * else in this class sets it.
     */
    private boolean isAddressBookSynced() {
        return PreferencesUtils.getPrefs(SameApplication.sameApp).getBoolean(
                "key_contact_book_fetched", false);
    }

    private void setAddressBookSynced(boolean synced) {
        android.content.SharedPreferences.Editor e = PreferencesUtils.getPrefs(
                SameApplication.sameApp).edit();
        e.putBoolean("key_contact_book_fetched", synced);
        if (!e.commit()) {
            e.apply();
        }
    }

    /**
     * Set after a successful getSticks response, even one with no entries, so stick contacts are
     * fetched once per login data set.
     */
    private boolean isStickContactSynced() {
        return PreferencesUtils.getPrefs(SameApplication.sameApp).getBoolean(
                "key_stick_contact_fetched", false);
    }

    private void setStickContactSynced(boolean synced) {
        android.content.SharedPreferences.Editor e = PreferencesUtils.getPrefs(
                SameApplication.sameApp).edit();
        e.putBoolean("key_stick_contact_fetched", synced);
        if (!e.commit()) {
            e.apply();
        }
    }

    // 用在通讯录联系人列表第一次全部刷出来后将本值设置为 true;
    private boolean isFirstPageCatalogSynced() {
        // Set only by a first-page (non load-more) sync that returned at least one catalog.
        return PreferencesUtils.getPrefs(SameApplication.sameApp).getBoolean(
                "key_first_page_contact_fetched", false);
    }

    private void setFirstPageCatalogSynced(boolean synced) {
        android.content.SharedPreferences.Editor e = PreferencesUtils.getPrefs(
                SameApplication.sameApp).edit();
        e.putBoolean("key_first_page_contact_fetched", synced);
        if (!e.commit()) {
            e.apply();
        }
    }

    /**
     * 处理未接收的消息后, 同步通讯录第一页数据和置顶联系人;
     */
    private void syncCatalogs() {
        // Runs on create, on RefreshContact and SyncUnreadMsg, and on every socket CONNECTED.
        // Pending unreceived messages are processed first, and the catalog requests start only in
        // onEnd.
        LogUtils.d(TAG, "syncCatalogs");

        // 进行未接收到的消息处理;
        mUnreceiveMsgProcessor.process(new AbstractThreadProcessor.ProcessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(boolean isSuccess) {
                // 如果没有同步上分页catalog，就去拉取一次;
                if (!isFirstPageCatalogSynced()) {
                    syncFirstPageCatalog();
                } else {
                    EventBus.getDefault().post(
                            new ChatServiceEvent(ChatServiceEvent.ChatServiceEventType.NO_ACTION));
                }
                // 如果没同步上通讯录中的置顶列表，就拿一次;
                if (!isStickContactSynced()) {
                    syncStickContacts();
                }
            }
        });
    }

    // sync first page of all catalogs info; update the synced flag;
    private void syncFirstPageCatalog() {
        // Passing false makes a successful non-empty response set the first-page flag.
        syncPageCatalog(false);
    }

    private void syncPageCatalog(final boolean isLoadMore) {
        // Only one page request runs at a time; a load-more during a refresh is dropped, not
        // queued. next_mid is added only for load-more with a positive local cursor. For example,
        // load-more with cursor 0 requests the first page again but leaves the first-page flag
        // unset.
        LogUtils.d(TAG, "syncPageCatalog:" + isLoadMore);
        if (mRequestingPageContact) {
            return;
        }
        mRequestingPageContact = true;

        long nextMid;
        String uid = Long.toString(LocalUserInfoUtils.getSharedInstance().getUserId());
        nextMid = ChatCatalog.getNextMid();
        String url;
        if (isLoadMore && nextMid > 0) {
            url = String.format(":chatroom:/imcatalog/list?uid=%s&limit=%d&next_mid=%d",
                    uid, CATALOGS_LIMIT, nextMid);
        } else {
            url = String.format(":chatroom:/imcatalog/list?uid=%s&limit=%d",
                    uid, CATALOGS_LIMIT);
        }
        // Four outcomes post events. A null result or a failure posts NO_ACTION. A non-empty page
        // is merged and posts ContactListEvent with the server total. An empty page posts
        // ContactListEvent when count is positive and NO_ACTION when it is zero.
        mHttp.getDTO(url, CatalogsInfoResult.class,
                new HttpAPI.Listener<CatalogsInfoResult>() {
                    @Override
                    public void onSuccess(CatalogsInfoResult result, String message) {
                        super.onSuccess(result, message);
                        if (result == null) {
                            EventBus.getDefault().post(
                                    new ChatServiceEvent(
                                            ChatServiceEvent.ChatServiceEventType.NO_ACTION));
                        } else if (result.getResults() != null && result.getResults().size() > 0) {
                            // One transaction per page, so all merges commit together.
                            // endTransaction in finally rolls back if a merge throws before
                            // setTransactionSuccessful, which also skips the event and the flag.
                            ActiveAndroid.beginTransaction();
                            try {
                                List<ChatCatalog> contacts = result.getResults();
                                for (ChatCatalog contact : contacts) {
                                    mergeSaveContact(contact, false);
                                }
                                ActiveAndroid.setTransactionSuccessful();
                                ContactListEvent event = new ContactListEvent();
                                event.totalContactCount = result.count;
                                EventBus.getDefault().post(event);
                                if (!isLoadMore) {
                                    setFirstPageCatalogSynced(true);
                                }
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                        } else {
                            if (result.count > 0) {
                                ContactListEvent event = new ContactListEvent();
                                event.totalContactCount = result.count;
                                EventBus.getDefault().post(event);
                            } else {
                                EventBus.getDefault().post(
                                        new ChatServiceEvent(
                                                ChatServiceEvent.ChatServiceEventType.NO_ACTION));
                            }
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        EventBus.getDefault().post(
                                new ChatServiceEvent(ChatServiceEvent.ChatServiceEventType.NO_ACTION));
                    }

                    @Override
                    public void onDone() {
                        super.onDone();
                        // Cleared on every completion path, so a failed page can be requested
                        // again.
                        mRequestingPageContact = false;
                    }
                });

    }

    private void syncNoticeMsg(long nextMid) {
        // Only one notice request runs at a time. A positive nextMid is sent as the cursor; zero
        // or negative values request the first page.
        LogUtils.d(TAG, "syncNoticeMsg:" + nextMid);
        if (mRequestingUncontactMsg) {
            return;
        }
        mRequestingUncontactMsg = true;
        String url = ":chatroom:/imnotice/list?limit=" + CATALOGS_LIMIT;
        if (nextMid > 0) {
            url = String.format(":chatroom:/imnotice/list?limit=" + CATALOGS_LIMIT + "&next_mid=%s", nextMid);
        }
        mHttp.getDTO(url, ChatMsgListDto.class, new HttpAPI.Listener<ChatMsgListDto>() {
            @Override
            public void onSuccess(ChatMsgListDto result, String message) {
                // An empty or missing result posts no success event, but onDone still posts
                // SYNC_DONE.
                if (result == null || result.results == null || result.results.size() <= 0) {
                    return;
                }
                ActiveAndroid.beginTransaction();
                try {
                    // The cursor for the next page is the smallest mid in this one. For example,
                    // mids 90, 75 and 82 give 75.
                    long nextMid = -1;
                    // Each notice is saved directly rather than merged. Broadcasts are first
                    // reassigned to the local user so that initCatalogId files them under the
                    // user's own catalog.
                    for (ChatMessage msg : result.results) {
                        if (msg.isBroadcast()) {
                            msg.tuid = LocalUserInfoUtils.getSharedInstance().getUserId();
                        }
                        if (nextMid < 0 || nextMid > msg.getMid()) {
                            nextMid = msg.getMid();
                        }
                        msg.is_notice = true;
                        msg.initCatalogId();
                        msg.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    // The success event carries the server total and the computed cursor so the
                    // caller can ask for the following page.
                    EventBus.getDefault().post(
                            new SyncEventCluster.SyncNoticeEvent(SyncEventCluster.SyncState.SYNC_SUCCESED).setTotal(result.total).setNextMid(nextMid));
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }

            @Override
            public void onDone() {
                super.onDone();
                // Posted after success, empty result or failure alike, and before the guard is
                // cleared.
                EventBus.getDefault().post(
                        new SyncEventCluster.SyncNoticeEvent(SyncEventCluster.SyncState.SYNC_DONE));
                mRequestingUncontactMsg = false;
            }
        });
    }

    private void syncStickContacts() {
        // Skips when a request is pending or stick contacts are already synced. Catalogs are
        // merged without per-contact events, and a single UPDATE_CONTACTS is posted only when
        // entries arrived. A failed request leaves the flag false, so the next syncCatalogs tries
        // again.
        if (mRequestingStickContacts) {
            return;
        }
        if (isStickContactSynced()) {
            return;
        }
        mRequestingStickContacts = true;
        LogUtils.i(TAG, "Syncing Stick Contacts");
        mHttp.getDTO(":chatroom:/imcatalog/getSticks", CatalogsInfoResult.class,
                new HttpAPI.Listener<CatalogsInfoResult>() {
                    @Override
                    public void onSuccess(CatalogsInfoResult result, String message) {
                        super.onSuccess(result, message);
                        if (result != null && result.results != null && result.results.size() > 0) {
                            try {
                                ActiveAndroid.beginTransaction();
                                for (ChatCatalog contact : result.results) {
                                    mergeSaveContact(contact, false);
                                }
                                ActiveAndroid.setTransactionSuccessful();
                                // 广播, 置顶联系人列表初始化完成
                                EventBus.getDefault().post(new ChatServiceEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_CONTACTS));
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                        }
                        // Set for any successful response, including an empty list, so no retry
                        // follows it.
                        setStickContactSynced(true);
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                    }

                    @Override
                    public void onDone() {
                        super.onDone();
                        mRequestingStickContacts = false;
                    }
                });
    }

    private void syncAllContacts(boolean force) {
        // Skips only when the flag is set and force is false. onCreate passes false; login and the
        // SyncAllContacts command pass true. The flag is set only when ChatContactManager reports
        // success, and either SYNC_SUCCESED or SYNC_FAILED follows SYNC_START.
        LogUtils.d(TAG, "syncAllContacts :" + force);
        if (isAllContactSynced() && !force) {
            return;
        }
        ChatContactManager.getInstance().syncContact(new AbstractThreadProcessor.ProcessListener() {
            @Override
            public void onStart() {
                ChatContactEvent event = new ChatContactEvent(
                        ChatContactEvent.ChatContactType.SYNC_START);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onEnd(boolean isSuccess) {
                LogUtils.d(TAG, "onEnd:" + isSuccess);
                if (isSuccess) {
                    setSyncedAllContacts(true);
                }
                ChatContactEvent.ChatContactType type = isSuccess ? ChatContactEvent.ChatContactType.SYNC_SUCCESED : ChatContactEvent.ChatContactType.SYNC_FAILED;
                EventBus.getDefault().post(new ChatContactEvent(type));
            }
        });
    }

    private void syncMessageHistory(final long tuid, final boolean isGroup,
                                    final String lastMid) {
        String tid = getTid(tuid, isGroup);
        String url;
        if (isGroup) {
            url = String.format(":chatroom:/imagent/chatroom/roomhistory?room_id=%s&limit=50", tid);
        } else {
            if (lastMid == null) {
                url = String.format(":chatroom:/immsg/privateHistory?tid=%s&limit=50", tid);
            } else {
                url = String.format(":chatroom:/immsg/privateHistory?tid=%s&start=%s&limit=50", tid, lastMid);
            }
        }
        mHttp.getDTO(url, ChatMsgListDto.class, new HttpAPI.Listener<ChatMsgListDto>() {
            @Override
            public void onSuccess(ChatMsgListDto result, String message) {
                // Every fetched message is stored as read and merged. Catalogs are updated without
                // events and are never created from history.
                super.onSuccess(result, message);
                if (result.results != null && result.results.size() > 0) {
                    try {
                        ActiveAndroid.beginTransaction();
                        ArrayList<ChatMessage> newMsgList = new ArrayList<>();
                        for (ChatMessage msg : result.results) {
                            msg.setIsUnread(ChatMessage.VALUE_FALSE);
                            boolean createMsg = true;
                            ChatMessage mergeMessage = mergeSaveMessage(msg);
                            if (mergeMessage != null) {
                                msg = mergeMessage;
                                createMsg = false;
                            }
                            updateCatalogMessageAndSendEvent(msg.getCatalogId(), msg, false, false);
                            if (createMsg) {
                                newMsgList.add(msg);
                            }
                        }
                        // For rooms, ChatMessage.deleteHistoryByTime is called with the tuid and
                        // time of the last returned message, inside the same transaction.
                        if (isGroup) {
                            ChatMessage lastMsg = result.results.get(result.results
                                    .size() - 1);
                            ChatMessage.deleteHistoryByTime(lastMsg.tuid, lastMsg.time);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                        MessageListEvent event = new MessageListEvent();
                        // Counts every returned message, merged ones included. The catalog id is
                        // taken from the first result.
                        event.newMessageCount = result.results.size();
                        event.catalogId = result.results.get(0).getCatalogId();
                        EventBus.getDefault().post(event);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } else {
                    // With no results, a room's deletion uses the current time in epoch seconds.
                    // The event reports zero new messages for the catalog derived from tuid and
                    // the group flag.
                    if (isGroup) {
                        ChatMessage.deleteHistoryByTime(tuid, System.currentTimeMillis() / 1000);
                    }
                    MessageListEvent event = new MessageListEvent();
                    event.newMessageCount = 0;
                    event.catalogId = ChatCatalog.getCatalogId(tuid, isGroup);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                // -1 reports failure. The catalog id is filled only for private chats, so group
                // failures post a null catalogId.
                MessageListEvent event = new MessageListEvent();
                event.newMessageCount = -1;
                if (!isGroup) {
                    event.catalogId = ChatCatalog.getCatalogId(tuid, isGroup);
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    private void markRead(long tuid, boolean isGroup) {
        // Hides room or private notifications, clears the unread flags in the database, and posts
        // a catalogs update only if the catalog exists. Then every stored push notification for
        // the catalog is cancelled and deleted.
        LogUtils.d(TAG, String.format("markRead:%d , %b", tuid, isGroup));
        if (isGroup) { // 消除聊天室通知
            ChatSocketServiceUI.hideChatroomNotifications();
        } else { // 消除单聊通知
            ChatSocketServiceUI.hideNotification(this, tuid);
        }
        String catalogId = ChatCatalog.getCatalogId(tuid, isGroup);
        LogUtils.i(TAG, "设置 " + catalogId + " 都为已读");
        ChatMessage.clearUnreadMessageByCatalog(catalogId);
        ChatCatalog catalog = ChatCatalog.get(catalogId);
        if (catalog != null) {
            ChatServiceEvent.postUpdateCatalogsEvent(catalogId);
        }
        List<PushNotification> notifications = new Select()
                .from(PushNotification.class)
                .where("catalog_id = ?", catalogId)
                .execute();
        for (PushNotification notification : notifications) {
            PushUtils.getPushUtils().clearNotificationById(ChatService.this, notification.notificationId);
            notification.delete();
        }
    }

    private void markNoticeRead() {
        LogUtils.d(TAG, "markNoticeRead");
        // Returns early when no notice is unread. Otherwise it clears the notice unread flags,
        // then cancels and deletes the push notifications whose love column is positive.
        if (ChatMessage.getNoticeUnreadCount() <= 0) {
            return;
        }
        ChatMessage.clearNoticeUnreadMessage();
        List<PushNotification> notifications = new Select().from(PushNotification.class)
                .where("love > 0").execute();
        for (PushNotification notification : notifications) {
            PushUtils.getPushUtils().clearNotificationById(ChatService.this, notification.notificationId);
            notification.delete();
        }
    }

    /**
     * Each helper wraps one value in a new event and posts it on the default EventBus.
     */
    private void postSingleContactEvent(ChatServiceEvent.ChatServiceEventType eventType, ChatCatalog contact) {
        ChatServiceEvent event = new ChatServiceEvent(eventType);
        event.mCatalog = contact;
        EventBus.getDefault().post(event);
    }

    private void postSingleMessageEvent(ChatServiceEvent.ChatServiceEventType eventType, ChatMessage message) {
        ChatServiceEvent event = new ChatServiceEvent(eventType);
        event.mMessage = message;
        EventBus.getDefault().post(event);
    }

    /**
     * The int code is passed through as given: uploads post 2 with a percentage, failures post 1
     * with -1, and a confirmed send posts 0 with 100.
     */
    private void postChatProgressEvent(int eventType, String seq, int progress) {
        ChatProgressEvent event = new ChatProgressEvent(eventType, seq, progress);
        EventBus.getDefault().post(event);
    }

    private void sendMessage(String seq, boolean newChat) {
        // The newChat argument is not read; the row is looked up by seq and skipped if it is
        // missing.
        ChatMessage message = ChatMessage.get(seq);
        if (message != null) {
            sendMessage(message);
        }
    }

    /**
     * Sending is a loop through upload callbacks. After a successful upload the callback calls
     * sendMessage again, which re-checks what still needs uploading. The loop reaches
     * sendChatToServer only once needUploadPhoto and needUploadAudio both return false for the
     * saved row.
     */
    private void sendMessage(ChatMessage message) {
        // 需要上传图片
        if (message.needUploadPhoto()) {
            updatePhoto(message);
        } else if (message.needUploadAudio()) {
            // 需要上传语音
            updateAudio(message);
        } else {
            sendChatToServer(message);
        }
    }

    // 上传图片
    private void updatePhoto(ChatMessage chat) {
        // Only seq is captured. Each callback reloads the row, so edits made during the upload are
        // kept, and a deleted row ends the chain silently.
        final String seq = chat.seq;
        // The file to upload is the image-loader disk-cache entry stored under localPicKey.
        File photoFile = UILUtils.getDiskCache().get(chat.localPicKey);
        mHttp.uploadPhoto(photoFile, new HttpAPI.Listener<UploadResultDto>() {
            @Override
            public void onSuccess(UploadResultDto result, String message) {
                super.onSuccess(result, message);
                ChatMessage c = ChatMessage.get(seq);
                if (c != null) {
                    String url = result.url;
                    // Links the returned URL to the cached entry, then clears localPicKey, which
                    // also keeps preDownload from skipping this message later.
                    UILUtils.getDiskCache().aliasUriWithId(url, c.localPicKey);
                    c.localPicKey = null;
                    // TYPE_MSG_PIC stores the URL as the photo and TYPE_MSG_AUDIO as the sticker
                    // image. Any other type is sent without saving the URL.
                    if (MsgType.TYPE_MSG_PIC == c.type) {
                        if (c.media == null) {
                            c.media = new ChatMsgMediaNew();
                        }
                        c.media.photo = url;
                        c.save();
                    } else if (MsgType.TYPE_MSG_AUDIO == c.type) {
                        if (c.media == null) {
                            c.media = new ChatMsgMediaNew();
                        }
                        c.media.sticker_img_url = url;
                        c.save();
                    }
                    // Runs for every message type, including types for which no URL was saved.
                    sendMessage(c);
                }
            }

            @Override
            public void onProgress(int progress) {
                LogUtils.d(TAG, "onProgress:" + progress);
                super.onProgress(progress);
                // Percentages pass through unchanged with event code 2, keyed by seq.
                postChatProgressEvent(2, seq, progress);
            }

            @Override
            public void onFail(int status, String message) {
                // An empty server message is replaced with the upload_pic_error resource text
                // before it reaches the base listener.
                super.onFail(status,
                        StringUtils.isEmpty(message) ? getString(R.string.upload_pic_error) : message);
                ChatMessage c = ChatMessage.get(seq);
                if (c != null) {
                    // A failed upload marks the row MSG_SENT_FAILED and announces it. No request
                    // to the chat server is made.
                    c.status = ChatMessage.MSG_SENT_FAILED;
                    c.save();
                    postSingleMessageEvent(
                            ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE, c);
                    postChatProgressEvent(1, seq, -1);
                }
            }
        });
    }

    // 上传语音
    private void updateAudio(ChatMessage chat) {
        // The local AMR recording path is uploaded. On success, the returned URL becomes
        // media.audio before sendMessage runs again.
        final String seq = chat.seq;
        mHttp.uploadAudio(new File(chat.localAmrPath), new HttpAPI.Listener<UploadResultDto>() {
            @Override
            public void onSuccess(UploadResultDto result, String message) {
                super.onSuccess(result, message);
                ChatMessage c = ChatMessage.get(seq);
                if (c != null) {
                    if (c.media == null) {
                        c.media = new ChatMsgMediaNew();
                    }
                    c.media.audio = result.url;
                    c.save();
                    sendMessage(c);
                }
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                // A failure marks the row failed and posts UPDATE_MESSAGE, but posts no progress
                // event.
                ChatMessage c = ChatMessage.get(seq);
                if (c != null) {
                    c.status = ChatMessage.MSG_SENT_FAILED;
                    c.save();
                    postSingleMessageEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE,
                            c);
                }
            }
        });
    }

    // 向服务器发送聊天消息
    private void sendChatToServer(ChatMessage chat) {
        // Builds the body from the row, wraps it as {"body": ..., "cmd": "smsg"} and posts it as
        // raw JSON. junit Assert failures throw AssertionFailedError, which the JSONException
        // catch does not handle.
        try {
            final String seq = chat.seq;
            Assert.assertNotNull(seq);
            JSONObject parameter = new JSONObject();
            // Sender and recipient ids are sent as strings; mid, chatroom and type are sent as
            // numbers.
            parameter.put("fuid", "" + LocalUserInfoUtils.getSharedInstance().getUserId());
            parameter.put("tuid", "" + chat.tuid);
            // For TYPE_MSG_PIC the uploaded photo URL is sent as the msg text.
            if (chat.type == MsgType.TYPE_MSG_PIC) {
                // chat.media is read for every message type from here on, so a message reaching
                // this point needs a media object.
                parameter.put("msg", chat.media.getPhoto());
            } else if (StringUtils.isNotEmpty(chat.media.getTxt())) {
                parameter.put("msg", chat.media.getTxt());
            }
            parameter.put("op", chat.op);
            long chatMid = chat.getMid();
            // A positive mid addresses an existing server message. Without one, only OP_ADD is
            // allowed, and the seq is sent so the reply can be matched to the local row.
            if (chatMid > 0) {
                parameter.put("mid", chatMid);
            } else {
                Assert.assertTrue(chat.op == SocketOp.OP_ADD);
                parameter.put("seq", seq);
            }
            // The chatroom id is added only when positive, so zero means no room.
            if (chat.chatroom > 0) {
                parameter.put("chatroom", chat.chatroom);
            }
            parameter.put("type", chat.type);
            // Sense and channel ids are sent only when those objects are present.
            if (chat.media.getSense() != null) {
                parameter.put("sense_id", chat.media.getSense().getId());
            }
            if (chat.media.getChannel() != null) {
                parameter.put("channel_id", chat.media.getChannel().getId());
            }
            // The audio object is built only when an audio URL exists. Template id and sticker id
            // are added only when positive, and the image URL only when non-empty.
            if (StringUtils.isNotEmpty(chat.media.getAudio())) {
                JSONObject audio = new JSONObject();
                audio.put("audio", chat.media.getAudio());
                if (chat.media.getSticker_template_id() > 0) {
                    audio.put("sticker_template_id", chat.media.getSticker_template_id());
                }
                if (StringUtils.isNotEmpty(chat.media.getSticker_img_url())) {
                    audio.put("sticker_img_url", chat.media.getSticker_img_url());
                }
                if (chat.media.getSticker() != null) {
                    ChatMsgSticker sticker = chat.media.getSticker();
                    if (sticker.getId() > 0) {
                        audio.put("sticker_id", sticker.getId());
                    }
                }
                parameter.put("audio", audio);
            }
            // Sticker data is sent only for TYPE_MSG_STICKER. For audio messages, sticker fields
            // travel inside the audio object instead.
            if (chat.type == MsgType.TYPE_MSG_STICKER && chat.media.getSticker() != null) {
                // id and group are always sent, while photo and bubble size are sent only when
                // non-empty.
                ChatMsgSticker sticker = chat.media.getSticker();
                JSONObject stickerJson = new JSONObject();
                stickerJson.put("thumb", sticker.getThumb());
                stickerJson.put("id", sticker.getId());
                if (StringUtils.isNotEmpty(sticker.getThumb())) {
                    stickerJson.put("thumb", sticker.getThumb());
                }
                if (StringUtils.isNotEmpty(sticker.getPhoto())) {
                    stickerJson.put("photo", sticker.getPhoto());
                }
                if (StringUtils.isNotEmpty(sticker.getBubble_size())) {
                    stickerJson.put("bubble_size", sticker.getBubble_size());
                }
                stickerJson.put("group", sticker.getGroup());
                parameter.put("sticker", stickerJson);
            }
            // Each link field is added only when non-empty; a link object with all fields empty
            // adds nothing.
            if (chat.linkDto() != null) {
                if (StringUtils.isNotEmpty(chat.linkDto().link_url)) {
                    parameter.put("link_url", chat.linkDto().link_url);
                }
                if (StringUtils.isNotEmpty(chat.linkDto().link_desc)) {
                    parameter.put("link_desc", chat.linkDto().link_desc);
                }
                if (StringUtils.isNotEmpty(chat.linkDto().link_thumb)) {
                    parameter.put("link_thumb", chat.linkDto().link_thumb);
                }
            }
            // sender_name is sent only when the local user has a non-empty name.
            if (StringUtils.isNotEmpty(LocalUserInfoUtils.getUserInfo().getUserName())) {
                parameter.put("sender_name", LocalUserInfoUtils.getUserInfo().getUserName());
            }
            JSONObject packet = new JSONObject();
            packet.put("body", parameter);
            packet.put("cmd", "smsg");
            // Goes over HTTP rather than the socket; the server's reply carries both the assigned
            // mid and the echoed message.
            mHttp.requestLegacy(Request.Method.POST, ":chatroom:/imuser/sendPmsg",
                    HttpAPI.rawBody(packet.toString(), "application/json"),
                    ChatSendMessageResultDto.class, new HttpAPI.Listener<ChatSendMessageResultDto>() {
                        @Override
                        public void onSuccess(ChatSendMessageResultDto result, String message) {
                            // A non-zero code is a failure. It is a success when the echoed body's
                            // mid equals result.mid, or when result.mid is 0 and the echo has a
                            // positive mid. For example, mid 500 echoed as 500 succeeds, mid 0
                            // echoed as 500 succeeds, and mid 500 echoed as 0 does nothing, so the
                            // row keeps its current status.
                            super.onSuccess(result, message);
                            if (result.code != 0) { // 未正确发送
                                onSendMessageError(seq, result.code);
                                if (result.err != null && StringUtils.isNotEmpty(result.err.message)) {
                                    ToastUtil.showToast(SameApplication.getAppContext(), result.err.message, Toast.LENGTH_LONG);
                                }
                            } else if (result.recv != null && result.recv.getBody() != null
                                    && result.recv.getBody().getMid() == result.mid) {
                                LogUtils.i(TAG,
                                        "Send Message Success: " + result.mid + " " + result.recv);
                                onSendMessageSuccess(result.recv.getChatMessage(), seq);
                            } else if (result.mid == 0 && result.recv != null
                                    && result.recv.getBody() != null
                                    && result.recv.getBody().getMid() > 0) {
                                onSendMessageSuccess(result.recv.getChatMessage(), seq);
                            }
                        }

                        @Override
                        public void onFail(int status, String message) {
                            // Transport failures report error code 0, unlike server rejections,
                            // which pass the server code.
                            LogUtils.e(TAG, String.format("Send Message Error: %s", message));
                            onSendMessageError(seq, 0);
                        }
                    });
        } catch (JSONException e) {
            // On a JSON build error, nothing is sent, no event is posted, and the row keeps its
            // current status.
            LogUtils.e(TAG, "Send Message JSON Error", e);
        }
    }

    private void onSendMessageError(String seq, int errorCode) {
        // Nothing happens if the row was deleted meanwhile. Otherwise the row is saved as failed,
        // and the UPDATE_MESSAGE event carries errorCode so the UI can tell server rejections from
        // transport failures.
        ChatMessage localChat = ChatMessage.get(seq);
        if (localChat != null) {
            // MSG_SENT_FAILED marks the local message as failed. A later success resets it to
            // MSG_SENT_SUCCESS.
            localChat.status = ChatMessage.MSG_SENT_FAILED;
            localChat.save();
            ChatServiceEvent event = new ChatServiceEvent(
                    ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE);
            event.mMessage = localChat;
            event.errorCode = errorCode;
            EventBus.getDefault().post(event);
            // Progress code 1 with -1, the same pair a failed photo upload posts.
            postChatProgressEvent(1, seq, -1);
        }
    }

    // 发送成功之后的回调
    private void onSendMessageSuccess(ChatMessage msg, String seq) {
        // Copies the server mid and the notice and active flags onto the row found by seq, and
        // stores it as read. Then its catalog is updated, and created if missing, before the
        // message and progress events go out.
        ChatMessage localChat = ChatMessage.get(seq);
        // The result is ignored if the local row was removed meanwhile or the server gave no
        // positive mid. Only then are mid, status MSG_SENT_SUCCESS and the unread flag written.
        if (localChat != null && msg.getMid() > 0) {
            // From here on the row carries the server mid, so a later socket echo of the same
            // message can find and merge with it.
            localChat.setMid(msg.getMid());
            localChat.status = ChatMessage.MSG_SENT_SUCCESS;
            localChat.is_notice = msg.is_notice;
            localChat.is_active = msg.is_active;
            localChat.setIsUnread(ChatMessage.VALUE_FALSE);
            localChat.save();
            updateCatalogMessageAndSendEvent(localChat.getCatalogId(), localChat, true, true);
            postSingleMessageEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE, localChat);
            postChatProgressEvent(0, seq, 100);
        }
    }

    // 获取TID
    private String getTid(long tuid, boolean group) {
        // Group ids are the room id as is. Private ids put the smaller user id first. For example,
        // local user 42 with tuid 7 gives "7_42", tuid 100 gives "42_100", and tuid 42 gives
        // "42_42".
        String s;
        if (group) {
            s = "" + tuid;
        } else {
            long userId = LocalUserInfoUtils.getSharedInstance().getUserId();
            if (tuid > userId) {
                s = userId + "_" + tuid;
            } else {
                s = "" + tuid + "_" + userId;
            }
        }
        return s;
    }

    // merge a message with the same mid; returns null if saved as new, otherwise the merged message;
    ChatMessage mergeSaveMessage(ChatMessage message) {
        // Returns null after saving the message as a new row. Otherwise it returns whatever the
        // existing row's mergeMessageAndSave returns. Callers treat any null as a new message, so
        // that merge result decides between CREATE and UPDATE events.
        LogUtils.d(TAG, "mergeSaveMessage");
        // 广播时候设置单聊id为自身的id
        if (message.isBroadcast()) {
            // Broadcasts get the local user's id before lookup and catalog-id computation, so they
            // land in the user's own catalog.
            message.tuid = LocalUserInfoUtils.getSharedInstance().getUserId();
        }
        ChatMessage existing = ChatMessage.get(message);
        if (existing == null) { // 没有找到和message匹配的DB消息
            // A missing time of 0 becomes the current epoch seconds, so new rows always have a
            // time for ordering.
            if (message.time == 0) {
                message.time = System.currentTimeMillis() / 1000;
            }
            message.initCatalogId();
            LogUtils.d(TAG, "save message " + GsonHelper.getGson().toJson(message));
            message.save();
            return null;
        } else {
            // Here update data in db with a newer one.
            return existing.mergeMessageAndSave(message);
        }
    }

    void mergeSaveContact(ChatCatalog contact, boolean notifying) {
        // The embedded last message is merged first, so the ChatMessage lookup by msg_id below can
        // find it.
        LogUtils.d(TAG, "mergeSaveContact:" + contact.id);
        ChatMessage msg = contact.getMsg();
        String id = contact.id;
        if (msg != null && msg.getMid() != 0) {
            mergeSaveMessage(msg);
        }
        // Runs after the message merge, so an empty id fails the assertion with the message
        // already stored.
        Assert.assertTrue(StringUtils.isNotEmpty(id));
        ChatCatalog localContact = ChatCatalog.get(id);
        // New catalogs take their time and message pointer from the embedded message, or time 0
        // when there is none. The badge always starts at 0, and the user is cached.
        if (localContact == null) {
            // 联系人在本地不存在
            if (msg != null) {
                contact.updated_at = msg.time;
                contact.msg_id = msg.getMid();
            } else {
                contact.updated_at = 0;
            }
            contact.badge = 0;
            if (contact.user != null) {
                UserInfoCacheManager.getInstance().cache(contact.user, 1);
            }
            contact.saveToDb();
            if (notifying) {
                postSingleContactEvent(ChatServiceEvent.ChatServiceEventType.CREATE_SINGLE_CONTACT, contact);
            }
        } else {
            // 本地存在:
            if (contact.user != null) {
                // Local user and group are replaced only when the server sent them; null values
                // never clear local data.
                localContact.user = contact.user;
                UserInfoCacheManager.getInstance().cache(contact.user, 1);
            }
            if (contact.group != null) {
                localContact.group = contact.group;
            }
            // 拉出来的联系人最后一条消息比本地的新, 或者本地的最后一条消息不存在时更新
            boolean updateContactMsg = (msg != null && (msg.getMid() > localContact.msg_id || null == ChatMessage
                    .get(localContact.msg_id)));
            // The pointer moves to a newer mid, or to any mid when the old message is missing. For
            // example, local 100 with incoming 120 moves to 120. Incoming 90 with message 100
            // absent also moves, to 90.
            if (updateContactMsg) {
                LogUtils.d(TAG, "updateContact Msg");
                localContact.msg_id = msg.getMid();
                localContact.updated_at = msg.time;
            }
            // A zero touch_time from the server leaves the local value as it is.
            if (contact.touch_time != 0) {
                localContact.touch_time = contact.touch_time;
            }
            localContact.saveToDb();
            // The update event carries the incoming server object, not the saved local row.
            if (notifying) {
                postSingleContactEvent(
                        ChatServiceEvent.ChatServiceEventType.UPDATE_SINGLE_CONTACT, contact);
            }
        }
    }

    /**
     * 更新目录的最新消息到DB; 并且发出一条消息
     *
     * @param catalog_id
     * @param isCreateCatalog true if create catalog when cannot find the catalog;
     */
    void updateCatalogMessageAndSendEvent(String catalog_id, ChatMessage cm, boolean sendEvent, boolean isCreateCatalog) {
        // Checks run in order. A message needs a mid or seq and a non-empty catalog id. Unread
        // notices post UPDATE_NOTICE_UNREAD even when inactive. Inactive messages stop before any
        // catalog change. History sync passes false for both flags and stores messages as read, so
        // it neither creates catalogs, posts contact events nor posts the notice event.
        LogUtils.i(TAG, "updateCatalogMsg : " + catalog_id + " newMessage: " + cm.getMid());
        if (cm.getMid() == 0 && cm.seq == null) {
            return;
        }
        if (StringUtils.isEmpty(catalog_id))
            return;
        if (cm.is_notice && cm.isUnread()) {
            LogUtils.d(TAG, "msg is notice and unread");
            EventBus.getDefault().post(new ChatServiceEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_NOTICE_UNREAD));
        }
        if (!cm.isActive()) {
            return;
        }
        // find catalog in DB
        ChatCatalog c = ChatCatalog.get(catalog_id);
        // Set from updateMessageInfo. When true, a catalogs-update event follows for this id.
        boolean addBadge;
        if (c == null) {
            LogUtils.i(TAG, "没有找到联系人: " + catalog_id + " newMessage: " + cm.getMid());
            if (!isCreateCatalog) {
                LogUtils.i(TAG, "isCreateCatalog false");
                return;
            } else {
                // The new catalog starts with touch_time 0 and the cached user for the friend id
                // derived from the catalog id. It is saved before fixUser runs.
                c = new ChatCatalog();
                c.id = catalog_id;
                c.touch_time = 0;
                c.user = UserInfoCacheManager.getInstance().getCache(ChatCatalog.catalogIdToFriendId(catalog_id));
                addBadge = c.updateMessageInfo(cm);
                c.saveToDb();
                ChatCatalog.fixUser(c);
                if (sendEvent) {
                    postSingleContactEvent(ChatServiceEvent.ChatServiceEventType.CREATE_SINGLE_CONTACT, c);
                }
            }
        } else {
            LogUtils.i(TAG, "will update latest message: " + catalog_id + " newMessage: " + cm.getMid());
            addBadge = c.updateMessageInfo(cm);
            c.saveToDb();
            if (sendEvent) {
                postSingleContactEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_SINGLE_CONTACT, c);
            }
        }
        if (addBadge) {
            ChatServiceEvent.postUpdateCatalogsEvent(catalog_id);
        }
    }

    void preDownload(ChatMessage message) {
        // Skips messages without media, messages that still have a local picture key, and room
        // messages.
        if (message.media == null || StringUtils.isNotEmpty(message.localPicKey) || message.isChatroom()) {
            return;
        }
        String UILKey = message.getUILKey();
        // Only keys for which ImageUtils.isSameResourceURL is true are fetched ahead; others are
        // just logged.
        if (StringUtils.isNotEmpty(UILKey) && ImageUtils.isSameResourceURL(UILKey)) {
            UILUtils.ImageDownloadManager.getInstance().tryDownload(UILKey);
        } else {
            LogUtils.i(TAG, "Do not predownload " + UILKey);
        }
    }

    // 定时心跳
    private static class HeartBeatRunnable implements Runnable {

        /**
         * The handler queue holds this runnable between ticks. The weak reference lets the service
         * be collected, and a cleared reference ends the chain.
         */
        private WeakReference<ChatService> mService;

        public HeartBeatRunnable(ChatService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void run() {
            LogUtils.i(TAG, "检查socket连接或者发送心跳");
            if (mService.get() == null || mService.get().mClient == null) {
                return;
            }
            if (mService.get().mClient.mStatus == ChatSocketClient.ChatSocketStatus.CONNECTED) {
                mService.get().mClient.sendHeartBeat();
            } else if (mService.get().mClient.mStatus == ChatSocketClient.ChatSocketStatus.NOT_CONNECTED && LocalUserInfoUtils.isLogin()) {
                LogUtils.i(TAG, "心跳到了，尝试重连socket");
                mService.get().connectSocket();
            }
            // Removing before reposting keeps a single pending heartbeat, even when another path
            // has already scheduled one.
            mService.get().mHandler.removeCallbacks(this);
            mService.get().mHandler.postDelayed(this, HEART_BEAT_INTERVAL);
        }
    }
}
