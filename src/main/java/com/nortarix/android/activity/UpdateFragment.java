/*
 * Lists recently updated channels in a pull-to-refresh list with paging. One protocol object is
 * reused for every page: a refresh points its urlTemplate at /latest/channels and clears the
 * accumulated list, while load-more points it at the next URL from the last response. Each
 * successful response goes through updateListView, which appends the page's results to
 * mUpdateChanneList and pushes the list to the adapter. The response's next value then decides
 * whether load-more stays enabled. onLoadData shows cached data first and triggers a refresh only
 * when the protocol reports the data as not fresh enough.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.UpdateChannelAdapter;
import com.nortarix.android.bean.ChannelSectionDetailDto;
import com.nortarix.android.bean.UpdateChannelDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UpdateFragment extends BaseFragment{

    private View mRootView;
    private SwipeRefreshListView mSwipeLv;
    private ListView mUpdateChannelLv;
    private UpdateChannelAdapter mUpdateChannelAdapter;

    private UpdateChannelDto mUpdateChannelDto;
    private List<ChannelSectionDetailDto> mUpdateChanneList;


    /**
     * Built while the fragment is constructed, so it depends on BaseFragment having set mHttp
     * before this subclass's field initializers run.
     */
    private HttpAPI.Protocol<UpdateChannelDto> mUpdateChannelProtocol = mHttp.createGetDTOProtocol("/latest/channels", UpdateChannelDto.class, new HttpAPI.Listener<UpdateChannelDto>() {
        @Override
        public void onSuccess(UpdateChannelDto result, String message) {
            super.onSuccess(result, message);
            mSwipeLv.setRefreshing(false);
            updateListView();
            // A null or empty next marks the last page, so the load-more bar is hidden and further
            // loads are disabled.
            String next = mUpdateChannelDto.getNext();
            if (TextUtils.isEmpty(next)) {
                mSwipeLv.showLoadMoreBar(false);
                mSwipeLv.setHasLoadMore(false);
            } else {
                mSwipeLv.setHasLoadMore(true);
                mSwipeLv.showLoadMoreBar(true);
            }
        }
        @Override
        public void onFail(int status, String message) {
            super.onFail(status, message);
            mSwipeLv.setRefreshing(false);
            // On failure both the refresh spinner and the load-more bar are cleared, and the list
            // keeps what it had.
            mSwipeLv.showLoadMoreBar(false);
        }
    });


    @Override
    public View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_update, container, false);
            mSwipeLv = (SwipeRefreshListView) mRootView.findViewById(R.id.swipe_lv);
            mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting both the DTO and the list makes the first page replace what was
                    // shown rather than append to it.
                    mUpdateChannelDto = new UpdateChannelDto();
                    mUpdateChanneList = new ArrayList<>();
                    mUpdateChannelProtocol.urlTemplate = "/latest/channels";
                    mSwipeLv.setHasLoadMore(true);
                    mUpdateChannelProtocol.request();
                }
            });
            mSwipeLv.setHasLoadMore(true);
            mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The DTO is null before any response has been read, and in that case
                    // load-more does nothing.
                    if(mUpdateChannelDto!=null){
                        mUpdateChannelProtocol.urlTemplate = mUpdateChannelDto.getNext();
                        mUpdateChannelProtocol.request();
                    }
                }
            });

            mUpdateChannelLv = mSwipeLv.getRefreshableView();
            // The list may still be null here; updateListView creates it and hands it to the
            // adapter through setItems.
            mUpdateChannelAdapter = new UpdateChannelAdapter(getActivity(),mUpdateChanneList);
            mUpdateChannelLv.setAdapter(mUpdateChannelAdapter);
            mUpdateChannelLv.setOnItemClickListener(mUpdateChannelAdapter);

        }

        // detach the cached root view from its previous parent before reuse
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        // A view can have only one parent, and Android throws IllegalStateException when adding
        // one that already has a parent, which can happen here when the cached view is returned
        // again.
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onLoadData() {
        if (mUpdateChannelProtocol.loadCacheIfExists()) {
            // The list is recreated so the cached page is not appended to earlier items.
            mUpdateChanneList = new ArrayList<>();
            updateListView();
        }
        if(!mUpdateChannelProtocol.isDataFreshEnough()){
            // The refresh goes through the swipe list, so the onRefresh handler resets the list
            // and requests the first page again.
            mSwipeLv.doRefreshing(10L);
        }
    }

    private void updateListView(){
        mUpdateChannelDto = mUpdateChannelProtocol.getData();
        if(mUpdateChannelDto!=null&&mUpdateChannelDto.getResults()!=null){
            if(mUpdateChanneList==null){
                mUpdateChanneList = new ArrayList<>();
            }
            // Appends, so each load-more page is added below the earlier ones; for example, two
            // pages of 20 give 40 rows.
            mUpdateChanneList.addAll(mUpdateChannelDto.getResults());
            mUpdateChannelAdapter.setItems(mUpdateChanneList);
        }
        // Called even when no results arrived, so the adapter redraws with whatever list it
        // already holds.
        mUpdateChannelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


}
