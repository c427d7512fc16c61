/*
 * Shows a scalar punch card in the sense list: a text summary of the most recent punch, and a
 * filled line chart of recent punch values. updatePunchData runs the base update first, then
 * rebuilds the chart on every bind from the SensePunchesDto and the user id in the holder's bound
 * data. When the punch list is null or the user id is 0, the chart gets empty data instead.
 */
package com.nortarix.android.widget.sense;

import android.content.Context;

import com.nortarix.android.R;
import com.nortarix.android.bean.PunchDto;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.widget.chart.BarLineChartBase;
import com.nortarix.android.widget.chart.ChartData;
import com.nortarix.android.widget.chart.ColorTemplate;
import com.nortarix.android.widget.chart.DataSet;
import com.nortarix.android.widget.chart.Entry;
import com.nortarix.android.widget.chart.LineChart;

import java.util.ArrayList;
import java.util.List;

public class PunchScalarSenseViewCreator extends PunchAbstractSingleSenseViewCreator {

	@Override
	protected int getPunchType() {
		return 1;
	}
	
	@Override
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_punch_scalar;
	}
	
	/**
	 * 设置摘要文字，子类可以根据punch数据改写摘要格式
	 * @param data
	 */
	@Override
	protected void updatePunchDataScalar(final CommonSenseViewCreator.ViewHolder holder, SensePunchesDto data) {
		// The text is empty when there is no recent punch or it has no content; the channel config
		// given to getScalarSummary is null when the holder has no data or channel.
		if (holder.punch_scalar_tv != null) {
			PunchDto recentPunch = data.getMostRecentPunch();
			holder.punch_scalar_tv.setText(recentPunch != null && recentPunch.content != null
					? recentPunch.content.getScalarSummary(holder.data != null && holder.data.channel != null
							? holder.data.channel.config : null) : "");
		}
	}
	
	@Override
	protected void updatePunchData(final CommonSenseViewCreator.ViewHolder holder, SensePunchesDto data){
		super.updatePunchData(holder, data);
		long user_id = holder.data.user.getUserId();
		setChartDataOnScalar(mContext,data, user_id, holder.punch_chart);
	}

	private static void setChartDataOnScalar(Context context,SensePunchesDto dto, long user_id, LineChart mChart) {
		List<PunchDto> punches = dto.getResultDates(7);
		if (punches != null && user_id != 0) {
			ArrayList<String> xVals = new ArrayList<String>();
			ArrayList<Entry> yVals = new ArrayList<Entry>();
			ArrayList<Float> tempY = new ArrayList<Float>();

			// With fewer than 7 punches, a zero-valued entry is inserted at x index 0 and count
			// shifts the real points right by one, so 4 punches give 5 entries at indices 0 to 4.
			if (punches.size() < 7) {
				yVals.add(new Entry(0, 0));
			}
			int count = yVals.size();
			for (int i = 0; i < punches.size(); i++) {
				// A null punch, or one without content, plots as 0 instead of being skipped, so
				// the indices stay aligned with the punch list.
				tempY.add((punches.get(i) != null && punches.get(i).content != null
						? punches.get(i).content.getValue1AsFloat() : 0));
			}

			for (int i = 0; i < tempY.size(); i++) {
				yVals.add(new Entry(tempY.get(i), i+count));
			}

			for (int i = 0; i < yVals.size(); i++) {
				String data_point = "";
				if (dto.total == 0) {
					data_point = (i + 1) + "";
				} else {
					// The labels count back from dto.total across all entries, the padding zero
					// included: total 10 with 5 entries gives 6, 7, 8, 9, 10. With total 0 the
					// labels are just 1 to n.
					int index = dto.total - yVals.size() + i + 1;
					data_point = index + "";
				}
				xVals.add(data_point);
			}

			// The min and max include the padding zero entry, and they become the Y range because
			// setStartAtZero is false.
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			for (Entry entry : yVals) {
				min = Math.min(entry.getVal(), min);
				max = Math.max(entry.getVal(), max);
			}

			DataSet set1 = new DataSet(yVals, 0);
			ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
			dataSets.add(set1);
			ChartData data = new ChartData(xVals, dataSets);
			ColorTemplate ct = new ColorTemplate();
			ct.addDataSetColors(new int[] { R.color.white }, context);

			mChart.unitGetter = new BarLineChartBase.UnitGetter() {

				@Override
				public String getUnit(float value) {
					// Axis values are truncated to whole numbers, so 7.9 shows as 7.
					return Integer.toString((int) value);
				}

				@Override
				public int getDPPadding() {
					return 8;
				}
			};

			mChart.setColorTemplate(ct);
			mChart.setDrawYValues(false);
			mChart.setLineWidth(5f);
			mChart.setCircleSize(3f);
			mChart.setXLegendTextSize(10f);
			mChart.setAdjustXLegend(false);
			mChart.setYLegendCount(3);
			mChart.setYLegendTextSize(10f);
			mChart.setStartAtZero(false);
			mChart.setTouchEnabled(false);
			mChart.setHighlightEnabled(false);
			mChart.setDragEnabled(false);
			mChart.setDescription("");

			mChart.setValuePaintTextSize(10f);
			mChart.setDrawYValues(false);
			// 外框线的样式
			mChart.setDrawOutline(false);
			mChart.setDrawGrid(true);
			mChart.setDrawTopYLegendEntry(true);
			mChart.setDrawUnitsInChart(true);
			mChart.setDrawUnitsInLegend(true);
			mChart.setDrawFilled(true);
			mChart.setColorsLeft(new int[] { 0xFF007AFF, 0xFF64B7FF });
			mChart.setColorsMain(new int[] { 0xFF0093FF, 0xFF7EC8FF });
			mChart.setGradientColors(new int[] { 0xFF0B82FF, 0x000B82FF });
			mChart.setYRange(min, max);
			mChart.setData(data);
			mChart.invalidate();

		} else {
			// Setting empty data and invalidating clears any chart left from an earlier bind.
			mChart.setData(new ChartData(new ArrayList<String>(),new ArrayList<DataSet>()));
			mChart.invalidate();
		}
	}
}
