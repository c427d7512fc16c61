/*
 * Shows the channels the signed-in user has created in a pull-to-refresh list and either opens a
 * tapped channel or returns it to the caller. onCreate reads the request code and preferences,
 * then initUI builds the views and listeners, and only then does initProtocol set the user id and
 * start the first refresh, because it uses the list view that initUI assigns. Each refresh fetches
 * the channel list, and the response listener either creates the adapter or reloads it. A
 * preference flag controls whether the add-channel button is shown and is set when that button is
 * tapped.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.MyCreateChannelsAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.MyCreateChannelItemDto;
import com.nortarix.android.bean.MyOwnChannelsDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MyCreateChannelsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mRightTv;
    /**
     * Zero when the launching intent has no "requestCode" extra; any non-zero value makes a tapped
     * channel be returned as a result instead of opened.
     */
    private int mRequestCode;
    private SharedPreferences mPrefs;
    /**
     * Created on the first add-channel tap and reused for later taps.
     */
    private SharedPreferences.Editor mEditor;
    private SwipeRefreshListView mChannelsLv;
    private MyCreateChannelsAdapter mMyAdapter;

    /**
     * The single %s in the path is filled from urlArgs, which initProtocol sets to the current
     * user id before the first request.
     */
    private HttpAPI.Protocol<MyOwnChannelsDto> mMyChannels = mHttp.createGetDTOProtocol(
            "/user/%s/own/channels", MyOwnChannelsDto.class,
            new HttpAPI.Listener<MyOwnChannelsDto>() {

                @Override
                public void onSuccess(MyOwnChannelsDto result, String message) {
                    super.onSuccess(result, message);
                    // The adapter is built from the first response only; later refreshes push new
                    // data into the same instance.
                    if (mMyAdapter == null) {
                        mMyAdapter = new MyCreateChannelsAdapter(MyCreateChannelsActivity.this,
                                result.own_channels);
                    } else {
                        mMyAdapter.setData(result.own_channels);
                    }
                    mChannelsLv.getRefreshableView().setAdapter(mMyAdapter);
                }

                @Override
                public void onDone() {
                    super.onDone();
                    // Clears the refreshing indicator that the pull gesture or doRefreshing turned
                    // on.
                    mChannelsLv.setRefreshing(false);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_create_channels);

        mRequestCode = getIntent().getIntExtra("requestCode", 0);
        mPrefs = PreferencesUtils.getPrefs(this);

        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_my_channels);
    }

    private void initUI() {
        mRightTv = getBaseRightTextView();
        mRightTv.setText(R.string.btn_add_channel);
        mRightTv.setTextColor(getResources().getColor(R.color.text_blue));

        // Once the flag has been stored by a tap in onClick, the add button stays hidden on every
        // later visit.
        boolean isMyChannelsAdded = mPrefs.getBoolean("key_my_create_channel_added", false);
        if (isMyChannelsAdded) {
            mRightTv.setVisibility(View.GONE);
        } else {
            mRightTv.setVisibility(View.VISIBLE);
        }

        mRightTv.setOnClickListener(this);

        mChannelsLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        mChannelsLv.setHasLoadMore(false);
        mChannelsLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mMyChannels.request();
            }
        });
        mChannelsLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against taps that arrive before the first response or that fall outside
                // the adapter's range.
                if (mMyAdapter == null || (position < 0 || position >= mMyAdapter
                        .getCount())) {
                    return;
                }

                MyCreateChannelItemDto item = (MyCreateChannelItemDto) mMyAdapter.getItem
                        (position);
                if (item == null) {
                    return;
                }

                // Verify 0 means the channel is still under review, so only a toast is shown;
                // verify 1 with is_active 1 opens it, and any other combination is ignored.
                if (item.getVerify() == 0) {
                    Toast.makeText(MyCreateChannelsActivity.this, R.string.toast_channel_is_verifying, Toast
                            .LENGTH_SHORT).show();
                } else if (item.getVerify() == 1 && item.getIs_active() == 0) {
                    // verified but inactive channels are not opened
                } else if (item.getVerify() == 1 && item.getIs_active() == 1) {
                    onItemClicked(item);
                }
            }
        });
    }

    private void onItemClicked(MyCreateChannelItemDto item) {
        // When started for a result, the channel's id, name and icon go back to the caller and
        // this screen closes.
        if (mRequestCode != 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("channel_id", item.getId());
            returnIntent.putExtra("channel_name", item.getName());
            returnIntent.putExtra("channel_icon", item.getIcon());
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            Intent intent = new Intent(this, ChannelInfoActivity.class);
            Bundle bundle = new Bundle();
            // ChannelInfoActivity receives the id as a long, unlike the result intent above, which
            // passes getId() unchanged.
            bundle.putLong("channel_id", Long.valueOf(item.getId()));
            bundle.putString("channel_name", item
                    .getName());
            intent.putExtras(bundle);
            startActivity(intent);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("key_event_activity", MyCreateChannelsActivity.class.getName());
            MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params);
        }
    }

    private void initProtocol() {
        mMyChannels.urlArgs = new Object[]{LocalUserInfoUtils.getSharedInstance().getUserId()};
        // Must run after initUI, since mChannelsLv is null until initUI assigns it.
        mChannelsLv.doRefreshing(100L);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.action_bar_right_tv:
                mRightTv.setVisibility(View.GONE);

                // Committing the flag makes the hidden button persist across later launches, not
                // just for this screen.
                if ( mEditor == null ) {
                    mEditor = mPrefs.edit();
                }
                mEditor.putBoolean("key_my_create_channel_added", true).commit();
                Toast.makeText(MyCreateChannelsActivity.this, R.string.toast_add_channel_success,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
