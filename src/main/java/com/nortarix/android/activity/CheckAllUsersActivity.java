/*
 * Shows every viewer or every liker of the sense named by the "sense_id" extra, in a swipe list
 * with pull-to-refresh and paging. KEY_TYPE selects the mode, and that mode decides which of the
 * two protocol objects is created and which listener parses the replies. Refresh reloads from the
 * remembered first-page URL and replaces the list. Load-more fetches the stored next-page URL and
 * appends, with isLoadMore telling the shared reply path which to do. Tapping a row opens that
 * user's profile once the login check passes.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.CheckAllUsersAdapter;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpBase;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.SenseLikersProtocolNew;
import com.nortarix.android.newprotocal.SenseViewersProtocolNew;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看全部 viewer或者lover
 */
public class CheckAllUsersActivity extends BaseActivity {

    public static final int TYPE_VIEWER = 0;
    public static final int TYPE_LOVER = 1;
    public static final String KEY_TYPE = "key_type";

    private SwipeRefreshListView mSwipeLv;
    private List<UserInfo> mDatas = new ArrayList<>();
    private CheckAllUsersAdapter mAdapter;
    /**
     * Assigned only in getBaseTitle, so initProtocol and the listeners see TYPE_VIEWER until that
     * method has run.
     */
    private int mType = TYPE_VIEWER;
    private String mSenseId = "";
    /**
     * Set just before a request so its success handler appends instead of replacing. It is reset
     * after an append, and refresh also clears it.
     */
    private boolean isLoadMore = false;
    /**
     * First-page URL captured in initProtocol, so pull-to-refresh always restarts from page one.
     */
    private String mFirstPageUrl;
    /**
     * Absolute URL of the next page, formed from the base URL plus the relative "next" path of the
     * last reply.
     */
    private String mNextUrl;
    //sense viewers
    private SenseViewersProtocolNew mViewersProtocol;
    //sense lover
    private SenseLikersProtocolNew mLikersProtocol;
    private TextView mTitleTv;
    private TextView mLeftTv;
    private TextView mRightTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_all_users);
        mSenseId = getIntent().getStringExtra("sense_id");
        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        mType = getIntent().getIntExtra(KEY_TYPE, TYPE_VIEWER);
        return mType == TYPE_VIEWER ? getString(R.string.tv_all_viewers) : getString(R.string.tv_all_lovers);
    }

    private void initUI() {
        mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        mAdapter = new CheckAllUsersAdapter(this);
        mSwipeLv.setHasLoadMore(true);
        mSwipeLv.getRefreshableView().setAdapter(mAdapter);
        mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadMore = false;
                if (mType == TYPE_VIEWER) {
                    mViewersProtocol.setHttpUrl(mFirstPageUrl);
                    // Each request passes its own fixed number to connectionHttp: 60 for viewer
                    // requests and 61 for liker requests.
                    mViewersProtocol.connectionHttp(60);
                } else if (mType == TYPE_LOVER) {
                    mLikersProtocol.setHttpUrl(mFirstPageUrl);
                    mLikersProtocol.connectionHttp(61);
                }
            }
        });

        mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With no next page, the loading indicator is stopped and no request is sent.
                if (TextUtils.isEmpty(mNextUrl)) {
                    mSwipeLv.setRefreshing(false);
                    return;
                }
                isLoadMore = true;
                if (mType == TYPE_VIEWER) {
                    mViewersProtocol.setHttpUrl(mNextUrl);
                    mViewersProtocol.connectionHttp(60);
                } else if (mType == TYPE_LOVER) {
                    mLikersProtocol.setHttpUrl(mNextUrl);
                    mLikersProtocol.connectionHttp(61);
                }
            }
        });
        mSwipeLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing happens unless gotoRegister returns true.
                boolean isLogin = NotLoginUtils.gotoRegister(CheckAllUsersActivity.this);
                if (isLogin) {
                    // List positions include header rows. With one header, a tap at position 3
                    // maps to adapter item 2; taps on headers or past the end are ignored.
                    int factPos = position - mSwipeLv.getRefreshableView().getHeaderViewsCount();
                    if (factPos < 0 || factPos >= mAdapter.getCount()) {
                        return;
                    }
                    UserInfo userInfo = (UserInfo) mAdapter.getItem(factPos);
                    if (userInfo == null) return;
                    Intent i = new Intent(CheckAllUsersActivity.this, UserInfoActivity.class);
                    // The user id is passed as a String extra.
                    i.putExtra("user_id", "" + userInfo.getUserId());
                    startActivity(i);
                }
            }
        });
    }

    private void initProtocol() {
        // Only the protocol for the current mode is created; the other stays null, and its
        // listener does nothing if invoked.
        if (mType == TYPE_VIEWER) {
            mViewersProtocol = new SenseViewersProtocolNew(senseViewersRequestListener);
            // The viewers URL is built here with a page size of 30, while the likers protocol
            // builds its own URL from the sense id.
            mViewersProtocol.setHttpUrl(HttpBase.getBaseUrl() + "/sense/" + mSenseId + "/viewers?limit=30&format=json");
            mFirstPageUrl = mViewersProtocol.getHttpUrl();
            mViewersProtocol.connectionHttp(60);
        } else if (mType == TYPE_LOVER) {
            mLikersProtocol = new SenseLikersProtocolNew(senseLikersRequestListener,mSenseId);
            mFirstPageUrl = mLikersProtocol.getHttpUrl();
            mLikersProtocol.connectionHttp(61);
        }
    }

    private RequestManager.RequestListener senseViewersRequestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            if (mViewersProtocol != null) {
                mViewersProtocol.parsePackage(response);
                if (mViewersProtocol.getResults() != null && mViewersProtocol.getResults().getResults() != null) {
                    // The append is shown only through notifyDataSetChanged, without a new setData
                    // call, so it depends on mDatas being the list last handed to setData.
                    if (isLoadMore) {
                        mDatas.addAll(mViewersProtocol.getResults().getResults());
                        mAdapter.notifyDataSetChanged();
                        isLoadMore = false;
                    } else {
                        mDatas = mViewersProtocol.getResults().getResults();
                        mAdapter.setData(mDatas);
                    }
                    // A non-empty "next" path enables load-more and becomes mNextUrl; an empty one
                    // turns load-more off.
                    if (!TextUtils.isEmpty(mViewersProtocol.getResults().getNext())) {
                        mSwipeLv.setHasLoadMore(true);
                        mNextUrl = HttpBase.getBaseUrl() + mViewersProtocol.getResults().getNext();
                    } else {
                        mSwipeLv.setHasLoadMore(false);
                    }
                }
                // The spinner is stopped even when the reply held no results, and any error also
                // just stops it.
                mSwipeLv.setRefreshing(false);
            }
        }

        @Override
        public void onError(String errorMsg, int code, String url, int actionId) {
            mSwipeLv.setRefreshing(false);
        }
    };

    private RequestManager.RequestListener senseLikersRequestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            if (mLikersProtocol != null) {
                mLikersProtocol.parsePackage(response);
                if (mLikersProtocol.getResults() != null && mLikersProtocol.getResults().getResults() != null) {
                    // Handles liker pages with the same append-or-replace and next-page rules as
                    // the viewer listener.
                    if (isLoadMore) {
                        mDatas.addAll(mLikersProtocol.getResults().getResults());
                        mAdapter.notifyDataSetChanged();
                        isLoadMore = false;
                    } else {
                        mDatas = mLikersProtocol.getResults().getResults();
                        mAdapter.setData(mDatas);
                    }
                    if (!TextUtils.isEmpty(mLikersProtocol.getResults().getNext())) {
                        mSwipeLv.setHasLoadMore(true);
                        mNextUrl = HttpBase.getBaseUrl() + mLikersProtocol.getResults().getNext();
                    } else {
                        mSwipeLv.setHasLoadMore(false);
                    }
                }
                mSwipeLv.setRefreshing(false);
            }
        }

        @Override
        public void onError(String errorMsg, int code, String url, int actionId) {
            // On an error the list keeps its current data and only the spinner stops.
            mSwipeLv.setRefreshing(false);
        }
    };


}
