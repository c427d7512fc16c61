/*
 * Shows notices from the local database in two sections, recent and earlier, and syncs them with
 * the server through ChatServiceController. Pull-to-refresh requests the newest page with mid 0,
 * and load-more requests the page before mNextMid. Results arrive as SyncNoticeEvent over
 * EventBus, and each successful page re-reads the whole local list rather than appending. mGotPage
 * links SYNC_SUCCESED and SYNC_DONE of the same round. The EventBus registration lasts from
 * onCreate to onDestroy, but views exist only after onLoadView, hence the null checks in the
 * handlers.
 */
package com.nortarix.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.NoticeMessageAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChatMsgLinkDto;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.service.socket.ChatServiceEvent;
import com.nortarix.android.service.socket.SyncEventCluster;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知列表：显示本地存的通知，下拉从服务器同步第一页，加载更多按 next_mid 往前同步。
 * 12 小时内的算近期通知，其余是早期通知
 */
public class NoticeFragment extends BaseFragment {
    private static final String TAG = NoticeFragment.class.getSimpleName();

    private SwipeRefreshListView mSwipeLv;
    private ListView mNoticeLv;
    private NoticeMessageAdapter mAdapter;
    /**
     * 下一页的 next_mid，是已同步的最老一条通知的 mid
     */
    private long mNextMid = 0;
    /**
     * 这一次同步是否拿到了一页，同步结束时没有拿到就表示没有更多了
     */
    private boolean mGotPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notice, container, false);
        mSwipeLv = (SwipeRefreshListView) v.findViewById(R.id.swipe_lv);
        mNoticeLv = mSwipeLv.getRefreshableView();
        mAdapter = new NoticeMessageAdapter(getActivity());
        mNoticeLv.setAdapter(mAdapter);
        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ChatServiceController.syncNoticeMsg(0);
            }
        });
        mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                ChatServiceController.syncNoticeMsg(mNextMid);
            }
        });
        mNoticeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView may have header views, so the header count is subtracted before
                // asking the adapter; openNotice ignores a null item.
                openNotice(mAdapter.getItem(position - mNoticeLv.getHeaderViewsCount()));
            }
        });
        return v;
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();
        // Cached notices show at once, and the refresh that syncs the first page is triggered with
        // a short delay.
        showLocalNotices();
        mSwipeLv.doRefreshing(100);
    }

    public void onEventMainThread(SyncEventCluster.SyncNoticeEvent event) {
        LogUtils.d(TAG, "SyncNoticeEvent:" + event.state);
        // Events can arrive before onLoadView has built the views.
        if (mSwipeLv == null) {
            return;
        }
        switch (event.state) {
            case SYNC_SUCCESED:
                mGotPage = true;
                mNextMid = event.nextMid;
                showLocalNotices();
                // For example, a count of 20 against a total of 35 keeps load-more on.
                mSwipeLv.setHasLoadMore(mAdapter.getCount() < event.total);
                break;
            case SYNC_DONE:
                mSwipeLv.setRefreshing(false);
                // A round that ended without any page means there is nothing older to load.
                if (!mGotPage) {
                    mSwipeLv.setHasLoadMore(false);
                }
                // Reset so the next round starts without a page.
                mGotPage = false;
                break;
            default:
                break;
        }
    }

    /**
     * 新通知到达时刷新列表
     */
    public void onEventMainThread(ChatServiceEvent event) {
        // mAdapter is null until onLoadView runs.
        if (event.mType == ChatServiceEvent.ChatServiceEventType.UPDATE_NOTICE_UNREAD && mAdapter != null) {
            showLocalNotices();
        }
    }

    private void showLocalNotices() {
        List<ChatMessage> notices = ChatMessage.getNoticeMsg();
        ArrayList<ChatMessage> lastItems = new ArrayList<>();
        ArrayList<ChatMessage> otherItems = new ArrayList<>();
        // Divided by 1000 to compare in the same unit as notice.time.
        long now = System.currentTimeMillis() / 1000;
        if (notices != null) {
            for (ChatMessage notice : notices) {
                // time 是秒
                if (now - notice.time <= 12 * 3600) {
                    lastItems.add(notice);
                } else {
                    otherItems.add(notice);
                }
            }
        }
        // Both sections are always set, even as empty lists.
        Map<String, ArrayList<ChatMessage>> items = new HashMap<>();
        items.put(NoticeMessageAdapter.SECTION_LAST, lastItems);
        items.put(NoticeMessageAdapter.SECTION_OTHER, otherItems);
        mAdapter.setItems(items);
    }

    /**
     * 喜欢之类带内容 id 的通知打开内容详情，带链接的通知打开链接
     */
    private void openNotice(ChatMessage notice) {
        if (notice == null) {
            return;
        }
        // A content id takes precedence, and the link is used only when there is none.
        if (notice.hasSenseId()) {
            SenseDetailInfoAvtivity.start(getActivity(), String.valueOf(notice.media.getSense().getId()));
        } else {
            ChatMsgLinkDto link = notice.linkDto();
            // An empty link URL opens nothing.
            if (link != null && StringUtils.isNotEmpty(link.link_url)) {
                SameUrlHandler.handleUrl(getActivity(), Uri.parse(link.link_url), false);
            }
        }
    }
}
