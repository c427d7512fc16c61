/*
 * Lists the vote notices received by the logged-in user. Refreshing the swipe list requests the
 * first page for the current user id, and loading more requests the server-provided next URL. Each
 * response is stored and turned into rows. A fresh page is split by age into a "latest" section
 * (within 12 hours) and an "other" section, each with a header row; later pages are appended
 * without sections. A top banner for a fixed contact catalog is shown only while that contact does
 * not exist, and pausing marks that contact's messages read.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.VoteNoticeSectionListViewAdapter;
import com.nortarix.android.bean.VoteNoticeDto;
import com.nortarix.android.bean.VoteReceiveDto;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatContactEvent;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收到voted的item列表页面
 *
 */
public class VoteNoticeActivity extends BaseActivity {
    private static final String TAG = "VoteNoticeActivity";

    /**
     * Keys of mSectionNoticeMap and also the type given to header rows; the item click handler
     * skips rows of type SECTION_TYPE_LATEST.
     */
    public static final int SECTION_TYPE_LATEST = 1;
    public static final int SECTION_TYPE_OTHER = 2;

    private Map<Integer, List<VoteNoticeDto>> mSectionNoticeMap = new HashMap<>();
    private SwipeRefreshListView mSwipeLv;
    private ListView mNoticeLv;
    private VoteNoticeSectionListViewAdapter mNoticeAdapter;

    /**
     * Rows handed to the adapter, header rows included.
     */
    private List<VoteNoticeDto> mCurVotes = new ArrayList<>();
    /**
     * Tells updateListView whether to append or rebuild; each listener sets it before it issues
     * its request.
     */
    private boolean mIsLoadMore = false;
    private VoteReceiveDto mVoteReceiveDto;
    private FrameLayout mTopContainerFl;
    private ChatTopAbstractFragment mTopFragment;


    /**
     * Built while the activity is constructed, using the user id at that moment; onRefresh
     * rebuilds the URL each time. An empty or null next link turns off load-more, and onDone stops
     * the refresh indicator.
     */
    private HttpAPI.Protocol<VoteReceiveDto> mVoteUserProtocol = mHttp.createGetDTOProtocol(
            String.format("/user/%s/receive/votes", LocalUserInfoUtils.getSharedInstance().getUserId()),
            VoteReceiveDto.class, new HttpAPI.Listener<VoteReceiveDto>() {
                @Override
                public void onSuccess(VoteReceiveDto result, String message) {
                    super.onSuccess(result, message);
                    mVoteReceiveDto = result;
                    updateListView();
                    String next = mVoteReceiveDto.getNext();
                    if (next == null || "".equals(next)) {
                        mSwipeLv.setHasLoadMore(false);
                    } else {
                        mSwipeLv.setHasLoadMore(true);
                    }
                }

                @Override
                public void onDone() {
                    super.onDone();
                    mSwipeLv.setRefreshing(false);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_notice);
        EventBus.getDefault().register(this);
        initTopFragment();
        mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsLoadMore = false;
                Long userId = LocalUserInfoUtils.getSharedInstance().getUserId();
                mVoteUserProtocol
                        .urlTemplate = String.format("/user/%s/receive/votes", userId);
                mVoteUserProtocol.request();
            }
        });

        // Load-more starts enabled, but onLoadMore does nothing until a first response has set
        // mVoteReceiveDto.
        mSwipeLv.setHasLoadMore(true);
        mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (mVoteReceiveDto != null) {
                    mIsLoadMore = true;
                    // The server's next link is used directly as the URL template.
                    mVoteUserProtocol.urlTemplate = mVoteReceiveDto.getNext();
                    mVoteUserProtocol.request();
                }
            }
        });

        mNoticeLv = mSwipeLv.getRefreshableView();

        mNoticeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both header rows built in updateListView carry SECTION_TYPE_LATEST, so tapping a
                // header opens nothing; other rows open the sense detail page.
                VoteNoticeDto dto = (VoteNoticeDto) mNoticeAdapter.getItem(position);
                if (dto.type != SECTION_TYPE_LATEST) {
                    SenseDetailInfoAvtivity.start(VoteNoticeActivity.this.getActivity(), dto.getSense_id() + "");
                }
            }
        });

        mNoticeAdapter = new VoteNoticeSectionListViewAdapter(this);
        mNoticeLv.setAdapter(mNoticeAdapter);
        initProtocol();
    }

    private void initTopFragment(){
        mTopContainerFl = (FrameLayout)findViewById(R.id.chat_top_fragment_container);
        // The banner targets the catalog of a fixed friend id, the same id checked in
        // onEventMainThread and passed in sendReadMsg.
        String catalogId = ChatCatalog.getCatalogId(177L, false);
        mTopFragment = ChatTopAbstractFragment.create(ChatTopAbstractFragment.ChatTopType.SAVE_CONACT, catalogId);
        getFragmentManager().beginTransaction().replace(R.id.chat_top_fragment_container, mTopFragment, "top").commitAllowingStateLoss();
        boolean bExist = ChatContact.exists(catalogId);
        if(bExist){
            mTopContainerFl.setVisibility(View.GONE);
        }else {
            mTopContainerFl.setVisibility(View.VISIBLE);
        }


    }

    public void onEventMainThread(ChatContactEvent event) {
        // Only events for that same fixed id matter: an added contact hides the banner and a
        // deleted one shows it again.
        if ( 177L == ChatCatalog.catalogIdToFriendId(event.contact_id)){
            if( null == mTopContainerFl ){
                return;
            }
            if(event.type == ChatContactEvent.ChatContactType.ADD_CONTACT){
                mTopContainerFl.setVisibility(View.GONE);
            }else if(event.type == ChatContactEvent.ChatContactType.DEL_CONTACT){
                mTopContainerFl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.info);
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause");
        // Marks messages read before the superclass pause, on every pause and not only on exit.
        sendReadMsg();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Splits by whole hours elapsed, with created_at in seconds. For example, 12h59m old gives
     * (elapsed ms) / 3600000 = 12, which goes to latest, while 13h00m gives 13, which goes to
     * other. A null or empty list leaves the previous sections in the map.
     */
    private void filterSectionNotice(List<VoteNoticeDto> noticeDetailList) {

        if (noticeDetailList != null && noticeDetailList.size() > 0) {
            mSectionNoticeMap.clear();
            List<VoteNoticeDto> latestNoticeList = new ArrayList<>();
            List<VoteNoticeDto> otherNoticeList = new ArrayList<>();

            for (VoteNoticeDto detailDto : noticeDetailList) {
                Long create_at = detailDto.getCreated_at();
                if ((System.currentTimeMillis() - (create_at * 1000)) / (3600 * 1000) <= 12) {
                    latestNoticeList.add(detailDto);
                } else {
                    otherNoticeList.add(detailDto);
                }
            }

            mSectionNoticeMap.put(SECTION_TYPE_LATEST, latestNoticeList);
            mSectionNoticeMap.put(SECTION_TYPE_OTHER, otherNoticeList);
        }
    }

    private void initProtocol() {
        getData();
    }

    private void getData() {
        // The first load goes through the swipe list's refreshing call rather than calling the
        // protocol directly.
        mSwipeLv.doRefreshing(10L);
    }

    /**
     * On load-more, the page's results are appended to mCurVotes with no headers or sectioning.
     * Otherwise the rows are rebuilt as header, latest items, header, other items, and an empty
     * section adds no header.
     */
    private void updateListView() {
        if (mVoteReceiveDto != null) {
            if (mIsLoadMore) {
                mCurVotes.addAll(mVoteReceiveDto.getResults());
                mNoticeAdapter.notifyDataSetChanged();
            } else {
                mCurVotes = new ArrayList<>();
                List<VoteNoticeDto> totalAllList = new ArrayList<>();
                filterSectionNotice(mVoteReceiveDto.getResults());

                List<VoteNoticeDto> latestList = mSectionNoticeMap.get(SECTION_TYPE_LATEST);
                List<VoteNoticeDto> otherList = mSectionNoticeMap.get(SECTION_TYPE_OTHER);

                if (latestList != null && latestList.size() > 0) {
                    VoteNoticeDto latestHeaderItem = new VoteNoticeDto();
                    latestHeaderItem.type = SECTION_TYPE_LATEST;
                    latestHeaderItem.size = latestList.size();
                    latestHeaderItem.header_name = getString(R.string.latest_notice);
                    totalAllList.add(latestHeaderItem);
                    totalAllList.addAll(latestList);
                }

                if (otherList != null && otherList.size() > 0) {
                    VoteNoticeDto otherHeaderItem = new VoteNoticeDto();
                    otherHeaderItem.type = SECTION_TYPE_LATEST;
                    otherHeaderItem.size = otherList.size();
                    otherHeaderItem.header_name = getString(R.string.other_notice);
                    totalAllList.add(otherHeaderItem);
                    totalAllList.addAll(otherList);
                }

                mCurVotes = totalAllList;
                mNoticeAdapter.setData(mCurVotes);
            }
        }
    }

    private void sendReadMsg() {
        // Marks the messages of the same fixed friend id as read.
        ChatServiceController.markMessageRead( 177L, false );
    }
}
