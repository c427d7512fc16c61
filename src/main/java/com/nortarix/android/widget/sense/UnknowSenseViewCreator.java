/*
 * Fallback creator for category -1, drawing the unknown-item layout with only the parent's
 * binding.
 */
package com.nortarix.android.widget.sense;

import com.nortarix.android.R;

public class UnknowSenseViewCreator extends CommonSenseViewCreator {

    @Override
    protected int getClassCate() {
        return -1;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_unknow;
    }
}
