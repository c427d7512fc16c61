/*
 * Custom view that shows one month as a calendar, with a year-month title, a subtitle, a weekday
 * header, and one row of seven cells per week starting on Sunday. setDateDisplay normalises to the
 * first of the month and rebuilds every cell. Each in-month cell carries a CardGridItem in its tag
 * that renderCell reads to draw the today circle and the punch dot. setCellPunchedStateByDate
 * updates one day's state and redraws it. A click clears and redraws every cell, then checks the
 * clicked one and hands it to the OnCellItemClick listener.
 */
package com.nortarix.android.thirdlib.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortarix.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 一个月的日历：标题（年月）、副标题、星期，下面每周一行，周日在最前。
 * 每一格里依次是圆形背景、日期、打卡的小圆点
 */
public class CalendarCard extends LinearLayout {

	private TextView mTitleTv;
	private TextView mSubtitleTv;
	private LinearLayout mGridLl;
	private Calendar mDateDisplay;
	private OnCellItemClick mOnCellItemClick;
	/**
	 * Holds only the visible in-month cells, in day order; padding cells before the 1st and after
	 * the last day are left out.
	 */
	private final List<CheckableLayout> mCells = new ArrayList<CheckableLayout>();

	public CalendarCard(Context context) {
		super(context);
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		// Inflates the card layout into this view, so the title, subtitle, grid and week header
		// IDs are found among its own children.
		LayoutInflater.from(context).inflate(R.layout.layout_calendar_card, this, true);
		mTitleTv = (TextView) findViewById(R.id.calendar_card_title_tv);
		mSubtitleTv = (TextView) findViewById(R.id.calendar_card_subtitle_tv);
		mGridLl = (LinearLayout) findViewById(R.id.calendar_card_grid_ll);
		LinearLayout weekLl = (LinearLayout) findViewById(R.id.calendar_card_week_ll);
		// Each weekday label gets weight 1 and zero width, so all seven share the row equally and
		// line up with the grid columns.
		for (String weekDay : getResources().getStringArray(R.array.calendar_card_week_days)) {
			TextView weekTv = new TextView(context);
			weekTv.setText(weekDay);
			weekTv.setGravity(Gravity.CENTER);
			weekTv.setTextColor(getResources().getColor(R.color.gray));
			weekLl.addView(weekTv, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// Field initialisers, including the click listener and the cell list, have already run by
		// now, so building the current month here is possible.
		setDateDisplay(Calendar.getInstance());
	}

	/**
	 * 显示 cal 所在的那个月
	 */
	public void setDateDisplay(Calendar cal) {
		// Cloned so that later changes to the caller's Calendar do not move this card.
		mDateDisplay = (Calendar) cal.clone();
		mDateDisplay.set(Calendar.DAY_OF_MONTH, 1);
		updateCells();
	}

	public Calendar getDateDisplay() {
		return mDateDisplay;
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		mOnCellItemClick = onCellItemClick;
	}

	public void setSubtitle(String subtitle) {
		mSubtitleTv.setText(subtitle);
	}

	/**
	 * date 是 yyyy-MM-dd，不在这个月的不管
	 */
	public void setCellPunchedStateByDate(String date, int state) {
		// Dates are compared as yyyy-MM-dd text; a date outside this month matches no cell, and
		// the call changes nothing.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (CheckableLayout cell : mCells) {
			CardGridItem item = (CardGridItem) cell.getTag();
			// Every cell is checked, so a date that appears once updates exactly one cell.
			if (format.format(item.getDate().getTime()).equals(date)) {
				item.setPunchedState(state);
				renderCell(cell);
			}
		}
	}

	private void updateCells() {
		mTitleTv.setText(getContext().getString(R.string.tv_calendar_card_title,
				mDateDisplay.get(Calendar.YEAR), mDateDisplay.get(Calendar.MONTH) + 1));
		// The subtitle is cleared on every rebuild, so callers must set it again after changing
		// the month.
		mSubtitleTv.setText("");
		mGridLl.removeAllViews();
		mCells.clear();

		Calendar today = Calendar.getInstance();
		// Number of blank cells before the 1st; for a month starting on Wednesday, DAY_OF_WEEK is
		// 4 and SUNDAY is 1, giving 3.
		int offset = mDateDisplay.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = mDateDisplay.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Rounds up to whole weeks; with offset 3 and 31 days, (3 + 31 + 6) / 7 = 5 rows.
		int rows = (offset + days + 6) / 7;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int r = 0; r < rows; r++) {
			LinearLayout rowLl = new LinearLayout(getContext());
			rowLl.setOrientation(HORIZONTAL);
			for (int c = 0; c < 7; c++) {
				CheckableLayout cell = (CheckableLayout) inflater.inflate(R.layout.layout_calendar_card_cell, rowLl, false);
				// Zero width with weight 1 gives seven equal columns, while the height is kept
				// from the cell layout.
				rowLl.addView(cell, new LayoutParams(0, cell.getLayoutParams().height, 1));
				// Maps the grid position to a day of the month; with offset 3, row 0 column 3
				// gives 0 + 3 - 3 + 1 = 1.
				int day = r * 7 + c - offset + 1;
				// Padding cells stay in the row as INVISIBLE so the columns keep their width, but
				// they get no tag, no listener, and no place in mCells.
				if (day < 1 || day > days) {
					cell.setVisibility(View.INVISIBLE);
					continue;
				}
				Calendar date = (Calendar) mDateDisplay.clone();
				date.set(Calendar.DAY_OF_MONTH, day);
				// Today is matched by year and day of year, so the time of day does not matter.
				boolean isToday = date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
						&& date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
				cell.setTag(new CardGridItem(date, isToday));
				cell.setOnClickListener(mCellClickListener);
				renderCell(cell);
				mCells.add(cell);
			}
			mGridLl.addView(rowLl, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * 今天有蓝色圆底；打够了是黄点，打了没够是灰点，没打没有点
	 */
	private void renderCell(CheckableLayout cell) {
		CardGridItem item = (CardGridItem) cell.getTag();
		// Relies on the cell layout's shape: one child container holding the circle, day text and
		// dot, in that order.
		ViewGroup content = (ViewGroup) cell.getChildAt(0);
		ImageView circleIv = (ImageView) content.getChildAt(0);
		TextView dayTv = (TextView) content.getChildAt(1);
		ImageView dotIv = (ImageView) content.getChildAt(2);

		dayTv.setText(String.valueOf(item.getDayOfMonth()));
		if (item.isCurrentDay()) {
			circleIv.setImageResource(R.drawable.dot_focused);
			circleIv.setVisibility(View.VISIBLE);
			dayTv.setTextColor(getResources().getColor(R.color.white));
		} else {
			circleIv.setImageDrawable(null);
			circleIv.setVisibility(View.INVISIBLE);
			dayTv.setTextColor(getResources().getColor(R.color.text_black));
		}
		// Only states 1 and 0 draw a dot; any other value, including the initial -1, hides it.
		if (item.getPunchedState() == 1) {
			dotIv.setImageResource(R.drawable.card_cell_circle_yellow_bg);
			dotIv.setVisibility(View.VISIBLE);
		} else if (item.getPunchedState() == 0) {
			dotIv.setImageResource(R.drawable.card_cell_circle_gray_bg);
			dotIv.setVisibility(View.VISIBLE);
		} else {
			dotIv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 只有一格是选中的：先把所有格子恢复原样，再交给 OnCellItemClick 画选中的样子
	 */
	private final OnClickListener mCellClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every cell is unchecked and redrawn first, so at most one cell stays checked and any
			// selected styling the listener applied earlier is wiped.
			for (CheckableLayout cell : mCells) {
				cell.setChecked(false);
				renderCell(cell);
			}
			CheckableLayout cell = (CheckableLayout) v;
			cell.setChecked(true);
			if (mOnCellItemClick != null) {
				mOnCellItemClick.onCellClick(cell, (CardGridItem) cell.getTag());
			}
		}
	};
}
