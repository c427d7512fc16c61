/*
 * Shows one sense item in a pull-to-refresh list. Its id comes from the launching intent's data
 * URI or, failing that, from the "sense_id" extra. onCreate resolves the id, fills the GET
 * protocol's URL argument and shows any cached result, then refreshes when the data is not fresh
 * enough. Each successful response passes through updateListView, which closes the screen for a
 * destroyed item or replaces the adapter's items with a one-element list. The owner callback gives
 * the adapter this activity and the sense path; removing the item clears the cache and closes the
 * screen shortly after.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SenseDetailInfoAvtivity extends BaseActivity implements View.OnClickListener {
	private long mSenseId;
	private ListView senseInfoListView;
	private ChannelInfoDetailAdapter senseInfoListViewadapter;
	private SwipeRefreshListView mSwipeLv;

	CommonSenseViewCreator.SenseListOwner mSenseListOwner = new CommonSenseViewCreator.SenseListOwner() {
		@Override
		public void removeItem(String senseId) {
			// Clearing the cache keeps loadCacheIfExists from showing the removed item on a later
			// visit; the close waits 200 ms.
			mSenseDetailProtocol.clearCache();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 200);
		}

		@Override
		public CommonSenseViewCreator.SenseListAdapter getAdaptar() {
			return senseInfoListViewadapter;
		}

		@Override
		public Activity getActivity() {
			return SenseDetailInfoAvtivity.this;
		}

		@Override
		public String getRefencePath() {
			// The reference path is built from the id resolved in onCreate, so it reflects
			// whichever of URI or extra supplied it.
			return SameUrlHandler.getSameSenseUriString(mSenseId);
		}
	};

	private List<ChannelSenseDto> mSenseList = new ArrayList<>();

	/**
	 * The "%s" is filled from urlArgs, which onCreate sets before any request or cache load.
	 * onDone stops the refresh spinner once a request ends, and onSuccess redraws from the
	 * protocol's stored data.
	 */
	private HttpAPI.Protocol<ChannelSenseDto> mSenseDetailProtocol = mHttp.createGetDTOProtocol(
			"/sense/%s", ChannelSenseDto.class,
			new HttpAPI.Listener<ChannelSenseDto>() {
				@Override
				public void onDone() {
					super.onDone();
					mSwipeLv.setRefreshing(false);
				}

				@Override
				public void onSuccess(ChannelSenseDto result, String message) {
					super.onSuccess(result, message);
					updateListView();
				}
			});

	private void updateListView() {
		if (mSenseDetailProtocol.getData() != null) {
            ChannelSenseDto detailDto = mSenseDetailProtocol.getData();
            if (detailDto != null) {
                // A destroyed item is reported with a toast and the screen closes instead of
                // showing it.
                if (detailDto.destroyed == 1) {
                    ToastUtil.showToast(this, getString(R.string.sense_already_desotyed), Toast.LENGTH_SHORT);
                    finish();
                } else {
			        // A new single-element list each time makes the adapter hold only the latest
			        // DTO, never an accumulation.
			        mSenseList = new ArrayList<>();
			        mSenseList.add(mSenseDetailProtocol.getData());
			        senseInfoListViewadapter.setItems(mSenseList);
                }
            }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sense_detail_info);

		// update mSenseId
        Uri uri = getIntent().getData();
        // A URI that is not a sense URL only shows a toast and leaves mSenseId at 0, so the extra
        // below is tried next.
        if (uri != null) {
            if (SameUrlHandler.isSenseUrl(uri)) {
                mSenseId = SameUrlHandler.getSenseIdFromUrl(uri);
            } else {
                ToastUtil.showToast(this,"URI非法",Toast.LENGTH_LONG);
            }
        }

        // A missing or empty extra becomes "0", so the request is built with id 0; a non-numeric
        // extra makes Long.parseLong throw NumberFormatException.
        if (mSenseId <= 0) {
			String senseId = getIntent().getStringExtra("sense_id") ;
			if (TextUtils.isEmpty(senseId)) {
				senseId = "0";
			}
			mSenseId = Long.parseLong(senseId) ;
		}

		mSenseDetailProtocol.urlArgs = new Object[] {mSenseId};

		mSwipeLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
		senseInfoListViewadapter = new ChannelInfoDetailAdapter(mSenseListOwner, null, null, mHttp);
		senseInfoListView = mSwipeLv.getRefreshableView();
		mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSenseDetailProtocol.request();
			}
		});

		mSwipeLv.setHasLoadMore(false);
		senseInfoListView.setAdapter(senseInfoListViewadapter);
		// Cached data is drawn at once, before any network reply arrives.
		if (mSenseDetailProtocol.loadCacheIfExists()) {
			updateListView();
		}

		// Only absent or stale data starts a refresh here.
		if (!mSenseDetailProtocol.isDataFreshEnough()) {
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

	/**
	 * The id travels as a string extra, which onCreate parses when the intent carries no sense
	 * URI.
	 */
	public static void start(Context context, String senseId) {
		Intent i = new Intent(context, SenseDetailInfoAvtivity.class);
		i.putExtra("sense_id", senseId);
		context.startActivity(i);
	}

}
