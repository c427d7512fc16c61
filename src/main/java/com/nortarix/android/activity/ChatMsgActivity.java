/*
 * Runs one conversation screen, with a single user or a group chosen by the launch intent.
 * onCreate first shows messages already stored for the catalog, then asks ChatServiceController
 * for history. The MessageListEvent that follows reloads the stored list and decides whether older
 * pages remain. Every outgoing kind of message is built by createChatMessage, then saved, shown
 * and handed to the controller by seq in sendChatMessage. Status changes and incoming messages
 * come back as ChatServiceEvent, filtered by mCatalogId. The bottom area switches between a text
 * or voice send bar, a sticker pager and, for single chats whose server returns options, a menu
 * bar.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.adapter.ChatMsgViewAdapter;
import com.nortarix.android.adapter.StickerPagerAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatBottomBarCustomDto;
import com.nortarix.android.bean.ChatMsgLinkDto;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.bean.ChatMsgSense;
import com.nortarix.android.bean.ChatMsgSticker;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.bean.StickerDto;
import com.nortarix.android.bean.StickerGroupDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.event.RemoteActionEvent;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.Urls;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.UserCollectStickersProtocolNew;
import com.nortarix.android.service.socket.ChatContactEvent;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.service.socket.ChatServiceEvent;
import com.nortarix.android.service.socket.ChatSocketEvent;
import com.nortarix.android.service.socket.MessageListEvent;
import com.nortarix.android.service.socket.MsgType;
import com.nortarix.android.service.socket.SocketBody;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.EZMediaRecorder;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ReportUtils;
import com.nortarix.android.widget.RemoteMenuActionFragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页：单聊或讨论组（isGroup）。本地消息先显示，再向服务器同步历史；文字、图片、语音、表情、红包都存成
 * ChatMessage 后交给 ChatService 上传和发送，发送结果和新消息通过 ChatServiceEvent 回来
 */
public class ChatMsgActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ChatMsgActivity";

    private static final String EXTRA_UID = "uid";
    private static final String EXTRA_IS_GROUP = "is_group";
    private static final String EXTRA_NAME = "name";

    /**
     * Request codes that onActivityResult uses to tell the red packet result from the member
     * picker result.
     */
    private static final int REQUEST_CODE_HONGBAO = 1001;
    private static final int REQUEST_CODE_SELECT_USER = 1002;

    /** 服务器一页历史消息的条数，满一页说明可能还有更早的 */
    private static final int HISTORY_PAGE_SIZE = 50;
    /** 语音最长 10 秒 */
    private static final int MAX_RECORD_MILLISECOND = 10 * 1000;
    /**
     * Action id passed to the sticker protocol's connectionHttp, which hands it back to the
     * listener callbacks.
     */
    private static final int ACTION_USER_STICKERS = 36;

    /**
     * TYPE_CUSTOM_BAR takes effect only after a menu has been loaded; otherwise updateBottom falls
     * back to the send bar.
     */
    public enum BottomBarType {
        TYPE_SEND_BAR, TYPE_CUSTOM_BAR
    }

    /**
     * Target id of the conversation. Together with mIsGroup it yields mCatalogId, the key every
     * incoming event is matched against.
     */
    private long mUid;
    private boolean mIsGroup;
    private String mName;
    private String mCatalogId;
    /** 从动态的"聊聊"进来时，第一条文字消息带上这条动态 */
    private String mSenseId;

    private ListView mListView;
    private ChatMsgViewAdapter mAdapter;
    /**
     * True from the moment a history sync is requested until its MessageListEvent arrives, so
     * repeated scroll callbacks cannot start overlapping syncs.
     */
    private boolean mLoadingHistory = false;
    /**
     * Marks the pending sync as an older page, so the reply keeps the reading position instead of
     * jumping to the bottom.
     */
    private boolean mLoadingEarlier = false;

    private View mTopContainer;
    private TextView mSensePreviewTv;
    private View mSendBar;
    private EditText mInputEt;
    private TextView mVoiceSwitchTv;
    private TextView mRecordTv;
    private TextView mMenuSwitchTv;
    private View mCustomBar;
    private LinearLayout mCustomOptionsLl;
    private ChatBottomBarCustomDto mCustomBarDto;

    private View mStickerPanel;
    private ViewPager mStickerVp;
    private LinearLayout mStickerDotsLl;
    private TextView mStickerEmptyTv;
    private StickerPagerAdapter mStickerAdapter;
    private List<StickerDto> mStickers = new ArrayList<StickerDto>();
    private UserCollectStickersProtocolNew mStickerProtocol;

    private EZMediaRecorder mRecorder;
    private File mRecordFile;
    /**
     * Last typing state sent to the peer, so a notice goes out only when the state changes.
     */
    private boolean mNoticeTyping = false;

    public static void start(Context context, long uid, boolean isGroup, String name, String avatar) {
        context.startActivity(getStartIntent(context, uid, isGroup, name, avatar));
    }

    public static void start(Context context, int flags, long uid, boolean isGroup, String name, String avatar) {
        Intent intent = getStartIntent(context, uid, isGroup, name, avatar);
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Only uid, group flag and name are put in here. sense_id and sense_title are read from the
     * same intent but are not set by this method.
     */
    public static Intent getStartIntent(Context context, long uid, boolean isGroup, String name, String avatar) {
        Intent intent = new Intent(context, ChatMsgActivity.class);
        intent.putExtra(EXTRA_UID, uid);
        intent.putExtra(EXTRA_IS_GROUP, isGroup);
        intent.putExtra(EXTRA_NAME, name);
        return intent;
    }

    @Override
    protected void onParseIntent() {
        Intent intent = getIntent();
        mUid = intent.getLongExtra(EXTRA_UID, 0);
        mIsGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
        mName = intent.getStringExtra(EXTRA_NAME);
        mSenseId = intent.getStringExtra("sense_id");
        mCatalogId = ChatCatalog.getCatalogId(mUid, mIsGroup);
    }

    @Override
    protected String getBaseTitle() {
        // A null name shows an empty title until loadName fills it in.
        return mName == null ? "" : mName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every view there is found with
        // findViewById.
        setContentView(R.layout.activity_chat_msg);
        initViews();

        mAdapter = new ChatMsgViewAdapter(this, mHttp, mIsGroup);
        mListView.setAdapter(mAdapter);
        // adapter 接收上传进度，但它自己不注册
        EventBus.getDefault().register(mAdapter);
        // Registered before the history sync below is requested, so its MessageListEvent cannot
        // arrive unheard.
        EventBus.getDefault().register(this);

        initTopFragment();
        initStickerPanel();
        // Stored messages are shown at once. Server history replaces them when the sync event
        // comes back.
        loadLocalMessages();
        scrollToBottom();

        // For a group, the name comes from the stored catalog. For a single chat, it comes from
        // the user cache, loaded asynchronously.
        if (TextUtils.isEmpty(mName)) {
            loadName();
        }
        if (!mIsGroup) {
            loadCustomBar();
        }
        // A null anchor asks for the newest page. The flag is set first so scrolling to the top in
        // the meantime cannot request an older page.
        mLoadingHistory = true;
        ChatServiceController.syncMessageHistory(mUid, mIsGroup, null);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.chat_msg_lv);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The null check is needed because this listener is installed in initViews, before
                // onCreate creates the adapter. visibleItemCount > 0 skips an empty list. The call
                // repeats on every scroll frame at the top; loadEarlierMessages' guard drops the
                // extra calls.
                if (firstVisibleItem == 0 && visibleItemCount > 0 && mAdapter != null) {
                    loadEarlierMessages();
                }
            }
        });

        mSensePreviewTv = (TextView) findViewById(R.id.chat_sense_preview_tv);
        // The preview is shown only when a sense_id was passed; a missing title is shown as an
        // empty string.
        if (!TextUtils.isEmpty(mSenseId)) {
            String senseTitle = getIntent().getStringExtra("sense_title");
            mSensePreviewTv.setText(getString(R.string.chat_sense_preview, senseTitle == null ? "" : senseTitle));
            mSensePreviewTv.setVisibility(View.VISIBLE);
        }
        mSensePreviewTv.setOnClickListener(this);

        mSendBar = findViewById(R.id.chat_send_bar_ll);
        mInputEt = (EditText) findViewById(R.id.chat_input_et);
        // 先放回草稿再监听输入，放草稿不算正在输入
        ChatCatalog catalog = ChatCatalog.get(mCatalogId);
        if (catalog != null && !TextUtils.isEmpty(catalog.draft)) {
            mInputEt.setText(catalog.draft);
        }
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 讨论组里输入 @ 时选一个成员
                if (mIsGroup && count == 1 && s.charAt(start) == '@') {
                    // count == 1 means exactly one character was inserted at start. Typing "@"
                    // opens the picker, but pasting "@abc" (count 4) does not.
                    startActivityForResult(new Intent(ChatMsgActivity.this, SelcetUserActivity.class),
                            REQUEST_CODE_SELECT_USER);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text counts as typing. Typing "hi" sends one start notice, and
                // clearing the field, including the clear in sendText, sends one stop notice.
                updateTypingNotice(s.length() > 0);
            }
        });
        mVoiceSwitchTv = (TextView) findViewById(R.id.chat_voice_switch_tv);
        mRecordTv = (TextView) findViewById(R.id.chat_record_tv);
        // DOWN must return true for the view to receive the later UP or CANCEL. UP sends the
        // recording; CANCEL, for example when a parent takes the gesture, throws it away.
        mRecordTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopRecord(true);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord(false);
                        return true;
                }
                return false;
            }
        });
        mMenuSwitchTv = (TextView) findViewById(R.id.chat_menu_switch_tv);
        mCustomBar = findViewById(R.id.chat_custom_bar_ll);
        mCustomOptionsLl = (LinearLayout) findViewById(R.id.chat_custom_options_ll);

        mVoiceSwitchTv.setOnClickListener(this);
        mMenuSwitchTv.setOnClickListener(this);
        findViewById(R.id.chat_keyboard_switch_tv).setOnClickListener(this);
        findViewById(R.id.chat_sticker_switch_tv).setOnClickListener(this);
        findViewById(R.id.chat_pic_tv).setOnClickListener(this);
        findViewById(R.id.chat_hongbao_tv).setOnClickListener(this);
        findViewById(R.id.chat_send_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send_tv:
                sendText();
                break;
            case R.id.chat_voice_switch_tv:
                // The mode is read from whether the record button is showing. Each click swaps the
                // record button and the text field and flips the button label.
                boolean toVoice = mRecordTv.getVisibility() != View.VISIBLE;
                mRecordTv.setVisibility(toVoice ? View.VISIBLE : View.GONE);
                mInputEt.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                mVoiceSwitchTv.setText(toVoice ? R.string.chat_keyboard : R.string.chat_voice);
                break;
            case R.id.chat_sticker_switch_tv:
                mStickerPanel.setVisibility(mStickerPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.chat_pic_tv:
                // Asks for the full image without a thumbnail or crop. The picked file comes back
                // in onRequestedCameraOrGalleryImage.
                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needThumbnail = false;
                options.needFullImage = true;
                options.noCrop = true;
                requestCameraOrGalleryImage(options);
                break;
            case R.id.chat_hongbao_tv:
                Intent intent = new Intent(this, PrepareHongbaoActivity.class);
                intent.putExtra("catalogToUID", mUid);
                intent.putExtra("catalogName", mName);
                intent.putExtra("isChatroom", mIsGroup);
                // The red packet screen gets the target, name and group flag; its result comes
                // back as REQUEST_CODE_HONGBAO.
                startActivityForResult(intent, REQUEST_CODE_HONGBAO);
                break;
            case R.id.chat_sense_preview_tv:
                // 点一下就不再带这条动态
                mSenseId = null;
                mSensePreviewTv.setVisibility(View.GONE);
                break;
            case R.id.chat_menu_switch_tv:
                updateBottom(BottomBarType.TYPE_CUSTOM_BAR, null);
                break;
            case R.id.chat_keyboard_switch_tv:
                updateBottom(BottomBarType.TYPE_SEND_BAR, null);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marked read both here and in onPause, so messages that arrived while the screen was
        // shown also count as read.
        ChatServiceController.markMessageRead(mUid, mIsGroup);
    }

    @Override
    protected void onPause() {
        // An unfinished recording is discarded, not sent. The peer is told typing has stopped, and
        // the draft is saved before the read mark.
        stopRecord(false);
        updateTypingNotice(false);
        saveDraft();
        ChatServiceController.markMessageRead(mUid, mIsGroup);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both subscribers are removed before the adapter stops audio and is released, so no event
        // reaches a released adapter.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(mAdapter);
        mAdapter.stopPlayAudio();
        mAdapter.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super has already passed the result to the Tencent SDK and the image picker flow, so
        // returning here only skips this screen's own handling.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_HONGBAO) {
            // The red packet's uuid is embedded in the link the message carries, and its text
            // comes from the result's "txt" extra.
            String uuid = data.getStringExtra("hongbao");
            ChatMessage chat = createChatMessage(MsgType.TYPE_MSG_HONGBAO);
            chat.media.txt = data.getStringExtra("txt");
            chat.media.link = new ChatMsgLinkDto("same2.0://open-hongbao?uuid=" + uuid, null, null);
            sendChatMessage(chat);
        } else if (requestCode == REQUEST_CODE_SELECT_USER) {
            String userName = data.getStringExtra("user_name");
            if (!TextUtils.isEmpty(userName)) {
                // Inserts the picked name and a space at the cursor, right after the '@' that
                // opened the picker.
                mInputEt.getText().insert(mInputEt.getSelectionStart(), userName + " ");
            }
        }
    }

    /**
     * 选好的图片：存缓存放到后台线程（SendChatPictureRunnable），然后由 ChatService 上传
     */
    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBm,
                                                Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {
        ChatMessage chat = createChatMessage(MsgType.TYPE_MSG_PIC);
        new Thread(new SendChatPictureRunnable(this, chat, fullImagePath, fullBm)).start();
    }

    /******************************** 消息 ********************************/

    private void loadLocalMessages() {
        long myUid = LocalUserInfoUtils.getSharedInstance().getUserId();
        // Replaces the adapter's whole list with every stored message for this pair of users or
        // this group.
        mAdapter.updateMessages(ChatMessage.getAll(mIsGroup, myUid, mUid));
    }

    private void scrollToBottom() {
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * 滑到顶且可能还有更早的消息时，从最早一条有 mid 的消息往前取一页（讨论组的历史不分页）
     */
    private void loadEarlierMessages() {
        if (mLoadingHistory || !mAdapter.isHasMoreData()) {
            return;
        }
        // Skips messages without a positive mid and anchors on the first one in adapter order. If
        // none has a mid, nothing is requested and both flags stay false.
        for (ChatMessage msg : mAdapter.getData()) {
            if (msg.getMid() > 0) {
                mLoadingHistory = true;
                mLoadingEarlier = true;
                ChatServiceController.syncMessageHistory(mUid, mIsGroup, String.valueOf(msg.getMid()));
                return;
            }
        }
    }

    private ChatMessage createChatMessage(int type) {
        // time is in seconds and seq in milliseconds: with currentTimeMillis 123456789, time is
        // 123456 and seq is "123456789". seq is the key sendChatMessage hands to the controller.
        ChatMessage chat = new ChatMessage();
        chat.media = new ChatMsgMediaNew();
        chat.type = type;
        chat.fuid = LocalUserInfoUtils.getSharedInstance().getUserId();
        chat.tuid = mUid;
        chat.chatroom = mIsGroup ? 1 : 0;
        chat.status = ChatMessage.MSG_SENDING;
        chat.op = 1;
        chat.time = System.currentTimeMillis() / 1000;
        chat.seq = System.currentTimeMillis() + "";
        return chat;
    }

    /**
     * 存库、显示，再让 ChatService 按 seq 取出来上传和发送
     */
    void sendChatMessage(ChatMessage chat) {
        // The catalog id must be set before saving, so the stored row, and every event about it,
        // match mCatalogId.
        chat.initCatalogId();
        chat.save();
        // Turns auto-scroll back on in case setListViewModeDisabled turned it off while a message
        // dialog was open.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        mAdapter.addMessage(chat);
        scrollToBottom();
        ChatServiceController.sendMessage(chat.seq, true);
    }

    private void sendText() {
        String text = mInputEt.getText().toString();
        // Whitespace-only input is ignored. Otherwise the text is sent as typed, leading and
        // trailing spaces included.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        ChatMessage chat = createChatMessage(MsgType.TYPE_MSG_TXT);
        chat.media.txt = text;
        // Only the first text message after opening carries the post; mSenseId is cleared right
        // after use.
        if (!TextUtils.isEmpty(mSenseId)) {
            ChatMsgSense sense = new ChatMsgSense();
            sense.setId(Long.valueOf(mSenseId));
            chat.media.sense = sense;
            mSenseId = null;
            mSensePreviewTv.setVisibility(View.GONE);
        }
        // Clearing the field triggers afterTextChanged, which sends the stop-typing notice.
        mInputEt.setText("");
        sendChatMessage(chat);
    }

    public void sendSticker(StickerDto item) {
        ChatMsgSticker sticker = new ChatMsgSticker();
        sticker.setId(Long.valueOf(item.getId()));
        sticker.setThumb(item.getThumb());
        sticker.setBubble_size(item.getBubble_size());
        // An empty group id is stored as group 0.
        sticker.setGroup(TextUtils.isEmpty(item.getGroup_id()) ? 0 : Integer.valueOf(item.getGroup_id()));
        ChatMessage chat = createChatMessage(MsgType.TYPE_MSG_STICKER);
        chat.media.sticker = sticker;
        sendChatMessage(chat);
    }

    public void onEventMainThread(ChatServiceEvent event) {
        ChatMessage msg = event.mMessage;
        // Events for other conversations are ignored.
        if (msg == null || !mCatalogId.equals(msg.getCatalogId())) {
            return;
        }
        if (event.mType == ChatServiceEvent.ChatServiceEventType.CREATE_MESSAGE) {
            // A message this screen already added in sendChatMessage is updated in place instead
            // of added a second time.
            if (!mAdapter.updateMessage(msg)) {
                mAdapter.addMessage(msg);
            }
        } else if (event.mType == ChatServiceEvent.ChatServiceEventType.UPDATE_MESSAGE) {
            mAdapter.updateMessage(msg);
        }
    }

    /**
     * 历史同步完成：从库里重新读出这段对话；讨论组失败时没有 catalogId
     */
    public void onEventMainThread(MessageListEvent event) {
        // A null catalogId is accepted because the group failure path sends none.
        if (event.catalogId != null && !event.catalogId.equals(mCatalogId)) {
            return;
        }
        mLoadingHistory = false;
        // A negative count skips the reload, but the loading flags below are still cleared.
        if (event.newMessageCount >= 0) {
            int oldCount = mAdapter.getCount();
            // More pages are assumed only for single chats when a full page came back: 50 new
            // messages gives true, 49 gives false.
            mAdapter.setHasMoreData(!mIsGroup && event.newMessageCount >= HISTORY_PAGE_SIZE);
            loadLocalMessages();
            if (mLoadingEarlier) {
                // Keeps the earlier top message in view: 20 rows before and 70 after select row
                // 50.
                mListView.setSelection(mAdapter.getCount() - oldCount);
            } else {
                scrollToBottom();
            }
        }
        mLoadingEarlier = false;
    }

    /**
     * 对方正在输入的提醒（只有单聊）
     */
    public void onEventMainThread(ChatSocketEvent event) {
        // Only NOTICE events for a single chat that carry a body get past this check.
        if (event.mType != ChatSocketEvent.ChatSocketEventType.NOTICE || mIsGroup
                || event.mMessage == null || event.mMessage.getBody() == null) {
            return;
        }
        SocketBody body = event.mMessage.getBody();
        if (body.getFuid() == mUid) {
            // A typing notice from the peer shows the typing text in the title; any other notice
            // from the peer restores mName.
            setTitleText(MsgType.MSG_NOTICE_WR.equals(body.getType()) ? getString(R.string.chat_typing) : mName);
        }
    }

    private void updateTypingNotice(boolean typing) {
        // Ignored in groups and when the state is unchanged, so the peer gets one notice per
        // change.
        if (!mIsGroup && typing != mNoticeTyping) {
            mNoticeTyping = typing;
            ChatServiceController.sendNotice(typing ? MsgType.MSG_NOTICE_WR : MsgType.MSG_NOTICE_CAC, mUid);
        }
    }

    private void saveDraft() {
        // Without a stored catalog the draft is not kept.
        ChatCatalog catalog = ChatCatalog.get(mCatalogId);
        if (catalog == null) {
            return;
        }
        String text = mInputEt.getText().toString();
        // Empty text is stored as null. The database write and catalog event happen only when the
        // draft actually changed.
        String draft = TextUtils.isEmpty(text) ? null : text;
        if (!TextUtils.equals(draft, catalog.draft)) {
            catalog.draft = draft;
            catalog.saveToDb();
            ChatServiceEvent.postUpdateCatalogsEvent(mCatalogId);
        }
    }

    /******************************** 标题、顶部、举报 ********************************/

    private void setTitleText(String title) {
        TextView titleTv = getBaseTitleTextView();
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    private void loadName() {
        if (mIsGroup) {
            ChatCatalog catalog = ChatCatalog.get(mCatalogId);
            if (catalog != null && catalog.group != null) {
                mName = catalog.group.name;
                setTitleText(mName);
            }
            return;
        }
        UserInfoCacheManager.getInstance().getCacheOrLoadIfNotExist(mUid, new HttpAPI.Listener<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result, String message) {
                if (result != null) {
                    mName = result.getUsername();
                    setTitleText(mName);
                }
            }

            @Override
            public void onFail(int status, String message) {
                // On failure the title keeps whatever it showed before.
                LogUtils.d(TAG, "load user failed: " + message);
            }
        });
    }

    /**
     * 单聊对方不是联系人时，顶部显示加联系人
     */
    private void initTopFragment() {
        mTopContainer = findViewById(R.id.chat_top_fragment_container);
        if (mIsGroup) {
            mTopContainer.setVisibility(View.GONE);
            return;
        }
        // The fragment is added even when the container is then hidden, so a later
        // ChatContactEvent only has to toggle visibility.
        getFragmentManager().beginTransaction().replace(R.id.chat_top_fragment_container,
                ChatTopAddContactFragment.create(mCatalogId), "top").commitAllowingStateLoss();
        mTopContainer.setVisibility(ChatContact.exists(mCatalogId) ? View.GONE : View.VISIBLE);
    }

    public void onEventMainThread(ChatContactEvent event) {
        // A contact's id is compared directly with mCatalogId, and only single chats react.
        if (mIsGroup || !mCatalogId.equals(event.contact_id)) {
            return;
        }
        if (event.type == ChatContactEvent.ChatContactType.ADD_CONTACT) {
            mTopContainer.setVisibility(View.GONE);
        } else if (event.type == ChatContactEvent.ChatContactType.DEL_CONTACT) {
            mTopContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showReportDialog() {
        ReportUtils.getInstance().showReportDialog(this, mHttp, ReportUtils.REPORT_TYPE_CHAT, mUid);
    }

    public long getChatId() {
        return mUid;
    }

    /**
     * 长按消息弹框时列表不要跟着新消息滚动，发消息时恢复
     */
    public void setListViewModeDisabled() {
        // Stops the list from following new messages; the next sendChatMessage turns it back on.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
    }

    /******************************** 底部：发送栏和服务号菜单 ********************************/

    private void loadCustomBar() {
        // The menu URL is formatted with the target id. A menu is shown only when the server
        // returns at least one option.
        mHttp.getDTO(String.format(Urls.CHATROOM_MY_CUSTOM_SERVICE, mUid), ChatBottomBarCustomDto.class,
                new HttpAPI.Listener<ChatBottomBarCustomDto>() {
                    @Override
                    public void onSuccess(ChatBottomBarCustomDto result, String message) {
                        if (result != null && result.options != null && result.options.size() > 0) {
                            updateBottom(BottomBarType.TYPE_CUSTOM_BAR, result);
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        // 不是服务号，只用发送栏
                    }
                });
    }

    /**
     * dto 为 null 时沿用已经取到的菜单；没有菜单时只能是发送栏
     */
    public void updateBottom(BottomBarType type, ChatBottomBarCustomDto dto) {
        // Each option view gets weight 1 and width 0, so the options share the row equally; three
        // options each take a third.
        if (dto != null) {
            mCustomBarDto = dto;
            mCustomOptionsLl.removeAllViews();
            for (final ChatBottomBarCustomDto.ChatOptionDto option : dto.options) {
                TextView optionTv = new TextView(this);
                optionTv.setText(option.title);
                optionTv.setGravity(android.view.Gravity.CENTER);
                optionTv.setPadding(0, DisplayUtils.dip2px(this, 8), 0, DisplayUtils.dip2px(this, 8));
                optionTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCustomOptionClick(option);
                    }
                });
                mCustomOptionsLl.addView(optionTv, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        // The menu bar is shown only if requested and a menu is known. Once a menu is known, the
        // switch button stays visible.
        boolean custom = type == BottomBarType.TYPE_CUSTOM_BAR && mCustomBarDto != null;
        mCustomBar.setVisibility(custom ? View.VISIBLE : View.GONE);
        mSendBar.setVisibility(custom ? View.GONE : View.VISIBLE);
        mMenuSwitchTv.setVisibility(mCustomBarDto != null ? View.VISIBLE : View.GONE);
    }

    private void onCustomOptionClick(ChatBottomBarCustomDto.ChatOptionDto option) {
        // An option without a convertible action does nothing. A menu-type action opens a dialog
        // built from its JSON, and any other type goes to the app's action interpreter.
        RemoteActionDto action = option.action == null ? null : option.action.toRemoteActionDto();
        if (action == null) {
            return;
        }
        if (ChatBottomBarCustomDto.ACTION_TYPE_MENU.equals(action.type)) {
            RemoteMenuActionFragment menu = new RemoteMenuActionFragment();
            Bundle bundle = new Bundle();
            bundle.putString("data", GsonHelper.getGson().toJson(action));
            menu.setArguments(bundle);
            menu.show(getFragmentManager(), "RemoteMenuActionDialog");
        } else {
            RemoteActionEvent event = new RemoteActionEvent();
            event.mData = action;
            SameApplication.sameApp.mActionInterpreter.handleRemoveActionEvent(event);
        }
    }

    /******************************** 语音 ********************************/

    private EZMediaRecorder.EZMediaRecodingListener mRecordListener = new EZMediaRecorder.EZMediaRecodingListener() {
        @Override
        public void onTick(int millisecond, int maxAmplitude) {
        }

        @Override
        public void onReachingMaxDuration() {
            // Reaching the limit sends what was recorded; a recorder error discards it.
            stopRecord(true);
        }

        @Override
        public void onError(int what, int extra) {
            stopRecord(false);
        }
    };

    private void startRecord() {
        // One recorder is created lazily and reused, while each recording gets a new timestamped
        // file in the cache directory.
        if (mRecorder == null) {
            mRecorder = new EZMediaRecorder(this);
        }
        mRecordFile = new File(getCacheDir(), "chat_audio_" + System.currentTimeMillis() + ".amr");
        if (mRecorder.startRecording(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.AMR_NB,
                MediaRecorder.AudioEncoder.AMR_NB, mRecordFile.getAbsolutePath(), 100,
                MAX_RECORD_MILLISECOND, mRecordListener)) {
            mRecordTv.setText(R.string.chat_record_release);
        } else {
            // On failure a toast is shown, and mRecordFile points at a file that was never
            // recorded.
            Toast.makeText(this, R.string.chat_record_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 松手发送，取消或出错就丢掉；不到一秒的不发
     */
    private void stopRecord(boolean send) {
        // Returns early when nothing is recording, so onPause and cancel can call this at any
        // time.
        if (mRecorder == null || !mRecorder.isRecording()) {
            return;
        }
        // The length is read before stopping. 2700 ms sends duration "2". 800 ms with send shows
        // the too-short toast and deletes the file, and a cancel deletes it silently.
        int millisecond = mRecorder.getCurrentMillisecond();
        mRecorder.stopRecording();
        mRecordTv.setText(R.string.chat_record_hold);
        if (send && millisecond < 1000) {
            Toast.makeText(this, R.string.chat_record_too_short, Toast.LENGTH_SHORT).show();
        }
        if (!send || millisecond < 1000) {
            mRecordFile.delete();
            return;
        }
        ChatMessage chat = createChatMessage(MsgType.TYPE_MSG_AUDIO);
        chat.localAmrPath = mRecordFile.getAbsolutePath();
        chat.media.duration = String.valueOf(millisecond / 1000);
        sendChatMessage(chat);
    }

    /******************************** 表情面板 ********************************/

    private void initStickerPanel() {
        mStickerPanel = findViewById(R.id.chat_sticker_panel_fl);
        mStickerVp = (ViewPager) findViewById(R.id.chat_sticker_vp);
        mStickerDotsLl = (LinearLayout) findViewById(R.id.chat_sticker_dots_ll);
        mStickerEmptyTv = (TextView) findViewById(R.id.chat_sticker_empty_tv);
        mStickerAdapter = new StickerPagerAdapter(this, mStickers, mHttp);
        mStickerVp.setAdapter(mStickerAdapter);
        // Changing page only moves the highlighted dot; the dots are rebuilt from scratch each
        // time.
        mStickerVp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshStickerDots();
            }
        });
        mStickerProtocol = new UserCollectStickersProtocolNew(new RequestManager.RequestListener() {
            @Override
            public void onRequest() {
            }

            @Override
            public void onSuccess(String result, String url, int actionId) {
                mStickerProtocol.parsePackage(result);
                // If the reply has no group, the previous mStickers list is kept. An empty list
                // shows the empty view instead of the pager.
                StickerGroupDto group = mStickerProtocol.getGroup();
                if (group != null && group.getResults() != null) {
                    mStickers = group.getResults();
                }
                if (mStickers.size() == 0) {
                    showStickerEmptyView();
                } else {
                    mStickerEmptyTv.setVisibility(View.GONE);
                    mStickerVp.setVisibility(View.VISIBLE);
                    mStickerAdapter.setStickers(mStickers);
                    refreshStickerDots();
                }
            }

            @Override
            public void onError(String errorMsg, int code, String url, int actionId) {
                // On error, the panel keeps its current content.
                LogUtils.d(TAG, "load stickers failed: " + errorMsg);
            }
        }, LocalUserInfoUtils.getSharedInstance().getUserIdString());
        refreshUserCollectStickers();
    }

    public void refreshUserCollectStickers() {
        mStickerProtocol.connectionHttp(ACTION_USER_STICKERS);
    }

    public boolean alreadyCollectSticker(String stickerId) {
        // Linear search by id; TextUtils.equals also matches two null ids.
        for (StickerDto sticker : mStickers) {
            if (TextUtils.equals(sticker.getId(), stickerId)) {
                return true;
            }
        }
        return false;
    }

    public void showStickerEmptyView() {
        mStickerVp.setVisibility(View.GONE);
        mStickerDotsLl.setVisibility(View.GONE);
        mStickerEmptyTv.setVisibility(View.VISIBLE);
    }

    /**
     * 每页一个点，当前页是蓝色
     */
    public void refreshStickerDots() {
        // Rebuilds one dot per adapter page: 6 dp squares with 3 dp margins on each side, the
        // current page blue and the rest gray.
        mStickerDotsLl.removeAllViews();
        mStickerDotsLl.setVisibility(View.VISIBLE);
        int size = DisplayUtils.dip2px(this, 6);
        for (int i = 0; i < mStickerAdapter.getCount(); i++) {
            View dot = new View(this);
            dot.setBackgroundColor(getResources().getColor(
                    i == mStickerVp.getCurrentItem() ? R.color.text_blue : R.color.button_gray));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            mStickerDotsLl.addView(dot, params);
        }
    }
}
