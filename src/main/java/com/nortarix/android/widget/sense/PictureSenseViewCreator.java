/*
 * Renders a list item that shows one photo, on top of the shared item rendering done by the common
 * creator. When a holder is created, the photo view is looked up once. On each update, the photo
 * is sized to a square as wide as the screen and loaded through the Volley image loader. A tap
 * opens the full image and a long press runs the download check. When the item has no photo, the
 * image is hidden and the divider depends on whether the item has text.
 */
package com.nortarix.android.widget.sense;

import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

public class PictureSenseViewCreator extends CommonSenseViewCreator {
	
	@Override
	protected int getClassCate() {
		return 2;
	}

	@Override
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_pic;
	}

	@Override
	protected void configNewViewHolder(final ViewHolder holder, FrameLayout v) {
		super.configNewViewHolder(holder, v);
		// The photo view is looked up once per new holder, so later calls to updateView reuse it
		// on recycled rows.
		holder.photoNiv = (NetworkImageView) v.findViewById(R.id.photo);
	}

	@Override
	protected void updateView(int position, final ViewHolder holder) {
		super.updateView(position, holder);
		// The listener is set again on every update because holders are recycled, and it must
		// refer to the holder as it is now.
		holder.photoNiv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				checkDownloadableAndDownloadImage(holder, (ImageView)v);
				return true;
			}
		});
    	
		// A null holder or data gives a null photo, which takes the hide branch below.
		String sensePhoto = holder != null && holder.data != null ? holder.data.getPhoto() : null;
		
    	if (sensePhoto != null) {
        	int spacepx = DisplayUtils.dip2px(mContext, 0);
        	int width = SameApplication.sameApp.getScreenWidth();
        	// The screen width is cached app-wide and 0 means it has not been measured yet. It is
        	// measured from the display once and then read back; if that fails, the width stays 0.
        	if (width == 0) {
        		try {
    				DisplayMetrics dm = new DisplayMetrics();
    				mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
    				SameApplication.sameApp.setScreenWidth(dm.widthPixels);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
        	width = SameApplication.sameApp.getScreenWidth();
        	
    		String photoUrl = sensePhoto;
        	// With a known width, the URL asks for a width×width image. With width 0, the original
        	// URL is used and the view is sized to 0.
        	if (width != 0) {
        		width -= spacepx;
        		photoUrl = ImageUtils.formateImageUrl(sensePhoto, width, width);
        	} 

        	try {
				ViewGroup.LayoutParams layoutParam = holder.photoNiv.getLayoutParams();
				layoutParam.width = width;
				layoutParam.height = width;
				
				holder.photoNiv.setMaxWidth(width);
				holder.photoNiv.setMaxHeight(width);
				holder.photoNiv.setAdjustViewBounds(true);
				
				// URLs that carry crop info are shown whole with FIT_CENTER; all others are
				// cropped to fill the square.
				if (ImageUtils.isUrlContainCropInfo(photoUrl)) {
					holder.photoNiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					holder.photoNiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				
				holder.photoNiv.setImageUrl(photoUrl, VolleyTool.getInstance(mContext).getmImageLoader());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.photoNiv.setVisibility(View.VISIBLE);
			holder.photoNiv.setDefaultImageResId(R.drawable.placeholder_img);
			// A final copy is kept so the click listener can capture it. The viewer gets the
			// unresized URL and the poster's user id.
			final String photo = sensePhoto;
			holder.photoNiv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					NBSEventTrace.onClickEvent(arg0);
					Intent i = new Intent(mContext, ImageViewActivity.class);
					i.putExtra("url", photo);
					i.putExtra("user_id", "" + holder.data.user.getUserId());
					mContext.startActivity(i);
				}
			});
			holder.divideLineIv.setVisibility(View.GONE);
		} else {
			// With no photo, the divider separates the content only when there is display text.
			if (!TextUtils.isEmpty(holder.data.getDisplayText()) && TextUtils.isEmpty(sensePhoto)) {
				holder.divideLineIv.setVisibility(View.VISIBLE);
			} else {
				holder.divideLineIv.setVisibility(View.GONE);
			}
        	holder.photoNiv.setVisibility(View.GONE);
		}
	}
}
