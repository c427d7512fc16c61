/*
 * Shows the channels of one theme. The theme id comes from the intent's URL, or else from an
 * extra; an id of 0 shows a toast and closes. Each protocol success replaces the list. Cached data
 * is shown first, and a refresh starts when it is stale. Tapping a channel opens
 * ChannelInfoActivity and logs an analytics event.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelCateAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelCateItemDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelThemeActivity extends BaseActivity {
    private long mThemeId;
    private List<ChannelCateItemDto> mChannelList = new ArrayList<>();
    private ChannelCateAdapter mAdapter;
    private SwipeRefreshListView mSwipeLv;


    /**
     * On success the whole list is replaced and the adapter notified; onDone stops the refresh
     * spinner.
     */
    private HttpAPI.Protocol<List<ChannelCateItemDto>> mThemeProtocol =
            mHttp.createGetDTOListProtocol("/theme/%s", ChannelCateItemDto.class,
                    new HttpAPI.Listener<List<ChannelCateItemDto>>() {
                        @Override
                        public void onSuccess(List<ChannelCateItemDto> result, String message) {
                            super.onSuccess(result, message);
                            mChannelList.clear();
                            mChannelList.addAll(result);
                            mAdapter.notifyDataSetChanged();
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
        setContentView(R.layout.layout_channel_theme);
        if (getIntent().getData() != null) {
            mThemeId = SameUrlHandler.getThemeIdFromUrl(getIntent().getData());
        }
        // Order of sources: if the URL is absent or gives 0, the "theme_id" extra is tried, which
        // also defaults to 0.
        if (mThemeId == 0) {
            mThemeId = getIntent().getLongExtra("theme_id", 0L);
        }
        // 0 means no id was found; the return stops the list and protocol from being set up.
        if (mThemeId == 0) {
            ToastUtil.showToast(this, "id missing", Toast.LENGTH_LONG);
            finish();
            return;
        }
        // Set before the cache lookup so it resolves "/theme/<id>".
        mThemeProtocol.urlArgs = new Object[]{mThemeId};
        mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        mAdapter = new ChannelCateAdapter(this, mChannelList);
        mSwipeLv.getRefreshableView().setAdapter(mAdapter);
        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mThemeProtocol.request();
            }
        });

        mSwipeLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mChannelList, the same list the adapter displays.
                ChannelCateItemDto item = mChannelList.get(position);
                Intent intent = new Intent(ChannelThemeActivity.this, ChannelInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("channel_id", item.getId());
                bundle.putString("channel_name", item.getName());
                intent.putExtras(bundle);
                startActivity(intent);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("key_event_activity", ChannelThemeActivity.class.getName());
                // The event records this activity's class name as where the view came from.
                MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params);
            }
        });

        // The list is still empty here, so appending the cached data fills it.
        if (mThemeProtocol.loadCacheIfExists()) {
            mChannelList.addAll(mThemeProtocol.getData());
            mAdapter.notifyDataSetChanged();
        }

        if (!mThemeProtocol.isDataFreshEnough()) {
            // A stale or missing cache starts a refresh after a delay of 50.
            mSwipeLv.doRefreshing(50);
        }
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_theme);
    }
}
