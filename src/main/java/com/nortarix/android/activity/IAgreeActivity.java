/*
 * Shows the current user's "loves" list in a pull-to-refresh list that loads more pages as the
 * user scrolls. One GET protocol fetches every page. Its success callback appends that page to
 * mResultList and hands the list to the adapter, and its done callback stops the refresh
 * indicator. onRefresh points the protocol back at the first page and starts a new list, while
 * onLoadMore points it at the server's next link. The sense list owner lets adapter items remove
 * entries locally and drops the cached first-page responses. urlArgs must be set before initUI,
 * because initUI may load the cache or start a request.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.IAgreeDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 我同意
 */

public class IAgreeActivity extends BaseActivity implements SwipeRefreshBase.OnRefreshListener,SwipeRefreshBase.OnLoadMoreListener {

    private ChannelInfoDetailAdapter mAdapter;
    private SwipeRefreshListView mSwipeLv;

    // 我同意
    private HttpAPI.Protocol<IAgreeDto> mIAgreeProtocol = mHttp.createGetDTOProtocol("/user/%s/loves", IAgreeDto.class,new HttpAPI.Listener<IAgreeDto>() {
        @Override
        public void onSuccess(IAgreeDto iAgreeDto, String message) {
            super.onSuccess(iAgreeDto, message);
            updateListView();
        }

        @Override
        public void onDone() {
            super.onDone();
            mSwipeLv.setRefreshing(false);
        }
    });

    /**
     * Handed to the adapter so that list items can remove entries, reach the adapter and activity,
     * and get the reference path. removeItem first drops both cached copies of the first-page
     * response, then deletes every entry whose id matches the key, so duplicate ids all go.
     */
    private CommonSenseViewCreator.SenseListOwner mSenseListOwner = new CommonSenseViewCreator.SenseListOwner() {
        @Override
        public void removeItem(String key) {
            mIAgreeProtocol.clearCache();// clear cache
            // clear get cache for UI
            HttpAPI.clearGetCache(String.format("/user/%s/loves", LocalUserInfoUtils.getSharedInstance().getUserId()));
            if(mResultList != null){
                // Walks backwards so that removing index i does not shift the elements that are
                // still to be checked. A forward loop would skip the element right after each
                // removal.
                for(int i = mResultList.size() - 1; i >= 0; -- i){
                    if(key.equals(mResultList.get(i).id)){
                        mResultList.remove(i);
                    }
                }
            }
        }

        @Override
        public CommonSenseViewCreator.SenseListAdapter getAdaptar() {
            return mAdapter;
        }

        @Override
        public Activity getActivity() {
            return IAgreeActivity.this;
        }

        @Override
        public String getRefencePath() {
            return SameUrlHandler.getSameIAgreeUriString();
        }
    };

    /**
     * Accumulates the results of every page loaded since the last refresh. onRefresh replaces it
     * with an empty list.
     */
    private List<ChannelSenseDto> mResultList = new ArrayList<ChannelSenseDto>();

    /**
     * Appends rather than replaces: a first page of 20 followed by a second page of 20 gives the
     * adapter 40 items. The null branch adopts the page's own list as the accumulator.
     */
    private void updateListView(){
        if(mIAgreeProtocol.getData() != null && mIAgreeProtocol.getData().getResults() != null){
            if(mResultList != null)
                mResultList.addAll(mIAgreeProtocol.getData().getResults());
            else mResultList = mIAgreeProtocol.getData().getResults();
            mAdapter.setItems(mResultList);
        }
        // An empty next link means the last page has arrived, so further load-more triggers are
        // turned off until the next refresh turns them back on.
        if(mIAgreeProtocol.getData() != null && TextUtils.isEmpty(mIAgreeProtocol.getData().getNext())){
           mSwipeLv.setHasLoadMore(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_agree);

        // 我同意
        mIAgreeProtocol.urlArgs = new Object[] {LocalUserInfoUtils.getSharedInstance().getUserId()};

        initUI();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_i_agree);
    }

    private void initUI( ){
        mSwipeLv = (SwipeRefreshListView)findViewById(R.id.swipe_lv);
        mSwipeLv.setRefreshing(false);
        mAdapter = new ChannelInfoDetailAdapter(mSenseListOwner, null, null,mHttp);
        mSwipeLv.setOnRefreshListener(this);
        mSwipeLv.setHasLoadMore(true);
        mSwipeLv.setOnLoadMoreListener(this);
        mSwipeLv.getRefreshableView().setAdapter(mAdapter);
        // Shows cached data at once if any exists, and only starts a network refresh when the
        // protocol reports that the data is stale.
        if(mIAgreeProtocol.loadCacheIfExists()) {
            updateListView();
        }
        if(!mIAgreeProtocol.isDataFreshEnough()){
            mSwipeLv.doRefreshing(10L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WeiboShareUtil.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onLoadMore() {
        if(mIAgreeProtocol.getData() != null && !TextUtils.isEmpty(mIAgreeProtocol.getData().getNext())){
            // The server's next link becomes the URL template, so request() fetches that page.
            // onRefresh restores the first-page template afterwards.
            mIAgreeProtocol.urlTemplate = mIAgreeProtocol.getData().getNext();
            mIAgreeProtocol.request();
        }
    }

    @Override
    public void onRefresh() {
        mIAgreeProtocol.urlTemplate = "/user/%s/loves";
        // A fresh list keeps old pages from being appended twice. The adapter keeps showing the
        // previous items until the success callback calls setItems.
        mResultList = new ArrayList<ChannelSenseDto>();
        mSwipeLv.setHasLoadMore(true);
        mSwipeLv.clearLoadMoreStatus();
        mIAgreeProtocol.request();
    }
}
