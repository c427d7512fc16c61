/*
 * Lists the channels of one category in pages, with pull-to-refresh and load-more on a single
 * reused protocol. The category id comes from the "cate" extra; getBaseTitle stores it and picks
 * the category name for the title. A refresh resets the protocol to the category URL, and
 * load-more points it at the server's next URL; updateList then replaces or appends according to
 * mIsFetchMoreData. On start, cached data is shown at once, and a refresh runs when that cache is
 * not fresh enough. Tapping a row opens the channel's info screen and logs an analytics event.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelCateAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelCateItemDto;
import com.nortarix.android.bean.ChannelCateSetDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelCateActivity extends BaseActivity {

    /**
     * Category ids matched against the parsed "cate" extra in getBaseTitle to choose the title.
     */
    public final static int CATE_WORD = 1;
    public final static int CATE_PICTURE = 2;
    public final static int CATE_MUSIC = 3;
    public final static int CATE_MOVIE = 4;
    public final static int CATE_VOTE = 6;
    public final static int CATE_CARD = 7;
    public final static int CATE_STICKER = 8;

    private TextView mRandomTv;
    private SwipeRefreshListView mSwipeLv;
    private ImageView mMoreActionIv;


    private ChannelCateAdapter mAdapter;

    private View mBaseSendLl;
    /**
     * Category id as a string. It is assigned only in getBaseTitle and used as the URL argument in
     * initUI and on refresh.
     */
    private String cate;
    /**
     * Set just before a load-more request so updateList appends instead of replacing.
     */
    private boolean mIsFetchMoreData = false;

    private HttpAPI.Protocol<ChannelCateSetDto> mChannelCateProtocol = mHttp.createGetDTOProtocol("/channels/cate/%s", ChannelCateSetDto.class, new HttpAPI.Listener<ChannelCateSetDto>() {
        @Override
        public void onSuccess(ChannelCateSetDto result, String message) {
            super.onSuccess(result, message);
            updateList();
        }

        @Override
        public void onDone() {
            // Ends the refresh indicator once the request finishes.
            mSwipeLv.setRefreshing(false);
        }
    });


    private List<ChannelCateItemDto> mChannelList = new ArrayList<>();


    /**
     * Load-more appends to the current list, and a refresh replaces it. mIsFetchMoreData is reset
     * when a result with results arrives or a refresh starts. An empty next value turns off load-more.
     */
    void updateList() {
        ChannelCateSetDto result = mChannelCateProtocol.getData();
        if ( result != null && result.getResults() != null) {
            if (mIsFetchMoreData) {
                mChannelList.addAll(result.getResults());
                mAdapter.setChannelList(mChannelList);
                mIsFetchMoreData = false;
            } else {
                // The list reference is replaced, and the item click handler reads mChannelList,
                // so row positions match what the adapter shows.
                mChannelList = result.getResults();
                mAdapter.setChannelList(mChannelList);
            }


            //还有没有下一页数据
            if (StringUtils.isNotEmpty(result.getNext())) {
                mSwipeLv.setHasLoadMore(true);
            } else {
                mSwipeLv.setHasLoadMore(false);
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_cate);
        // finish() does not return from onCreate, so initUI still runs.
        if(getIntent().getExtras() == null){
            finish();
        }
        initUI();
    }

    @Override
    protected String getBaseTitle() {
        cate = getIntent().getExtras().getString("cate");
        String typeStr = "";
        // A null or non-numeric cate makes Integer.valueOf throw NumberFormatException. An id
        // matching no constant leaves typeStr empty inside the title.
        switch (Integer.valueOf(cate)){
            case CATE_MOVIE:
                typeStr = getString(R.string.title_channel_movie);
                break;
            case CATE_MUSIC:
                typeStr = getString(R.string.title_channel_music);
                break;
            case CATE_PICTURE:
                typeStr =getString(R.string.title_channel_pic);
                break;
            case CATE_WORD:
                typeStr = getString(R.string.title_channel_word);
                break;
            case CATE_STICKER:
                typeStr = getString(R.string.title_channel_sticker);
                break;
            case CATE_VOTE:
                typeStr = getString(R.string.title_channel_vote);
                break;
            case CATE_CARD:
                typeStr = getString(R.string.title_channel_card);
                break;
        }
        return getString(R.string.tv_channel_cate_title, typeStr);
    }

    private void initUI() {
        mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        // Load-more starts enabled; updateList turns it off once the server returns no next URL.
        mSwipeLv.setHasLoadMore(true);
        mAdapter = new ChannelCateAdapter(this, mChannelList);
        mSwipeLv.getRefreshableView().setAdapter(mAdapter);

        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsFetchMoreData = false;
                // The template has to be reset because load-more replaced it with the next URL;
                // without this, a refresh would fetch the last page again instead of the first.
                mChannelCateProtocol.urlTemplate = "/channels/cate/%s";
                mChannelCateProtocol.urlArgs = new Object[]{cate};
                mChannelCateProtocol.request();
            }
        });

        mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Runs only when a previous response holds a non-empty next URL, which becomes the
                // request template.
                if (mChannelCateProtocol != null && mChannelCateProtocol.getData() != null
                        && !TextUtils.isEmpty(mChannelCateProtocol.getData().getNext())) {
                    mIsFetchMoreData = true;
                    mChannelCateProtocol.urlTemplate = mChannelCateProtocol.getData().getNext();
                    mChannelCateProtocol.request();
                }
            }
        });

        mSwipeLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into mChannelList.
                ChannelCateItemDto item = mChannelList.get(position);
                Intent intent = new Intent(ChannelCateActivity.this, ChannelInfoActivity.class);
                Bundle bundle = new Bundle();

                bundle.putLong("channel_id", item.getId());
                bundle.putString("channel_name", item.getName());
                intent.putExtras(bundle);
                startActivity(intent);

                HashMap<String, String> params = new HashMap<>();
                params.put("key_event_activity", ChannelCateActivity.class.getName());
                MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params);
            }
        });

        // The arguments must be set before loading the cache or refreshing, since both work on the
        // category URL.
        mChannelCateProtocol.urlArgs = new Object[]{cate};
        if (mChannelCateProtocol.loadCacheIfExists()) {
            updateList();
        }

        if (!mChannelCateProtocol.isDataFreshEnough()) {
            // Starts a refresh only when the cached data is not fresh enough.
            mSwipeLv.doRefreshing(10);
        }
    }


}
