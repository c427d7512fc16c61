/*
 * Punch card of type 0 that plots the time of day of recent punches as a line chart. After the
 * base update it reads the user id and builds the chart from getResultDates(7). Each timestamp
 * becomes minutes since midnight on the y axis, the x labels number the punches, and a unit
 * formatter turns minutes back into HH:mm for the axis.
 */
package com.nortarix.android.widget.sense;

import android.content.Context;

import com.nortarix.android.R;
import com.nortarix.android.bean.PunchDto;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.chart.BarLineChartBase;
import com.nortarix.android.widget.chart.ChartData;
import com.nortarix.android.widget.chart.ColorTemplate;
import com.nortarix.android.widget.chart.DataSet;
import com.nortarix.android.widget.chart.Entry;
import com.nortarix.android.widget.chart.LineChart;

import java.util.ArrayList;
import java.util.List;

public class PunchNoInputSenseViewCreator extends PunchAbstractSingleSenseViewCreator {

    @Override
    protected int getPunchType() {
        return 0;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_punch_noinput;
    }

    @Override
    protected void updatePunchData(final ViewHolder holder, SensePunchesDto data) {
        super.updatePunchData(holder, data);
        // holder.data and its user must be non-null here; a user id of 0 leads to an empty chart.
        long userID = holder.data.user.getUserId();

        setChartDataOnTime(mContext, data, userID, holder.punch_chart);
    }

    /**
     * Parses "H:mm" or "HH:mm" into minutes since midnight; for example, "14:35" gives 14 * 60 +
     * 35 = 875. The string must contain a colon and numeric parts, or parsing throws.
     */
    private static int caculateMinutes(String time) {
        int totalMins = 0;
        int index = time.indexOf(':');
        String hourStr = time.substring(0, index);
        int hour = Integer.parseInt(hourStr);
        totalMins += hour * 60;
        String minuteStr = time.substring(index + 1);
        int min = Integer.parseInt(minuteStr);
        totalMins += min;
        return totalMins;
    }

    private static void setChartDataOnTime(Context context, SensePunchesDto dto, long user_id, LineChart chart) {

        List<PunchDto> punches = dto.getResultDates(7);
        // A null list or a user id of 0 sets empty chart data instead of drawing points.
        if (punches == null || user_id == 0) {
            chart.setData(new ChartData(new ArrayList<String>(), new ArrayList<DataSet>()));
            chart.invalidate();
            return;
        }
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();

        ArrayList<Long> tempY = new ArrayList<Long>();


        // With fewer than seven punches, a 00:00 point is placed first at x index 0, and count
        // shifts every punch point right by one.
        if (punches.size() < 7) {

            yVals.add(new Entry(caculateMinutes("00:00"), 0));
        }
        int count = yVals.size();
        for (int i = 0; i < punches.size(); i++) {
            tempY.add(punches.get(i).created_at);
        }

        for (int i = 0; i < tempY.size(); i++) {
            // Only the time of day is kept, so punches on different days are compared on a single
            // 0 to 1440 minute scale.
            String time = StringUtils.formatDate(tempY.get(i).toString(), "HH:mm");
            float val = caculateMinutes(time);
            yVals.add(new Entry(val, i + count));
        }

        for (int i = 0; i < yVals.size(); i++) {
            String xLabel;
            if (dto.total == 0) {
                xLabel = "" + (i + 1);
            } else {
                // Labels end at the total: with a total of 20 and four points, the labels are 17,
                // 18, 19 and 20. A zero total numbers them from 1. The leading 00:00 point, when
                // present, also takes a label.
                xLabel = "" + (dto.total - yVals.size() + i + 1);
            }
            xVals.add(xLabel);
        }
        // min and max cover all points, including the 00:00 point, and feed setYRange below.
        float min = Float.MAX_VALUE;
        float max = Float.MIN_VALUE;

        for (Entry entry : yVals) {
            min = Math.min(entry.getVal(), min);
            max = Math.max(entry.getVal(), max);
        }

        DataSet set1 = new DataSet(yVals, 0);
        ArrayList<DataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        ChartData data = new ChartData(xVals, dataSets);

        ColorTemplate ct = new ColorTemplate();
        ct.addDataSetColors(new int[]{R.color.white}, context);

        chart.unitGetter = new BarLineChartBase.UnitGetter() {
            @Override
            public String getUnit(float v) {
                // Clamps to the range 0 to 1440 and zero-pads both parts, so 875 gives "14:35" and
                // 65 gives "01:05".
                int value = (int) v;
                if (value < 0) value = 0;
                if (value > 1440) value = 1440;
                int h = value / 60;
                int m = value % 60;
                StringBuilder sb = new StringBuilder();
                if (h >= 0 && h <= 9) {
                    sb.append("0" + h);
                } else {
                    sb.append(h);
                }
                sb.append(":");
                if (m >= 0 && m <= 9) {
                    sb.append("0" + m);
                } else {
                    sb.append(m);
                }
                return sb.toString();
            }
            @Override
            public int getDPPadding() {
                return 16;
            }
        };

        chart.setColorTemplate(ct);

        chart.setDrawYValues(false);

        // set line width
        chart.setLineWidth(5.0f);

        // set circle size
        chart.setCircleSize(3.f);

        // set x legend textsize
        chart.setXLegendTextSize(10f);

        // set adjust x legend
        chart.setAdjustXLegend(false);

        // set y legend count
        chart.setYLegendCount(3);

        // set y legend textsize
        chart.setYLegendTextSize(10f);

        // The y axis is not forced to start at zero, so its range comes from setYRange.
        chart.setStartAtZero(false);

        // disable touch
        chart.setTouchEnabled(false);

        // disable highlight
        chart.setHighlightEnabled(false);

        // disable dragging
        chart.setDragEnabled(false);

        // disable description text
        chart.setDescription("");

        // set textsize
        chart.setValuePaintTextSize(10f);

        // disable draw Yvalues
        chart.setDrawYValues(false);

        // disable draw outline
        chart.setDrawOutline(false);

        // enable draw grid
        chart.setDrawGrid(true);

        // enable draw top y-legend entry
        chart.setDrawTopYLegendEntry(true);

        // enable draw units
        chart.setDrawUnitsInChart(true);

        // enable draw legend units
        chart.setDrawUnitsInLegend(true);

        // enable draw filled
        chart.setDrawFilled(true);

        chart.setYRange(min, max);

        chart.setColorsLeft(new int[]{0xfff9bc0f, 0xfffcd651});

        chart.setColorsMain(new int[]{0xfffbd220, 0xfffde478});

        chart.setGradientColors(new int[]{0xfffac20f, 0x00fac20f});

        // set data
        chart.setData(data);
        chart.invalidate();

    }

}
