/*
 * Callback from CalendarCard when a day cell is tapped, delivered after the clicked cell has been
 * checked.
 */
package com.nortarix.android.thirdlib.wt.calendarcard;

import android.view.View;

/**
 * 点了日历上的某一天，v 是那一格（CheckableLayout）
 */
public interface OnCellItemClick {

	void onCellClick(View v, CardGridItem item);
}
