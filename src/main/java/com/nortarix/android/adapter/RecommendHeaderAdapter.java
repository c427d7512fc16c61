/*
 * Feeds a ViewPager header with image pages built once in the constructor, one per item, and makes
 * paging look endless by reporting Integer.MAX_VALUE pages and mapping each position back onto the
 * real items with a modulo. Pages are never removed, and no state is saved or restored.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.DiscoveryKvDto;
import com.nortarix.android.cache.VolleyTool;

import java.util.ArrayList;
import java.util.List;

public class RecommendHeaderAdapter extends PagerAdapter{

	private Context context;

	public  List<DiscoveryKvDto> items;
	private List<NetworkImageView> imageViews = new ArrayList<NetworkImageView>();

	private static final int KV_IMAGE_HEIGHT = 200;

	public RecommendHeaderAdapter(Context context, List<DiscoveryKvDto> items) {
		this.context = context;
		this.items = items;
		this.picToViews();
	}

	/**
	 * Runs only from the constructor, so later changes to items do not create or drop views.
	 */
	private void picToViews() {
		if (context != null && items != null) {
			for (DiscoveryKvDto h : items) {
				NetworkImageView imageView = new NetworkImageView(context);
				imageView.setImageUrl(h.getSrc(), VolleyTool.getInstance(context).getmImageLoader());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				imageViews.add(imageView);
			}
		}
	}

	@Override
	public int getCount() {
		// A huge count lets the user swipe in either direction for practically ever;
		// instantiateItem wraps the position.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0==arg1;
	}
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
	}
	@Override
	public void finishUpdate(View arg0) {
	}
	@Override
	public Parcelable saveState() {
		return null;
	}
	@Override
	public Object instantiateItem(View container, int position) {
		if(items!=null && !items.isEmpty()){
			// Wraps the virtual position onto the real items, e.g. with 3 items, position 7 maps
			// to view 1.
			position %= items.size();
			try {
				// Height keeps a 1080:695 ratio to the screen width, e.g. a width of 720 gives 463
				// px after truncation; any exception while adding the page is ignored and the
				// cached view is still returned.
				int width = SameApplication.sameApp.getScreenWidth();
				((ViewPager) container)
						.addView(imageViews.get(position),
							width,
							(int) ((width / Double.valueOf(1080)) * Double.valueOf(695))
						);
			} catch (Exception e) {
			}
			return position >= imageViews.size() ? null : imageViews.get(position);
		}
		return null;
	}
	@Override
	public void startUpdate(View arg0) {
	}
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}
}
