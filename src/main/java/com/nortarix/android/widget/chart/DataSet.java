/*
 * One series of entries plus the type that selects its colour group in ColorTemplate; the entry
 * list is kept by reference.
 */
package com.nortarix.android.widget.chart;

import java.util.List;

/**
 * 一条线的数据；type是它在ColorTemplate里的颜色序号
 */
public class DataSet {

    private List<Entry> mYVals;
    private int mType;

    public DataSet(List<Entry> yVals, int type) {
        mYVals = yVals;
        mType = type;
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public int getType() {
        return mType;
    }
}
