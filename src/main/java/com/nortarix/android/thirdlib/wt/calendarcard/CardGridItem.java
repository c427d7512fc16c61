/*
 * One day of the calendar grid: its date, whether it is today, and a mutable punch state that
 * drives the dot CalendarCard draws.
 */
package com.nortarix.android.thirdlib.wt.calendarcard;

import java.util.Calendar;

/**
 * 日历上的一天
 */
public class CardGridItem {

	/**
	 * The Calendar is stored as given; CalendarCard passes in its own clone for each day.
	 */
	private final Calendar date;
	private final boolean currentDay;
	/**
	 * -1 没有打卡，0 打了但没到每天的次数，1 打够了
	 */
	private int punchedState = -1;

	public CardGridItem(Calendar date, boolean currentDay) {
		this.date = date;
		this.currentDay = currentDay;
	}

	public Calendar getDate() {
		return date;
	}

	public int getDayOfMonth() {
		return date.get(Calendar.DAY_OF_MONTH);
	}

	public boolean isCurrentDay() {
		return currentDay;
	}

	public int getPunchedState() {
		return punchedState;
	}

	public void setPunchedState(int punchedState) {
		this.punchedState = punchedState;
	}
}
