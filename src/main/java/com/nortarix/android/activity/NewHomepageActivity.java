/*
 * Hosts the logged-in main screen, where a row of tab labels switches between a channel list, a
 * conversation list and three fragments created on first use, all in one content area. onCreate
 * sends a user who is not logged in away, builds the UI and shows a full-screen splash dialog.
 * doBeginLoad opens the first tab and requests the subscribed channels, mLoaded turns true when
 * that request ends, and onLoadDone dismisses the splash. gotoTab is the single switch point: it
 * recolors the labels, sets the title, toggles the lists and shows or hides the fragments.
 * EventBus events refresh the conversation list and the chat room tab between onCreate
 * registration and onDestroy unregistration.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.CatalogsAdapter;
import com.nortarix.android.adapter.ChannelListAdapter;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.MyChannelsDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.constants.ChatConstants;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.Urls;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.service.socket.ChatServiceEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.widget.SplashDialog;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 登录后的首页，也是程序的入口：先盖一层启动页，底部四个标签：订阅的频道、发现、消息、我；聊天室开放时多一个聊天室标签
 */
public class NewHomepageActivity extends BaseActivity {

    private static final String TAG = "NewHomepageActivity";

    /**
     * Tab indices are also positions in mTabTvs, so their order must match the array built in
     * initUI.
     */
    private static final int TAB_CHANNEL = 0;
    private static final int TAB_FOUND = 1;
    private static final int TAB_CHAT = 2;
    private static final int TAB_ME = 3;
    private static final int TAB_CHATROOM = 4;

    private SplashDialog mLoadingDialog;
    /**
     * 订阅频道的请求结束（成功或失败）后为 true，启动页才能关闭
     */
    private boolean mLoaded = false;
    /**
     * -1 means no tab is shown yet, so the first gotoTab call is never skipped as a repeat.
     */
    private int mCurrentTab = -1;
    private TextView[] mTabTvs;
    private ListView mChannelLv;
    private ChannelListAdapter mChannelAdapter;
    private ListView mCatalogLv;
    private CatalogsAdapter mCatalogsAdapter;
    private FoundFragment mFoundFt;
    private UserFragment mUserFt;
    private ChatRoomListViewFragment mChatroomFt;

    /**
     * 登录或注册完成后进入首页，清掉之前的页面
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, NewHomepageActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the earlier screens, such as login, from the
        // back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 没登录就去未登录首页
        if (!LocalUserInfoUtils.isLoginAndFinshIfNotLogin(this)) {
            // Returning here skips the layout, the EventBus registration and all adapters, which
            // is why onResume checks mChannelAdapter for null.
            return;
        }
        setContentView(R.layout.activity_new_homepage);
        EventBus.getDefault().register(this);
        initUI();
        // After recreation the fragment manager restores the fragments under their class-name
        // tags, the same tags showFragment uses; finding them again keeps showFragment from adding
        // a second copy.
        if (savedInstanceState != null) {
            mFoundFt = (FoundFragment) getFragmentManager().findFragmentByTag(FoundFragment.class.getName());
            mUserFt = (UserFragment) getFragmentManager().findFragmentByTag(UserFragment.class.getName());
            mChatroomFt = (ChatRoomListViewFragment) getFragmentManager().findFragmentByTag(ChatRoomListViewFragment.class.getName());
        }

        // 启动页盖在首页上，由它通知首页开始加载；no_splash 由 LocalActionsHelper 处理
        mLoadingDialog = new SplashDialog(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        mLoadingDialog.setContentView(R.layout.dialog_splash);
        mLoadingDialog.show();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // 首页没有返回
        if (getBaseLeftTextView() != null) {
            getBaseLeftTextView().setVisibility(View.GONE);
        }
        // 聊天室标签右上角：创建聊天室、聊天室规则
        if (getBaseRightTextView() != null) {
            // The label is set here but kept hidden; gotoTab shows it only on the chat room tab.
            getBaseRightTextView().setText(R.string.home_create_chatroom);
            getBaseRightTextView().setVisibility(View.GONE);
            getBaseRightTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    DialogUtils.showRoomManagerDialog(NewHomepageActivity.this);
                }
            });
        }
    }

    private void initUI() {
        // The array order must follow the TAB_* values, because gotoTab indexes it by tab number.
        mTabTvs = new TextView[]{(TextView) findViewById(R.id.home_tab_channel_tv),
                (TextView) findViewById(R.id.home_tab_found_tv),
                (TextView) findViewById(R.id.home_tab_chat_tv),
                (TextView) findViewById(R.id.home_tab_me_tv),
                (TextView) findViewById(R.id.home_tab_chatroom_tv)};
        // Runs while mCurrentTab is still -1, so at this point it only sets the chat room label's
        // visibility.
        updateChatroomTab();
        for (int i = 0; i < mTabTvs.length; i++) {
            // Each listener captures its own index through this final copy.
            final int tab = i;
            mTabTvs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    gotoTab(tab);
                }
            });
        }

        // 订阅的频道，和 ChannelDataCache 共用同一个列表
        mChannelLv = (ListView) findViewById(R.id.home_channel_lv);
        mChannelAdapter = new ChannelListAdapter(this, ChannelDataCache.getChannelList());
        mChannelLv.setAdapter(mChannelAdapter);
        mChannelLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 没有频道时的占位行 getItem 为 null
                ChannelItemDto item = (ChannelItemDto) mChannelAdapter.getItem(position);
                if (item == null || item.getChannel() == null) {
                    return;
                }
                // 75 是"我的离线音乐"
                if (item.getChannel().getId() == 75) {
                    MyLikeMusicActivity.start(NewHomepageActivity.this, true);
                } else {
                    ChannelInfoActivity.start(NewHomepageActivity.this, item.getChannel().getId());
                }
            }
        });

        // 最近的对话
        mCatalogLv = (ListView) findViewById(R.id.home_catalog_lv);
        mCatalogsAdapter = new CatalogsAdapter(this);
        mCatalogLv.setAdapter(mCatalogsAdapter);
        mCatalogLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatCatalog catalog = mCatalogsAdapter.getChatContact(position);
                if (catalog == null) {
                    return;
                }
                // The staff conversation opens the vote notice page instead of a chat screen.
                if (ChatConstants.CHAT_STAFF.equals(catalog.id)) {
                    startActivity(new Intent(NewHomepageActivity.this, VoteNoticeActivity.class));
                    return;
                }
                // The group prefix on the catalog id decides group versus one-to-one chat; the
                // name comes from the group or the user and stays null when neither is set.
                boolean isGroup = catalog.id.startsWith(ChatConstants.CHAT_PREFIX_GROUP);
                String name = null;
                if (catalog.group != null) {
                    name = catalog.group.name;
                } else if (catalog.user != null) {
                    name = catalog.user.getUsername();
                }
                // catalogIdToFriendId turns the catalog id into the id ChatMsgActivity.start
                // takes.
                ChatMsgActivity.start(NewHomepageActivity.this, ChatCatalog.catalogIdToFriendId(catalog.id),
                        isGroup, name, null);
            }
        });
        // 长按删除对话
        mCatalogLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ChatCatalog catalog = mCatalogsAdapter.getChatContact(position);
                if (catalog == null) {
                    return false;
                }
                DialogUtils.createMenuDialog(NewHomepageActivity.this, 0, true, true, new DialogUtils.DialogButton[]{
                        new DialogUtils.SimpleDialogButton(getString(R.string.delete_msg), R.color.red) {
                            @Override
                            public void onClick(Dialog dialog) {
                                // The row is removed from the adapter first so it disappears at
                                // once; then the chat service is asked to delete the stored
                                // conversation.
                                mCatalogsAdapter.removeItems(catalog);
                                ChatServiceController.deleteCatalog(catalog.id);
                            }
                        }}).show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        // 滑到底加载下一页对话
        mCatalogLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling has stopped with the last row in view; for
                // example, with 20 conversations, a stop with position 19 visible asks for the
                // next page.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == mCatalogsAdapter.getCount() - 1) {
                    ChatServiceController.loadMoreContact();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Becomes null after onLoadDone.
     */
    public SplashDialog getLoadingDialog() {
        return mLoadingDialog;
    }

    /**
     * 启动页显示后调用：打开第一个标签，拉取订阅的频道
     */
    public void doBeginLoad() {
        LogUtils.d(TAG, "doBeginLoad");
        // On the first call mCurrentTab is -1, so this always shows the channel list.
        gotoTab(TAB_CHANNEL);
        // 聊天室开放时才有聊天室标签
        ChatServiceManager.getInstance().fetchChatroomConfig(null);
        // The channels URL is formatted with the logged-in user's id.
        mHttp.getDTO(String.format(Urls.USER_CHANNELS, LocalUserInfoUtils.getSharedInstance().getUserId()),
                MyChannelsDto.class, new HttpAPI.Listener<MyChannelsDto>() {
                    @Override
                    public void onSuccess(MyChannelsDto result, String message) {
                        super.onSuccess(result, message);
                        // Both the shared cache and the adapter are updated, so other screens
                        // reading ChannelDataCache see the same list.
                        ChannelDataCache.setChannelList(result.subscribe_channels);
                        mChannelAdapter.setChannelList(result.subscribe_channels);
                    }

                    @Override
                    public void onDone() {
                        super.onDone();
                        // onDone runs after success or failure, so the splash can close even when
                        // the request failed.
                        mLoaded = true;
                    }
                });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * 加载完成，关掉启动页
     */
    public void onLoadDone() {
        // Setting the field to null makes a second call, and the check in onDestroy, skip the
        // dismiss.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void gotoTab(int tab) {
        // Tapping the current tab again does nothing, so the conversation list is not reloaded on
        // repeated taps.
        if (tab == mCurrentTab) {
            return;
        }
        mCurrentTab = tab;
        for (int i = 0; i < mTabTvs.length; i++) {
            mTabTvs[i].setTextColor(getResources().getColor(i == tab ? R.color.text_blue : R.color.dark_gray));
        }
        if (getBaseTitleTextView() != null) {
            // The screen title mirrors the selected label's text.
            getBaseTitleTextView().setText(mTabTvs[tab].getText());
        }
        if (getBaseRightTextView() != null) {
            getBaseRightTextView().setVisibility(tab == TAB_CHATROOM ? View.VISIBLE : View.GONE);
        }
        // The two lists are plain views toggled here; the other tabs use fragments.
        mChannelLv.setVisibility(tab == TAB_CHANNEL ? View.VISIBLE : View.GONE);
        mCatalogLv.setVisibility(tab == TAB_CHAT ? View.VISIBLE : View.GONE);
        // Each visit to the chat tab reloads conversations from the database and asks the service
        // for a refresh, whose results come back as ChatServiceEvent.
        if (tab == TAB_CHAT) {
            loadCatalogs();
            ChatServiceController.refreshContact();
        }
        // Fragments are created on the first visit to their tab; showFragment skips the ones that
        // are still null.
        if (tab == TAB_FOUND && mFoundFt == null) {
            mFoundFt = new FoundFragment();
        }
        if (tab == TAB_ME && mUserFt == null) {
            // 和 UserInfoActivity 一样，传自己的 user_id
            Bundle args = new Bundle();
            args.putLong("user_id", LocalUserInfoUtils.getSharedInstance().getUserId());
            mUserFt = new UserFragment();
            mUserFt.setArguments(args);
        }
        if (tab == TAB_CHATROOM && mChatroomFt == null) {
            mChatroomFt = new ChatRoomListViewFragment();
        }
        // All three are passed on every switch so whichever fragment was showing gets hidden.
        showFragment(mFoundFt, tab == TAB_FOUND);
        showFragment(mUserFt, tab == TAB_ME);
        showFragment(mChatroomFt, tab == TAB_CHATROOM);
    }

    /**
     * 标签页的 Fragment 只加一次，之后显示或隐藏；显示时它的 View 已经建好，再告诉它可见
     */
    private void showFragment(Fragment fragment, boolean show) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            ft.add(R.id.home_content, fragment, fragment.getClass().getName());
        }
        if (show) {
            ft.show(fragment);
        } else {
            ft.hide(fragment);
        }
        // commitAllowingStateLoss lets a tab switch after onSaveInstanceState go through without
        // an exception, at the cost that this change may not be restored.
        ft.commitAllowingStateLoss();
        // Runs the add at once; without it the visibility hint below would reach a fragment that
        // is not yet attached.
        getFragmentManager().executePendingTransactions();
        fragment.setUserVisibleHint(show);
    }

    /**
     * 从本地库读出对话，置顶的在前，其余按最后一条消息排
     */
    private void loadCatalogs() {
        // Newest touch_time first, with msg_id breaking ties; the query runs on the calling
        // thread.
        List<ChatCatalog> catalogs = new Select().from(ChatCatalog.class)
                .orderBy("touch_time DESC, msg_id DESC").execute();
        mCatalogsAdapter.setItems(catalogs);
    }

    public void onEventMainThread(ChatServiceEvent event) {
        // Any of the four contact changes reloads the whole list from the database instead of
        // patching single rows.
        switch (event.mType) {
            case CREATE_CONTACTS:
            case UPDATE_CONTACTS:
            case CREATE_SINGLE_CONTACT:
            case UPDATE_SINGLE_CONTACT:
                loadCatalogs();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ChatRoomEvent event) {
        if (event.mType == ChatRoomEvent.ChatRoomEventType.CHATROOM_ENTRANCE_CHANGED) {
            updateChatroomTab();
        }
    }

    /**
     * 聊天室开放时显示聊天室标签，关闭时隐藏，正在看的话回到频道
     */
    private void updateChatroomTab() {
        boolean open = ChatServiceManager.getInstance().getChatroomEntranceType() == ChatServiceManager.CHATROOM_IS_OPEN;
        mTabTvs[TAB_CHATROOM].setVisibility(open ? View.VISIBLE : View.GONE);
        // Keeps a hidden tab from staying selected.
        if (!open && mCurrentTab == TAB_CHATROOM) {
            gotoTab(TAB_CHANNEL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 别的页面订阅或退订后，缓存里的列表已经变了；未登录时页面已经关闭
        if (mChannelAdapter != null) {
            mChannelAdapter.notifyDataSetChanged();
            // 版本过低时强制升级，有新版本时提示
            ServerConfigUtils.requestServerConfig(this, true, 10 * 60 * 1000, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the splash if it is still showing when the activity is destroyed.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        if (mUserFt != null) {
            mUserFt.postSendViewId();
        }
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
