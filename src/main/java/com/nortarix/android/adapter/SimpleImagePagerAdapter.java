/*
 * Pages through full-size images. Each entry is a string tagged with a prefix that says whether it
 * is a drawable resource id or a network URL. The static makeImageUrl methods build these tagged
 * strings, and instantiateItem decodes them. A new view is created for each page and removed again
 * in destroyItem, and that view itself serves as the page key.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.cache.VolleyTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片页adapter
 *
 */
public class SimpleImagePagerAdapter extends PagerAdapter {

	private static final String PREFIX_RESOURCE = ":resource:";
	private static final String PREFIX_NETWORK = ":network:";
	
	private Context mContext;
	private List<String> mImages;
	
	/**
	 * For example, resource id 42 becomes ":resource:42".
	 */
	public static String makeImageUrl(int resId){
		return PREFIX_RESOURCE + resId;
	}
	public static String makeImageUrl(String url){
		return PREFIX_NETWORK + url;
	}
	
	public SimpleImagePagerAdapter(Context context,List<String> list){
		mContext = context;
		// A null list is replaced by an empty one, so getCount returns 0 without needing a null
		// check.
		mImages = list == null ? new ArrayList<String>() 
				: list;
	}
	
	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the view itself, so identity comparison
		// is enough.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NetworkImageView imgNiv = new NetworkImageView(mContext);
		imgNiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(imgNiv,params);
		String imageUrl = mImages.get(position);
		// An empty string, or one with neither prefix, still gets its view added, but the page
		// stays blank.
		if(!TextUtils.isEmpty(imageUrl)){
			if(imageUrl.startsWith(PREFIX_RESOURCE)){
				int resId = 0;
				try{
					// The prefix is 10 characters, so ":resource:42" leaves "42". If parsing
					// fails, resId stays 0.
					resId = Integer.parseInt(imageUrl.substring(PREFIX_RESOURCE.length()));
				}catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
				// The resource is shown through the view's default image, since no URL is ever set
				// for it.
				imgNiv.setDefaultImageResId(resId);
			}else if(imageUrl.startsWith(PREFIX_NETWORK)){
				String url = imageUrl.substring(PREFIX_NETWORK.length());
				imgNiv.setImageUrl(url, VolleyTool.getInstance(mContext).getmImageLoader());
			}
		}
		return imgNiv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem added for this page.
		container.removeView((View)object);
	}

}
