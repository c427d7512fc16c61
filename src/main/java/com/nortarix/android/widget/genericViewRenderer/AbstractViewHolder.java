package com.nortarix.android.widget.genericViewRenderer;

import android.view.View;

/**
 * View holder
 * Represents an view holder
 * 
 * @param <DataType>
 *            type of the bound data
 */
public class AbstractViewHolder<DataType> {

    /**
     * Root view of the item and the data last bound to it.
     */
    public View convertView;
	public DataType data;
}
