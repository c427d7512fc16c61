/*
 * ViewPager that shows one CalendarCard per month. A fixed page count places the current month at
 * CURRENT_MONTH_POSITION, with about a hundred years of months before it and only the next month
 * after. The inner adapter creates a card for each page on demand, keeps live cards in a
 * SparseArray keyed by position, and drops them when the pager destroys them. The click listener
 * is stored here so that cards created later also receive it.
 */
package com.nortarix.android.thirdlib.wt.calendarcard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * 按月翻页的日历，一页一个 CalendarCard。本月在 CURRENT_MONTH_POSITION，
 * 往前一百年，往后只有下个月一页
 */
public class CalendarCardPager extends ViewPager {

	public static final int PAGE_COUNT = 1200;
	/**
	 * 1200 pages with the current month at 1198 leave 1198 earlier months and one later month, at
	 * position 1199.
	 */
	public static final int CURRENT_MONTH_POSITION = PAGE_COUNT - 2;

	private CardPagerAdapter mCardPagerAdapter;
	private OnCellItemClick mOnCellItemClick;

	public CalendarCardPager(Context context) {
		super(context);
		init();
	}

	public CalendarCardPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mCardPagerAdapter = new CardPagerAdapter();
		setAdapter(mCardPagerAdapter);
		// Without animation, so the pager opens directly on the current month.
		setCurrentItem(CURRENT_MONTH_POSITION, false);
	}

	public CardPagerAdapter getCardPagerAdapter() {
		return mCardPagerAdapter;
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		mOnCellItemClick = onCellItemClick;
		// Only live cards are updated here; cards created later pick up the stored listener in
		// instantiateItem.
		for (int i = 0; i < mCardPagerAdapter.mCards.size(); i++) {
			mCardPagerAdapter.mCards.valueAt(i).setOnCellItemClick(onCellItemClick);
		}
	}

	public void selectPreviousMonth() {
		// Bounds checks keep the index within 0 to PAGE_COUNT - 1.
		if (getCurrentItem() > 0) {
			setCurrentItem(getCurrentItem() - 1, true);
		}
	}

	public void selectNextMonth() {
		if (getCurrentItem() < PAGE_COUNT - 1) {
			setCurrentItem(getCurrentItem() + 1, true);
		}
	}

	/**
	 * 回到本月
	 */
	public void resetCalendarCardPager() {
		setCurrentItem(CURRENT_MONTH_POSITION, true);
	}

	/**
	 * 设置当前这一页的副标题
	 */
	public void setCardSubtitle(String subtitle) {
		CalendarCard card = mCardPagerAdapter.getCurrentCalendarCard();
		if (card != null) {
			card.setSubtitle(subtitle);
		}
	}

	public class CardPagerAdapter extends PagerAdapter {

		/**
		 * Holds only the pages the pager currently keeps alive, so a lookup for any other position
		 * returns null.
		 */
		private final SparseArray<CalendarCard> mCards = new SparseArray<CalendarCard>();

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page's month is this month shifted by the distance from CURRENT_MONTH_POSITION;
			// for example, position 1197 is last month and 1199 is next month.
			Calendar month = Calendar.getInstance();
			// Moving to day 1 before adding months means the day never has to be clamped; for
			// example, the 31st plus one month could otherwise land on a shorter month's last day.
			month.set(Calendar.DAY_OF_MONTH, 1);
			month.add(Calendar.MONTH, position - CURRENT_MONTH_POSITION);
			CalendarCard card = new CalendarCard(getContext());
			card.setDateDisplay(month);
			card.setOnCellItemClick(mOnCellItemClick);
			container.addView(card);
			mCards.put(position, card);
			return card;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Keeps mCards in step with the pager, so setOnCellItemClick and
			// getCurrentCalendarCard only see cards that are still attached.
			mCards.remove(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public CalendarCard getCurrentCalendarCard() {
			// Null when the current page has not been instantiated yet, which is why
			// setCardSubtitle checks for null.
			return mCards.get(getCurrentItem());
		}
	}
}
