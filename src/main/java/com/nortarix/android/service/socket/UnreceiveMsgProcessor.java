/*
 * Fetches chat messages missed while offline and stores them locally. A run goes from start,
 * through MSG_LOAD_MSG_IDS and a request for unread message ids, to a request for the details of
 * ids not stored yet. MSG_SAVE_MSGS then saves the messages and catalogs in one transaction, posts
 * EventBus updates and acknowledges the mids to the server. Every failure or empty step calls
 * endProcess, and end clears mUnreceivedIds and mMessages so the next run starts empty. Saving is
 * routed back through sendMessage, so database work happens in processMessage rather than in the
 * HTTP callback.
 */
package com.nortarix.android.service.socket;

import android.os.Message;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatMsgIdsDto;
import com.nortarix.android.bean.ChatMsgListDto;
import com.nortarix.android.bean.MsgExistDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 处理离线期间没有收到的消息：取服务器上未接收消息的 id，拉取本地没有的消息详情，
 * 存库并更新对话，最后告诉服务器这些消息已收到
 */
public class UnreceiveMsgProcessor extends AbstractThreadProcessor {
    private static final String TAG = UnreceiveMsgProcessor.class.getSimpleName();

    // 消息
    private static final int MSG_LOAD_MSG_IDS = 1;
    private static final int MSG_SAVE_MSGS = 2;

    /**
     * 需要拉取详情的消息，按 mid 索引，带着 catalogId、is_active、is_notice
     */
    private Map<Long, ChatMsgIdsDto.ChatMsgSimpleDto> mUnreceivedIds = new HashMap<>();
    /**
     * Set by the details request and read by saveMessages; end resets it to null.
     */
    private List<ChatMessage> mMessages;

    public UnreceiveMsgProcessor() {
        super("unreceiveMsg");
    }

    /**
     * 告诉服务器这些消息已经收到（按 mid，没有 mid 的忽略）
     */
    public static void markMsgReceived(List<ChatMessage> messages, HttpAPI.Listener<MsgExistDto> listener) {
        // Messages with a mid of 0 or less are skipped. For example, mids 12, 0 and 15 give
        // "12,15". If no mid is left, no request is sent.
        StringBuilder mids = new StringBuilder();
        if (messages != null) {
            for (ChatMessage message : messages) {
                if (message != null && message.getMid() > 0) {
                    if (mids.length() > 0) {
                        mids.append(',');
                    }
                    mids.append(message.getMid());
                }
            }
        }
        if (mids.length() == 0) {
            return;
        }
        // A null listener is replaced with a default one, so the request always has a callback.
        SameApplication.getInstance().mHttp.postDTOTransparent(":chat:/immsg/exist",
                HttpAPI.map("mids", mids.toString()), MsgExistDto.class,
                listener != null ? listener : new HttpAPI.Listener<MsgExistDto>());
    }

    @Override
    protected void start() {
        LogUtils.d(TAG, "start");
        if (mListener != null) {
            mListener.onStart();
        }
        sendMessage(MSG_LOAD_MSG_IDS);
    }

    @Override
    protected void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_MSG_IDS:
                // Each step is a message, so the steps always run one at a time in processMessage.
                loadMsgIds();
                break;
            case MSG_SAVE_MSGS:
                saveMessages();
                break;
            default:
                break;
        }
    }

    private void loadMsgIds() {
        SameApplication.getInstance().mHttp.getDTO(":chatroom:/imcatalog/unread_catalog_mids", ChatMsgIdsDto.class,
                new HttpAPI.Listener<ChatMsgIdsDto>() {
                    @Override
                    public void onSuccess(ChatMsgIdsDto result, String message) {
                        // A null response counts as failure. A null id list, though, is treated as
                        // empty and ends the run successfully.
                        if (result == null) {
                            endProcess(false);
                            return;
                        }
                        if (result.catalogs_to_mids != null) {
                            for (ChatMsgIdsDto.ChatMsgSimpleDto item : result.catalogs_to_mids) {
                                // 不用显示的、本地已经有的都不再拉取
                                if (item != null && !item.isUseless() && !ChatMessage.exists(item.mid)) {
                                    // Keyed by mid, so a mid listed twice is fetched once, and the
                                    // later entry's flags win.
                                    mUnreceivedIds.put(item.mid, item);
                                }
                            }
                        }
                        LogUtils.d(TAG, "unreceived msgs:" + mUnreceivedIds.size());
                        if (mUnreceivedIds.isEmpty()) {
                            endProcess(true);
                        } else {
                            loadMessages();
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        endProcess(false);
                    }
                });
    }

    private void loadMessages() {
        // All pending mids go in one request. HashMap order is not fixed, so {101, 102} may be
        // sent as "101,102" or "102,101".
        String mids = TextUtils.join(",", mUnreceivedIds.keySet());
        SameApplication.getInstance().mHttp.getDTO(String.format(":chatroom:/immsg/msg_details?mids=%s", mids),
                ChatMsgListDto.class, new HttpAPI.Listener<ChatMsgListDto>() {
                    @Override
                    public void onSuccess(ChatMsgListDto result, String message) {
                        if (result == null || result.results == null) {
                            endProcess(false);
                            return;
                        }
                        mMessages = result.results;
                        // Saving is not done here. It is queued, so that it runs in processMessage
                        // like the other steps.
                        sendMessage(MSG_SAVE_MSGS);
                    }

                    @Override
                    public void onFail(int status, String message) {
                        endProcess(false);
                    }
                });
    }

    /**
     * 在处理线程里存库：消息存为未读，和聊天服务收到消息时一样合并；活跃的消息更新所在的对话
     */
    private void saveMessages() {
        List<ChatServiceEvent> messageEvents = new ArrayList<>();
        Set<String> badgeChanged = new HashSet<>();
        boolean hasUnreadNotice = false;
        long myId = LocalUserInfoUtils.getSharedInstance().getUserId();
        // All message and catalog writes commit together. If one throws, the finally block ends
        // the transaction without success, so the writes are rolled back and no events are posted.
        ActiveAndroid.beginTransaction();
        try {
            for (ChatMessage message : mMessages) {
                // is_active and is_notice are taken from the id-list entry for the same mid,
                // overriding the values in the details response.
                ChatMsgIdsDto.ChatMsgSimpleDto idInfo = mUnreceivedIds.get(message.getMid());
                if (idInfo != null) {
                    message.is_active = idInfo.is_active;
                    message.is_notice = idInfo.is_notice;
                }
                message.setIsUnread(ChatMessage.VALUE_TRUE);
                // 广播消息记在自己名下
                if (message.isBroadcast()) {
                    message.tuid = myId;
                }
                ChatMessage existing = ChatMessage.get(message);
                ChatServiceEvent messageEvent;
                if (existing == null) {
                    if (message.time == 0) {
                        // A missing time becomes the current time in seconds.
                        message.time = System.currentTimeMillis() / 1000;
                    }
                    // The catalog id must be set before saving, because getCatalogId is read right
                    // after.
                    message.initCatalogId();
                    message.save();
                    messageEvent = new ChatServiceEvent(ChatServiceEvent.ChatServiceEventType.CREATE_MESSAGE);
                } else {
                    // The merged message returned here, not the fetched one, becomes the event
                    // payload and is used for the catalog update.
                    message = existing.mergeMessageAndSave(message);
                    messageEvent = new ChatServiceEvent(ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE);
                }
                messageEvent.mMessage = message;
                messageEvents.add(messageEvent);
                String catalogId = message.getCatalogId();
                if (message.is_notice) {
                    // Checked before the skip below, so a notice with no catalog, or an inactive
                    // one, still triggers the unread-notice event.
                    hasUnreadNotice = true;
                }
                if (TextUtils.isEmpty(catalogId) || !message.isActive()) {
                    continue;
                }
                ChatCatalog catalog = ChatCatalog.get(catalogId);
                boolean created = catalog == null;
                if (created) {
                    catalog = new ChatCatalog();
                    catalog.id = catalogId;
                    // A new catalog starts with touch_time 0, and its user comes from the cache
                    // keyed by the friend id derived from the catalog id.
                    catalog.touch_time = 0;
                    catalog.user = UserInfoCacheManager.getInstance().getCache(ChatCatalog.catalogIdToFriendId(catalogId));
                }
                if (catalog.updateMessageInfo(message) || created) {
                    // A set, so a catalog hit by many messages gets only one update event.
                    badgeChanged.add(catalogId);
                }
                catalog.saveToDb();
                if (created) {
                    // Runs only after the first save of a new catalog.
                    ChatCatalog.fixUser(catalog);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // 和实时收到消息一样，打开着的聊天页会加上这些消息
        for (ChatServiceEvent event : messageEvents) {
            // Posted only after the transaction has committed, so subscribers read committed rows.
            EventBus.getDefault().post(event);
        }
        for (String catalogId : badgeChanged) {
            ChatServiceEvent.postUpdateCatalogsEvent(catalogId);
        }
        if (hasUnreadNotice) {
            ChatServiceEvent.postUpdateNoticeUnreadEvent();
        }
        // Must run before endProcess, because end sets mMessages to null. Every fetched message is
        // acknowledged, merged ones included.
        markMsgReceived(mMessages, null);
        endProcess(true);
    }

    /**
     * 清掉这一次的数据，再把结果交给监听者
     */
    @Override
    protected void end(boolean isSuccess) {
        LogUtils.d(TAG, "end :" + isSuccess);
        // Cleared before the listener is told, so a new run started from onEnd begins with empty
        // state.
        mUnreceivedIds.clear();
        mMessages = null;
        if (mListener != null) {
            mListener.onEnd(isSuccess);
        }
    }
}
