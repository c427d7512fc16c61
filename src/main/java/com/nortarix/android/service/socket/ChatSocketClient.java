/*
 * Keeps one long-lived chat socket and turns its traffic into EventBus events. connect() starts a
 * worker thread that opens a NIOService socket to mHost:mPort, frames packets with a "\r"
 * delimiter, and loops on selectBlocking until the service or socket closes. When the socket
 * opens, the observer sends a login message. A "login" reply sets mStatus to CONNECTED, re-enters
 * every tracked channel and posts CONNECTED. Incoming packets are decoded and handed to mHandler,
 * which parses them and posts typed ChatSocketEvents. mStatus moves NOT_CONNECTED → CONNECTING →
 * CONNECTED and returns to NOT_CONNECTED through onConnectBroken, and outgoing JSON commands are
 * written only while CONNECTED.
 */
package com.nortarix.android.service.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSocketClient {

    /**
     * Used as the read timeout (setSoTimeout) of the underlying socket, in milliseconds: 5000.
     */
    private static final int TIME_OUT = 1000 * 5;// 超时时间
    private static final String TAG = ChatSocketClient.class.getSimpleName();

    /**
     * Must be set before connect(). mHost may be a dotted IPv4 string or a host name that is
     * resolved on the worker thread.
     */
    public String mHost;
    public int mPort;

    private Context mContext;
    private NIOService mService;
    private NIOSocket mSocket;
    /**
     * Counts, per channel id, the enter calls not yet matched by a leave call; the keys are also
     * the channels re-entered after each login.
     */
    private HashMap<Long, Integer> mChannelStatusMap = new HashMap<Long, Integer>();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructed
     * the client; received messages and disconnect state changes run there.
     */
    private Handler mHandler = new Handler();

    public ChatSocketClient(Context context) {
        mContext = context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        tearDown();
    }

    /**
     * Closes the socket before the service; closing the service makes the worker loop's isOpen
     * check fail.
     */
    public void tearDown() {
        if (mSocket != null) {
            mSocket.close();
        }

        if (mService != null) {
            mService.close();
        }
    }

    public ChatSocketStatus getStatus() {
        return mStatus;
    }

    /**
     * Starts only when NOT_CONNECTED and the user is logged in. The status is set to CONNECTING
     * before the thread starts, so repeated calls during an attempt do nothing; it stays
     * CONNECTING until a login reply or a failure.
     */
    public void connect() {
        LogUtils.i(TAG, "Try connect...");

        if (mStatus == ChatSocketStatus.NOT_CONNECTED
                && LocalUserInfoUtils.isLogin()) {
            mStatus = ChatSocketStatus.CONNECTING;

            Thread thread = new Thread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    try {
                        LogUtils.i(TAG, "Begin Connect");
                        // Reuses a service that is still open and replaces one closed by
                        // disconnect() or tearDown().
                        if (mService == null || !mService.isOpen()) {
                            mService = new NIOService();
                        }
                        // A dotted IPv4 string is passed as is; any other name goes through
                        // InetAddress.getByName, whose lookup failure is an IOException and ends
                        // in onConnectBroken.
                        boolean isIp = isIPCorrect(mHost);
                        if (isIp) {
                            mSocket = mService.openSocket(mHost, mPort);
                            LogUtils.i(TAG, "open Socket for " + mHost + ":" + mPort);
                        } else {
                            mSocket = mService.openSocket(
                                    InetAddress.getByName(mHost), mPort);
                        }
                        mSocket.socket().setSoTimeout(TIME_OUT);

                        // The reader and the writer share the same one-byte delimiter, so outgoing
                        // framing matches what the reader splits on.
                        final String delimi = "\r";// 每条消息分隔尾
                        final byte[] delimiter = delimi.getBytes(Charset
                                .forName("UTF-8"));
                        mSocket.setPacketReader(new LongDelimiterPacketReader(
                                delimiter));
                        mSocket.setPacketWriter(new LongDelimiterPacketWriter(
                                delimiter));

                        SocketObserver observer = new ChatSocketObserver(
                                ChatSocketClient.this);
                        mSocket.listen(observer);

                        // The observer's callbacks (connectionOpened, packetReceived,
                        // connectionBroken) are dispatched from inside selectBlocking on this
                        // worker thread.
                        while (mService.isOpen() && mSocket.isOpen()) {
                            mService.selectBlocking();
                        }
                    } catch (IOException e) {
                        LogUtils.e(TAG, "Socket Exception", e);
                        onConnectBroken();
                    } catch (ClosedSelectorException e) {
                        LogUtils.e(TAG, "NIOService Is Closed", e);
                        onConnectBroken();
                    }
                }
            });

            thread.start();
        }
    }

    public void disconnect() {
        if (mService != null) {
            mService.close();
        }
    }

    /**
     * A notice is sent only for a positive target id and only on Wi-Fi, because sendCmd is called
     * with isWiFi true. In every other case it returns false.
     */
    public boolean sendNotice(long tuid, String type) {
        if (tuid > 0)
            return sendCmd("notice", type, tuid, true);
        return false;
    }

    /**
     * Only the first enter for a channel sends the command; later calls just raise the count.
     * Example: two enters for 7 give {7:2} and send one EnterChannel. An id of 0 is ignored.
     */
    public void sendEnterChannel(long cid) {
        if (cid == 0)
            return;

        if (mChannelStatusMap.containsKey(cid)) {
            int count = mChannelStatusMap.get(cid);
            mChannelStatusMap.put(cid, count + 1);
        } else {
            mChannelStatusMap.put(cid, 1);

            sendChannelMessage(cid, 1, true, "EnterChannel");
        }
    }

    /**
     * LeaveChannel is sent only when the count reaches zero. Example: from {7:2}, one leave gives
     * {7:1} and sends nothing; a second leave removes 7 and sends the command. Ids that are not
     * tracked are ignored.
     */
    public void sendLeaveChannel(long cid) {
        if (cid == 0)
            return;

        if (mChannelStatusMap.containsKey(cid)) {
            int count = mChannelStatusMap.get(cid);
            count--;
            if (count == 0) {
                mChannelStatusMap.remove(cid);

                sendChannelMessage(cid, 0, true, "LeaveChannel");
            } else {
                mChannelStatusMap.put(cid, count);
            }
        }
    }

    /**
     * Called after the login reply. autoConnect is false, so a failed send here cannot start
     * another connect; the counts are left unchanged.
     */
    private void resendEnterChannels() {
        for (Long cid : mChannelStatusMap.keySet()) {
            sendChannelMessage(cid, 1, false, "EnterChannel");
        }
    }

    /** Sends the "channel" command: field 1 enters the channel, 0 leaves it. */
    private void sendChannelMessage(long cid, int field, boolean autoConnect, String tag) {
        try {
            long currentUserId = LocalUserInfoUtils.getSharedInstance()
                    .getUserId();
            JSONObject data = new JSONObject();
            data.put("field", field);
            data.put("fuid", currentUserId);
            data.put("chid", cid);

            JSONObject root = new JSONObject();
            root.put("cmd", "channel");
            root.put("body", data);

            // The tag goes to socket write and comes back in packetSent, which does nothing with
            // it.
            sendMessage(NBSJSONObjectInstrumentation.toString(root), autoConnect, tag);
        } catch (JSONException e) {
            LogUtils.d(TAG, "Send Channel Message JSON Error " + e);
        }
    }

    /**
     * Called from connectionOpened while the status is still CONNECTING. It writes to mSocket
     * directly because sendMessage writes only when CONNECTED. The payload is
     * SocketLoginMsg.toString().
     */
    private boolean sendLogin() {
        Assert.assertTrue(mStatus == ChatSocketStatus.CONNECTING);

        SocketLoginMsg loginMessage = new SocketLoginMsg();
        String loginString = loginMessage.toString();

        LogUtils.i(TAG, String.format("Send Login: %s", loginString));
        byte[] bytes = loginString.getBytes(Charset.forName("UTF-8"));
        return mSocket.write(bytes);
    }

    /**
     * Builds {"cmd": cmd, "body": {"type", "fuid", and "tuid" when given}}. With isWiFi true, the
     * command is dropped unless Wi-Fi is connected.
     */
    private boolean sendCmd(String cmd, String type, Long tuid, boolean isWiFi) {
        if (isWiFi && !isWifi()) // 部分命令仅在wifi下发送
            return false;

        try {
            long currentUserId = LocalUserInfoUtils.getSharedInstance()
                    .getUserId();
            JSONObject data = new JSONObject();
            data.put("type", type);
            data.put("fuid", currentUserId);

            if (tuid != null) {
                data.put("tuid", tuid.longValue());
            }

            JSONObject root = new JSONObject();
            root.put("cmd", cmd);
            root.put("body", data);
            return sendMessage(NBSJSONObjectInstrumentation.toString(root));
        } catch (JSONException e) {
            // should not reach here
        }
        return false;
    }

    /**
     * Sent on any network as cmd "status", type "het", with no tuid. When not connected, it
     * triggers connect() and returns false.
     */
    public boolean sendHeartBeat() {
        LogUtils.d(TAG, "sendHeartBeat");
        return sendCmd("status", "het", null, false);
    }

    private boolean sendMessage(String message) {
        return sendMessage(message, true);
    }

    private boolean sendMessage(String message, boolean autoConnect) {
        return sendMessage(message, autoConnect, null);
    }

    /**
     * Writes only when CONNECTED and the socket is open. When NOT_CONNECTED with autoConnect, it
     * starts connect() and returns false without keeping the message. While CONNECTING it returns
     * false and does nothing.
     */
    private boolean sendMessage(String message, boolean autoConnect, Object tag) {
        boolean result = false;
        if (mStatus == ChatSocketStatus.CONNECTED && mSocket.isOpen()) {
            LogUtils.i(TAG, String.format("Send Message: %s", message));
            result = mSocket
                    .write(message.getBytes(Charset.forName("UTF-8")), tag);
        } else if (mStatus == ChatSocketStatus.NOT_CONNECTED && autoConnect) {
            connect();
        }
        return result;
    }

    /**
     * Runs on mHandler's thread. Replies with a null err are dispatched by cmd; a "forcelogout"
     * command is acted on only when err is non-null, since a null err goes to the first branch.
     */
    private void handleMesssge(final String message) {
        LogUtils.d(TAG, String.format("Receive Message: %s", message));
        Assert.assertNotNull(message);

        // parse packet
        try {
            Gson tempGson = GsonHelper.getGson();
            String value = StringUtils.trimAll(message, '\n');
            // For a non-null Gson, the instrumentation wrapper does the parsing. Malformed JSON
            // throws JsonSyntaxException, which is caught and logged below.
            SocketReturnMsg returnMessage = (tempGson instanceof Gson ? NBSGsonInstrumentation.fromJson(tempGson, value, SocketReturnMsg.class) : tempGson.fromJson(value, SocketReturnMsg.class));
            if (returnMessage != null && returnMessage.getErr() == null) {
                String cmd = returnMessage.getCmd();
                LogUtils.d(TAG, String.format("Receive Message cmd: %s", cmd));

                int index = -1;
                // A null cmd becomes "" and any unknown command leaves index at -1, so both reach
                // the default case.
                switch (cmd == null ? "" : cmd) {
                    case "login":
                        index = 0;
                        break;
                    case "notice":
                        index = 1;
                        break;
                    case "smsg":
                        index = 2;
                        break;
                    case "notify":
                        index = 3;
                        break;
                    case "broadcast":
                        index = 4;
                        break;
                }
                switch (index) {
                    case 0:
                        // The status must be CONNECTED before channels are re-entered, because
                        // sendMessage writes only in that state.
                        mStatus = ChatSocketStatus.CONNECTED;
                        resendEnterChannels();
                        EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.CONNECTED));
                        break;
                    case 1:
                        EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.NOTICE, returnMessage));
                        break;
                    case 2:
                        EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.MESSAGE, returnMessage));
                        break;
                    case 3:
                        EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.NOTIFY, returnMessage));
                        break;
                    case 4:
                        LogUtils.i(TAG,"hanleMessage " + cmd);
                        EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.BROADCAST, returnMessage));
                        break;
                    default:
                        break;
                }
            } else if (returnMessage != null && returnMessage.getCmd() != null && returnMessage.getCmd().equalsIgnoreCase("forcelogout")) {
                EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.FORCELOGOUTSOCKET));
            } else {
                LogUtils.i(TAG, "socket消息有err或者body为空，不处理 " + message);
            }
        } catch (JsonSyntaxException e) {
            LogUtils.e(TAG, "Socket Data Parse Error msg :" + message + ",", e);
        }
    }

    private boolean isWifi() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi NetworkInfo counts as not on Wi-Fi.
        return mWifi != null && mWifi.isConnected();
    }

    private boolean isIPCorrect(String ip) {
        if (!StringUtils.isNotEmpty(ip))
            return false;

        String regex = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\." + "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
                + "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\." + "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * May run on the worker thread or from the observer. The socket is closed at once, but the
     * status reset and the DISCONNECTED event go through mHandler, in order with message handling.
     * NOT_CONNECTED lets the next connect() proceed.
     */
    private void onConnectBroken() {
        if (mSocket != null) {
            mSocket.close();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStatus = ChatSocketStatus.NOT_CONNECTED;
                EventBus.getDefault().post(new ChatSocketEvent(ChatSocketEvent.ChatSocketEventType.DISCONNECTED));
            }
        });
    }

    public ChatSocketStatus mStatus = ChatSocketStatus.NOT_CONNECTED;

    public enum ChatSocketStatus {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
    }

    /**
     * Holds the client through a WeakReference, so the socket's observer does not keep the client
     * strongly reachable.
     */
    private static class ChatSocketObserver implements SocketObserver {
        private WeakReference<ChatSocketClient> mWeakClient;

        public ChatSocketObserver(ChatSocketClient client) {
            mWeakClient = new WeakReference<>(client);
        }

        @Override
        public void connectionOpened(NIOSocket nioSocket) {
            // Login is sent as soon as the connection opens.
            mWeakClient.get().sendLogin();
        }

        @Override
        public void connectionBroken(NIOSocket nioSocket, Exception e) {
            LogUtils.d(TAG, String.format("Socket Broken:%s", e != null ? e.getMessage() : ""));
            mWeakClient.get().onConnectBroken();
        }

        @Override
        public void packetReceived(NIOSocket nioSocket, byte[] bytes) {
            try {
                // The bytes come without their delimiter and are decoded as UTF-8; handling is
                // posted to mHandler so handleMesssge runs on that thread.
                final String reply = new String(bytes, "UTF-8");
                mWeakClient.get().mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWeakClient.get().handleMesssge(reply);
                    }
                });

            } catch (IOException e) {
                LogUtils.e(TAG, "Parse Socket Data Error:" + e.getMessage());
            }
        }

        @Override
        public void packetSent(NIOSocket nioSocket, Object tag) {

        }
    }
}
