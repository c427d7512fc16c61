/*
 * Holds the x-axis labels and the data sets by reference without copying; either may be null, and
 * BarLineChartBase checks both before use.
 */
package com.nortarix.android.widget.chart;

import java.util.List;

/**
 * x轴的标签和要画的数据
 */
public class ChartData {

    private List<String> mXVals;
    private List<DataSet> mDataSets;

    public ChartData(List<String> xVals, List<DataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<DataSet> getDataSets() {
        return mDataSets;
    }
}
