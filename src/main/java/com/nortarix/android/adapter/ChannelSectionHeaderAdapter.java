/*
 * Renders each ChannelSectionHeaderDto as a header row, inflating the layout id given to the
 * constructor and filling in its title and its channel count.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelSectionHeaderDto;

public class ChannelSectionHeaderAdapter extends ArrayAdapter<ChannelSectionHeaderDto> {
	
	/**
	 * Layout inflated for every row; it must contain list_header_title and list_header_size.
	 */
	private int resourceId;
	
	public ChannelSectionHeaderAdapter(Context context, int resource) {
		super(context, resource);
		resourceId = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelSectionHeaderDto headerDto = getItem(position);
		LayoutInflater inflat = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =inflat.inflate(resourceId, null);
		
		TextView tvName = (TextView) view.findViewById(R.id.list_header_title);
		String headerTitle = headerDto.getHeaderTitle();
		tvName.setText(headerTitle);
		
		TextView tvSize = (TextView) view.findViewById(R.id.list_header_size);
		int size = headerDto.getSize();
		// A count of zero shows a single space so the size view keeps its place; any other count,
		// say 5, becomes " (5)".
		if(size==0){
			tvSize.setText(" ");//留个占位符
		}else{
			tvSize.setText(" (" + size + ")");//当前频道个数
		}
		return view;		
	}
}
