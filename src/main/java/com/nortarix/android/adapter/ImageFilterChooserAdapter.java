/*
 * Shows a strip of filter icons in which the chosen position swaps to its highlighted drawable.
 * The two arrays are parallel: position i shows mIcons[i] normally and mHighlightIcons[i] when
 * chosen, so the highlight array needs at least as many entries. setCurrentItem stores the choice
 * and redraws, and only the first item shows its divider.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nortarix.android.R;

public class ImageFilterChooserAdapter extends BaseAdapter {

    private Context mContext;

    private int[] mIcons;
    private int[] mHighlightIcons;

    /**
     * Starts at 0, so the first filter is highlighted before any choice is made.
     */
    private int mCurChoosePos = 0;

    private LayoutInflater mInflater;

    public ImageFilterChooserAdapter(Context context, int[] icons, int[] highlightIcons) {
        mContext = context;
        mIcons = icons;
        mHighlightIcons = highlightIcons;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setCurrentItem(final int pos) {
        mCurChoosePos = pos;
        notifyDataSetChanged();
    }

    public int getCurrentItem() {
        return mCurChoosePos;
    }

    @Override
    public int getCount() {
        return mIcons == null ? 0 : mIcons.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id boxed as an Integer.
        return mIcons == null ? null : mIcons[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.layout_image_filter_chooser_item, null);
            holder.mFilterIv = (ImageView) convertView.findViewById(R.id.image_filter_item_iv);
            holder.mDivideIv = (ImageView) convertView.findViewById(R.id.image_filter_divide_iv);
            convertView.setTag(holder);
        }

        // A chosen position outside the array range highlights nothing.
        if (mCurChoosePos == position) {
            holder.mFilterIv.setImageResource(mHighlightIcons[position]);
        } else {
            holder.mFilterIv.setImageResource(mIcons[position]);
        }

        // The divider is set in both branches so a recycled view cannot carry position 0's divider
        // to another cell.
        if (position == 0) {
            holder.mDivideIv.setVisibility(View.VISIBLE);
        } else {
            holder.mDivideIv.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView mFilterIv;
        ImageView mDivideIv;
    }
}
