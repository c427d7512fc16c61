/*
 * Keeps a list of colour groups, one per data set type in the order they are added.
 * addDataSetColors resolves the resource ids to colour values once through the context.
 * getDataSetColor picks from a group by type, cycles through the group by index, and falls back to
 * white.
 */
package com.nortarix.android.widget.chart;

import android.content.Context;

import java.util.ArrayList;

/**
 * 每条线的颜色，按DataSet的type取
 */
public class ColorTemplate {

    private ArrayList<ArrayList<Integer>> mDataSetColors = new ArrayList<ArrayList<Integer>>();

    /**
     * 加一组颜色（颜色资源id），给下一个type用
     */
    public void addDataSetColors(int[] colorRes, Context context) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int res : colorRes) {
            colors.add(context.getResources().getColor(res));
        }
        mDataSetColors.add(colors);
    }

    /**
     * 没有配置的type用白色
     */
    public int getDataSetColor(int type, int index) {
        if (type < 0 || type >= mDataSetColors.size() || mDataSetColors.get(type).isEmpty()) {
            return 0xffffffff;
        }
        ArrayList<Integer> colors = mDataSetColors.get(type);
        // Example: with a group of 3 colours, index 4 picks colour 1.
        return colors.get(index % colors.size());
    }
}
