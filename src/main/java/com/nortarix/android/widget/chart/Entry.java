/*
 * A single data point: its y value and the index of the x-label slot it sits in.
 */
package com.nortarix.android.widget.chart;

/**
 * 图表里的一个点：值和它在x轴上的序号
 */
public class Entry {

    private float mVal;
    private int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
