/*
 * Shows the current user's blocked users, fetched from /user/<id>/unblacklist, in a
 * pull-to-refresh list. Each refresh rebuilds the URL from the current user id before requesting
 * again. When the screen is destroyed, the cached GET response for that URL is cleared.
 */
package com.nortarix.android.activity;

import android.os.Bundle;

import com.nortarix.android.R;
import com.nortarix.android.adapter.BlackListAdapter;
import com.nortarix.android.bean.UserListDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

public class BlackListManageActivity extends BaseActivity {

    private BlackListAdapter mAdapter;
    private SwipeRefreshListView mSwipeLv;
    private UserListDto mBlackListDto;

    /**
     * Created in initProtocol and null before then, which is why the refresh listener checks it.
     */
    private HttpAPI.Protocol<UserListDto> mBlackListProtocol;

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_blacklist_manage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list_manage);
        // initUI runs first because the request callbacks use mAdapter and mSwipeLv.
        initUI();
        initProtocol();
    }

    private void initProtocol() {
        mBlackListProtocol = mHttp.createGetDTOProtocol(String.format("/user/%s/unblacklist", LocalUserInfoUtils.getSharedInstance().getUserId()), UserListDto.class, new HttpAPI.Listener<UserListDto>() {

            @Override
            public void onSuccess(UserListDto dto, String msg) {
                super.onSuccess(dto, msg);
                mBlackListDto = dto;
                // The adapter gets the users list as received, which may be null, just as it
                // starts with null in initUI.
                mAdapter.setData(mBlackListDto.users);
            }

            @Override
            public void onDone() {
                super.onDone();
                // Stops the refresh spinner once the request is done.
                mSwipeLv.setRefreshing(false);
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
            }
        });
        mBlackListProtocol.request();
    }

    private void initUI() {
        mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mBlackListProtocol != null) {
                    // Rebuilt on each pull so the request follows the current user id.
                    mBlackListProtocol.urlTemplate = String.format("/user/%s/unblacklist", LocalUserInfoUtils.getSharedInstance().getUserId());
                    mBlackListProtocol.request();
                }
            }
        });
        mSwipeLv.setHasLoadMore(false);
        mAdapter = new BlackListAdapter(this, null, mHttp);
        mSwipeLv.getRefreshableView().setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on initProtocol having run in onCreate; it drops the cached response so the next
        // visit fetches fresh data.
        HttpAPI.clearGetCache(mBlackListProtocol.getUrl());
    }
}
