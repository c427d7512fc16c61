/*
 * Lists the reported senses of a channel, with pull-to-refresh and paging. A single HttpAPI
 * protocol drives both. Refresh resets it to the first-page template with the channel id, and
 * load-more swaps in the server's next-page URL. Each success appends the page to mSenseList and
 * hands the list to the adapter. On create, cached data is shown first and a refresh starts if it
 * is stale.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.SensesDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChannelReportedSensesActivity extends BaseActivity implements View.OnClickListener{
    private SwipeRefreshListView mSwipeLv;
    private long mChannelId;
    private ChannelInfoDetailAdapter senseInfoListViewadapter;
    private ListView senseInfoListView;

    /**
     * Owner handed to sense items: removing one only clears the protocol cache, so the next load
     * fetches from the server. The reference path is the channel's URI.
     */
    CommonSenseViewCreator.SenseListOwner mSenseListOwner = new CommonSenseViewCreator.SenseListOwner() {
        @Override
        public void removeItem(String id) {
            mChannelReportedSensesProtocol.clearCache();
        }

        @Override
        public CommonSenseViewCreator.SenseListAdapter getAdaptar() {
            return senseInfoListViewadapter;
        }

        @Override
        public Activity getActivity() {
            return ChannelReportedSensesActivity.this;
        }

        @Override
        public String getRefencePath() {
            return SameUrlHandler.getSameChannelUriString(mChannelId);
        }

    };

    private List<ChannelSenseDto> mSenseList = new ArrayList<>();

    /**
     * The %s is filled from urlArgs, which onCreate and onRefresh set to the channel id.
     */
    private HttpAPI.Protocol<SensesDto> mChannelReportedSensesProtocol = mHttp.createGetDTOProtocol("/channel/%s/senses/indicted?limit=10", SensesDto.class,
            new HttpAPI.Listener<SensesDto>() {
                @Override
                public void onDone() {
                    super.onDone();
                    // Stops the refresh indicator from onDone.
                    mSwipeLv.setRefreshing(false);
                }

                @Override
                public void onSuccess(SensesDto result, String message) {
                    super.onSuccess(result, message);
                    updateListView();
                }
            });

    /**
     * Next-page URL from the latest response; when it is empty, there are no more pages.
     */
    String nextPage = null;

    /**
     * Appends rather than replaces, so a refresh must clear mSenseList first. Two pages of 10 give
     * 20 items. Load-more is on only when the response carries a non-empty next value; with no
     * data at all, it is turned off.
     */
    private void updateListView(){
        if(mChannelReportedSensesProtocol.getData()!=null){
            if(mChannelReportedSensesProtocol.getData().senses!=null){
                mSenseList.addAll(mChannelReportedSensesProtocol.getData().senses);
            }
            nextPage = mChannelReportedSensesProtocol.getData().next;
            if(TextUtils.isEmpty(nextPage)){
                mSwipeLv.setHasLoadMore(false);
            }else{
                mSwipeLv.setHasLoadMore(true);
            }

        }else{
            nextPage = null;
            mSwipeLv.setHasLoadMore(false);

        }
        senseInfoListViewadapter.setItems(mSenseList);
    }


    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_process_reported_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sense_detail_info);
        // Needs an extras bundle; the channel id falls back to 0 when the extra is absent.
        mChannelId = getIntent().getExtras().getLong("channel_id", 0);

        mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        senseInfoListViewadapter = new ChannelInfoDetailAdapter(mSenseListOwner, null, null, mHttp);
        senseInfoListView = mSwipeLv.getRefreshableView();

        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before the request because updateListView appends. The template is reset
                // because load-more may have replaced it with a next-page URL.
                mSenseList.clear();
                mChannelReportedSensesProtocol.urlTemplate = "/channel/%s/senses/indicted?limit=10";
                mChannelReportedSensesProtocol.urlArgs = new Object[]{mChannelId};
                mChannelReportedSensesProtocol.request();
            }
        });

        mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests only when a next page is known; urlArgs are left as they are.
                if(StringUtils.isNotEmpty(nextPage)){
                    mChannelReportedSensesProtocol.urlTemplate = nextPage;
                    mChannelReportedSensesProtocol.request();
                }
            }
        });

        // Load-more stays off until a response supplies a next page.
        mSwipeLv.setHasLoadMore(false);
        senseInfoListView.setAdapter(senseInfoListViewadapter);

        // Args are set before the cache lookup so it resolves the same first-page URL.
        mChannelReportedSensesProtocol.urlArgs = new Object[]{mChannelId};
        if (mChannelReportedSensesProtocol.loadCacheIfExists()) {
            updateListView();
        }

        // A stale or missing cache starts a refresh after a delay of 10.
        if (!mChannelReportedSensesProtocol.isDataFreshEnough()) {
            mSwipeLv.doRefreshing(10);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.action_bar_left_tv:
                finish();
                break;
            default:
                break;
        }
    }

}
