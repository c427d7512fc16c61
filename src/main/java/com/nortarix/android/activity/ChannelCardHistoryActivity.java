/*
 * Shows one user's punch-card records for a channel as a month calendar pager above a list or grid
 * of records. start() opens a web page when the channel config has a link; otherwise it launches
 * this screen with the channel id, layout style, user id and name. initUI posts lazyLoad 100 ms
 * later to build the pager and adapter, then each page change, resume or forced refresh requests
 * one month through the shared "get_history" protocol, cancelling any request already in flight.
 * Results go to onDataRefreshed, which fills the adapter, marks calendar cells from per-day
 * counts, highlights today and sets the pager subtitle.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.CardHistoryNormalAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.CardHistoryItemDto;
import com.nortarix.android.bean.CardHistoryNormalDto;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.thirdlib.wt.calendarcard.CalendarCard;
import com.nortarix.android.thirdlib.wt.calendarcard.CalendarCardPager;
import com.nortarix.android.thirdlib.wt.calendarcard.CardGridItem;
import com.nortarix.android.thirdlib.wt.calendarcard.CheckableLayout;
import com.nortarix.android.thirdlib.wt.calendarcard.OnCellItemClick;
import com.nortarix.android.utils.CalendarUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.Util;
import com.nortarix.android.widget.HeaderGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCardHistoryActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private String mChannelId;
	private HeaderGridView mHistoryGv;
	private CardHistoryNormalAdapter mHistoryAdapter;
	private List<CardHistoryItemDto> mHistoryDatas;
	private ListView mHistoryLv;
	private CalendarCardPager mCalendarCardPager;
	/**
	 * Per-day record counts keyed by "yyyy-MM-dd"; cleared and rebuilt by updateCellState for each
	 * result set.
	 */
	private Map<String, Integer> mPunchCount = new HashMap<String, Integer>();
	private View mPreviousMonthBtn;
	private View mNextMonthBtn;
	/**
	 * Config from the last response; updateCellState and updateSubtitle read limit_times and the
	 * unit from it.
	 */
	ChannelDetailConfigDto mChannelConfig;
	private TextView mRightTv;
	View mEmptyView;
	View mFutureView;
	View mLoadingView;
	private String mUserName;
	long mUserId;
	String mStyle;

	/**
	 * The URL takes user id, channel id, end and start timestamps in seconds, in that order, and
	 * urlArgs is replaced before every request. The "get_history" key lets stopKeyedRequest cancel
	 * an earlier month's request, so only the latest response reaches onDataRefreshed.
	 */
	private HttpAPI.Protocol<CardHistoryNormalDto> mCardHistoryProtocol = mHttp.withKeyedRequest("get_history").createGetDTOProtocol("/user/%s/channel/%s/punch?end_dt=%s&start_dt=%s", CardHistoryNormalDto.class,
			new HttpAPI.Listener<CardHistoryNormalDto>() {

				@Override
				public void onSuccess(final CardHistoryNormalDto dto, String message) {
					super.onSuccess(dto, message);
					onDataRefreshed(dto);
				}
			});

	/**
	 * A non-empty config link wins and opens WebViewActivity with uid and channel_id appended.
	 * Otherwise a null config or mode 0 or 1 gives the "list" style, and any other mode, such as
	 * 2, gives "grid". The channel id is sent as a String because onCreate reads it back with
	 * getStringExtra.
	 */
	public static void start(Context context, ChannelDetailConfigDto config, long channelId, long userId, String userName) {
		if (config != null && StringUtils.isNotEmpty(config.link)) {
			Intent i = new Intent(context, WebViewActivity.class);
			i.putExtra("url", Util.attachUrlQuery(config.link,
					"uid", Long.toString(userId),
					"channel_id", Long.toString(channelId)));
			context.startActivity(i);
		} else {
			String style;
			if (config != null && config.mode != 0 && config.mode != 1) {
				style = "grid";
			} else {
				style = "list";
			}
			Intent i = new Intent(SameApplication.sameApp, ChannelCardHistoryActivity.class);
			i.putExtra("channel_id", "" + channelId);
			i.putExtra("style", style);
			i.putExtra("user_id", userId);
			i.putExtra("user_name", userName);
			context.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_card_settings);

		mChannelId = getIntent().getStringExtra("channel_id");
		// A user_id of 0, which is also the default when the extra is absent, falls back to the
		// locally signed-in user.
		mUserId = getIntent().getLongExtra("user_id", 0);
		if (mUserId == 0) {
			mUserId = LocalUserInfoUtils.getSharedInstance().getUserId();
		}
		mStyle = getIntent().getStringExtra("style");
		mUserName = getIntent().getStringExtra("user_name");

		// finish() does not return from onCreate, so initUI still runs after it.
		if (TextUtils.isEmpty(mChannelId)) {
			finish();
		}

		initUI();
	}

	@Override
	protected String getBaseTitle() {
		return TextUtils.isEmpty(mUserName) ? getString(R.string.tv_punch_card_history) : getString(R.string.tv_punch_card_history_user, mUserName);
	}

	private void initUI() {
		mEmptyView = findViewById(R.id.content_empty);
		mFutureView = findViewById(R.id.content_cannot_go_future);
		mLoadingView = findViewById(R.id.content_loading);
		mRightTv = getBaseRightTextView();
		mRightTv.setVisibility(View.VISIBLE);
		mRightTv.setText(R.string.tv_back_to_current_month);
		mRightTv.setOnClickListener(this);

		mPreviousMonthBtn = findViewById(R.id.previous_month_tv);
		mPreviousMonthBtn.setOnClickListener(this);
		mNextMonthBtn = findViewById(R.id.next_month_tv);
		mNextMonthBtn.setOnClickListener(this);

		// Until lazyLoad runs, mCalendarCardPager, mHistoryLv and mHistoryAdapter are null;
		// onResume checks the pager for that reason.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lazyLoad();
			}
		}, 100);
	}

	/**
	 * Only a response with at least one record and a channel config counts as data. The adapter
	 * update is posted at 100 ms, and cell state, highlight and subtitle at 200 ms, so they run
	 * after the adapter holds the new records. Anything else clears the adapter and shows either
	 * the future or the empty view. The loading view is hidden on both paths.
	 */
	void onDataRefreshed(final CardHistoryNormalDto dto){
		if (dto != null && dto.results != null && dto.results.size() > 0 && dto.channel_config != null) {
			mHistoryDatas = dto.results;
			mChannelConfig = dto.channel_config;
			mHistoryLv.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHistoryAdapter.setConfig(mChannelConfig);
					mHistoryAdapter.setDatas(dto.results);
				}
			}, 100);
			// 本月的数据，根据时间特殊状态
			mHistoryLv.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateCellState();
					// initial=true keeps setHightlight from showing the "no record" toast when
					// today has no records.
					setHightlight(Calendar.getInstance(), true);
					updateSubtitle(dto);
				}
			}, 200);

			mEmptyView.setVisibility(View.GONE);
			mFutureView.setVisibility(View.GONE);
		} else {
			mHistoryDatas = new ArrayList<CardHistoryItemDto>();
			// The config is kept even with no records, so updateSubtitle can still pick the
			// subtitle for the channel's mode.
			mChannelConfig = dto != null ? dto.channel_config : null;
			mHistoryAdapter.setDatas(mHistoryDatas);
			mHistoryAdapter.setConfig(null);
			// Pages past the current month show the cannot-go-future view rather than the empty view.
			if(mCalendarCardPager.getCurrentItem() > CalendarCardPager.CURRENT_MONTH_POSITION){
				mFutureView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}else{
				mFutureView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
			updateSubtitle(dto);
		}
		mLoadingView.setVisibility(View.GONE);

	}

	void lazyLoad() {
		FrameLayout fl = (FrameLayout) findViewById(R.id.calendar_punch_card_pager_container);
		mCalendarCardPager = new CalendarCardPager(this);
		// Index 0 adds the pager as the first child of the container, beneath the other children
		// of the FrameLayout.
		fl.addView(mCalendarCardPager, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mCalendarCardPager.setOnCellItemClick(new OnCellItemClick() {
			@Override
			public void onCellClick(View v, CardGridItem item) {
				// The cell layout's first child is a ViewGroup holding the background image, the
				// day text and the dot at indices 0, 1 and 2. Days other than today get a gray
				// circle for punched state -1 and a yellow one for state 1. Other states leave the
				// image resource unchanged.
				if (v instanceof CheckableLayout) {
					CheckableLayout vl = (CheckableLayout) v;
					ImageView itemIv = (ImageView) ((ViewGroup) vl.getChildAt(0)).getChildAt(0);
					itemIv.setVisibility(View.VISIBLE);
					if ((item == null || !item.isCurrentDay())) {
						if (item != null && item.getPunchedState() == -1) {
							itemIv.setImageResource(R.drawable.card_cell_circle_gray_bg);
						} else if (item != null && item.getPunchedState() == 1) {
							itemIv.setImageResource(R.drawable.card_cell_circle_yellow_bg);
						}
					}
					TextView itemTv = (TextView) ((ViewGroup) vl.getChildAt(0)).getChildAt(1);
					itemTv.setTextColor(getResources().getColor(R.color.white));
					((ImageView) ((ViewGroup) vl.getChildAt(0)).getChildAt(2)).setImageResource(R.drawable.card_cell_dot_white);
				}
				// The tapped day goes through setHightlight with initial=false, so a day with no
				// records shows a toast.
				setHightlight(item.getDate(), false);
			}
		});
		mCalendarCardPager.setOnPageChangeListener(this);

		mHistoryAdapter = new CardHistoryNormalAdapter(this, null);
		mHistoryLv = (ListView) findViewById(R.id.calendar_history_lv);
		mHistoryGv = (HeaderGridView) findViewById(R.id.calendar_history_gv);
		// Only the exact style "list" uses the ListView; any other value, including null, uses the
		// grid. Both views share one adapter.
		if ("list".equals(mStyle)) {
			mHistoryGv.setVisibility(View.GONE);
			mHistoryLv.setAdapter(mHistoryAdapter);
		} else {
			mHistoryLv.setVisibility(View.GONE);
			mHistoryGv.setAdapter(mHistoryAdapter);
		}
		fl.setVisibility(View.VISIBLE);
		// The first load always covers the current month.
		requestCardData(Calendar.getInstance());
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(mCalendarCardPager != null){
			requestCardData(Calendar.getInstance());
		}
	}

	@Override
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
			case R.id.previous_month_tv:
				mCalendarCardPager.selectPreviousMonth();
				break;
			case R.id.next_month_tv:
				mCalendarCardPager.selectNextMonth();
				break;
			case R.id.action_bar_right_tv:
				// The action-bar text ("back to current month") resets the pager to the current
				// month.
				mCalendarCardPager.resetCalendarCardPager();
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		CalendarCard card = mCalendarCardPager.getCardPagerAdapter().getCurrentCalendarCard();
		Calendar calendar = card.getDateDisplay();
		requestCardData(calendar);
	}

	private void requestCardData(Calendar calendar) {

		Date firstDayOfMonth = CalendarUtils.getFirstDayDateOfMonth(calendar);
		Date lastDayOfMonth = CalendarUtils.getLastDayDateOfMonth(calendar);
		// The range is from the first to the last day of calendar's month, converted from
		// milliseconds to seconds.
		mCardHistoryProtocol.urlArgs = new String[]{"" + mUserId, mChannelId, "" + (lastDayOfMonth.getTime() / 1000), "" + (firstDayOfMonth.getTime() / 1000)};
		mHttp.stopKeyedRequest("get_history");
		mCardHistoryProtocol.request();
		mEmptyView.setVisibility(View.GONE);
		mFutureView.setVisibility(View.GONE);
		// The loading view appears only when no records are held, so the previous month's list
		// stays visible while the new month loads.
		if( mHistoryDatas == null || mHistoryDatas.size() == 0 ){
			mLoadingView.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Same request as requestCardData, but for the card on screen. It drops the cached GET
	 * response for that URL first, so the result comes from the server, and it always shows the
	 * loading view.
	 */
	public void requestCardDataByForce(){
		CalendarCard card = mCalendarCardPager.getCardPagerAdapter().getCurrentCalendarCard();
		Calendar calendar = card.getDateDisplay();
		Date firstDayOfMonth = CalendarUtils.getFirstDayDateOfMonth(calendar);
		Date lastDayOfMonth = CalendarUtils.getLastDayDateOfMonth(calendar);
		mCardHistoryProtocol.urlArgs = new String[]{"" + mUserId, mChannelId, "" + (lastDayOfMonth.getTime() / 1000), "" + (firstDayOfMonth.getTime() / 1000)};
		HttpAPI.clearGetCache(mCardHistoryProtocol.getUrl());
		mHttp.stopKeyedRequest("get_history");
		mCardHistoryProtocol.request();
		mEmptyView.setVisibility(View.GONE);
		mFutureView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);

	}

	/**
	 * Each record's created_at is formatted to a day key and counted. A day is marked 1 when its
	 * count reaches limit_times, otherwise 0. For example, with limit_times 2, three records on
	 * one day give state 1 and a single record gives 0. Days without records are not touched, and
	 * nothing runs when there are no records.
	 */
	private void updateCellState() {
		if (mHistoryDatas != null && mHistoryDatas.size() > 0) {
			mPunchCount.clear();
			for (CardHistoryItemDto item : mHistoryDatas) {
				String date = StringUtils.formatDate("" + item.created_at, "yyyy-MM-dd");
				mPunchCount.put(date, mPunchCount.get(date) == null ? 1 : mPunchCount.get(date) + 1);
			}

			CalendarCard card = mCalendarCardPager.getCardPagerAdapter().getCurrentCalendarCard();
			for (String date : mPunchCount.keySet()) {
				card.setCellPunchedStateByDate(date, mPunchCount.get(date) >= mChannelConfig.limit_times ? 1 : 0);
			}
		}
	}

	private void setHightlight(Calendar cal, final boolean initial) {
		if (mHistoryDatas != null) {
			// The range runs from begin for cal's day to 86400 seconds later. A record matches
			// when begin <= created_at < end.
			final long begin = StringUtils.getSpecificDayTimestampSeconds(cal);
			final long end = begin + 60 * 60 * 24;
			mHistoryLv.post(new Runnable() {
				@Override
				public void run() {
					mHistoryAdapter.setHightlightRange(begin, end);
				}
			});

			// Keeps the smallest matching index, so the list scrolls to the first record of that
			// day.
			int minI = Integer.MAX_VALUE;
			for (int i = 0; i < mHistoryDatas.size(); i++) {
				CardHistoryItemDto dto = mHistoryDatas.get(i);
				if (dto.created_at >= begin && dto.created_at < end) {
					minI = Math.min(i, minI);
				}
			}

			if (minI != Integer.MAX_VALUE) {
				final int pos = minI;
				mHistoryLv.post(new Runnable() {
					@Override
					public void run() {
						if ("list".equals(mStyle)) {
							// Scrolls so the record sits 10 dp from the top, over 250 ms.
							mHistoryLv.smoothScrollToPositionFromTop(pos, DisplayUtils.dip2px(getActivity(), 10), 250);
						} else {
							mHistoryGv.smoothScrollToPositionFromTop(pos, DisplayUtils.dip2px(getActivity(), 10), 250);
						}
					}
				});

			} else {
				// No record on that day: tapped days show a toast with the date, but the initial
				// highlight stays silent.
				if (!initial) {
					ToastUtil.showToast(getActivity(), getString(R.string.toast_no_card_record, StringUtils.formatDate(Long.toString(cal.getTimeInMillis() / 1000), "yyyy-MM-dd")), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	private void updateSubtitle(CardHistoryNormalDto dto) {
		// Mode 1 sums value1 across records, skipping values that are not numbers, so "2.5", "abc"
		// and "1" give 3.5. Other modes count the records. A null response or config returns
		// without touching the subtitle. Modes other than 0, 1 and 2 leave it unchanged. The
		// mode-1 unit comes from mChannelConfig, which onDataRefreshed sets before this runs.
		float total = 0;
		if (dto != null && dto.results != null && dto.results.size() > 0 && dto.channel_config != null) {
			if ("1".equals("" + dto.channel_config.mode)) {
				for (CardHistoryItemDto item : dto.results) {
					if (item.content != null && StringUtils.isFloatNumeric(item.content.value1)) {
						total += Float.valueOf(item.content.value1);
					}
				}
			} else {
				total = dto.results.size();
			}
		}
		if (dto == null || dto.channel_config == null) {
			return;
		}
		if ("1".equals("" + dto.channel_config.mode)) {
			mCalendarCardPager.setCardSubtitle(getString(R.string.tv_number_punch_total, StringUtils.formatValueAsFloat(total), mChannelConfig.getUnit1()));
		} else if ("2".equals("" + dto.channel_config.mode)) {
			mCalendarCardPager.setCardSubtitle(getString(R.string.tv_picture_punch_total, StringUtils.formatValueAsFloat(total)));
		} else if ("0".equals("" + dto.channel_config.mode)) {
			mCalendarCardPager.setCardSubtitle(getString(R.string.tv_one_key_punch_total, StringUtils.formatValueAsFloat(total)));
		}
	}

	/**
	 * True when the history shown belongs to the signed-in user.
	 */
	public boolean checkUser() {
		return mUserId == LocalUserInfoUtils.getSharedInstance().getUserId();
	}

}
