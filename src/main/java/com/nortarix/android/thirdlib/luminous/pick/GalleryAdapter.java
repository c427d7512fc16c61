/*
 * Adapter for the picker's grid of local images, where a special camera entry shows a "camera"
 * label instead of a thumbnail. The list is replaced as a whole through addAll or setDatas, each
 * of which notifies the view. In multiple-pick mode, changeSelection flips an item's selected flag
 * and updates the check mark on the visible cell directly, without rebinding the grid. getView
 * hides the check mark unless multiple pick is on and the item is selected.
 */
package com.nortarix.android.thirdlib.luminous.pick;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nortarix.android.R;

import java.util.ArrayList;

/**
 * 
 * @desc 图库的格子：本地图片的缩略图，拍照入口显示"拍照"，多选时标出选中的
 */
public class GalleryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Owned by the adapter; callers' lists are copied into it, never kept.
	 */
	private ArrayList<CustomGallery> mData = new ArrayList<CustomGallery>();
	/**
	 * Set through setMultiplePick; when false, getView never shows a check mark even for items
	 * still flagged as selected.
	 */
	private boolean isMultiplePick;
	private DisplayImageOptions mOptions;

	public GalleryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// 本地文件不用再存一份到磁盘缓存
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.placeholder_img)
				.showImageOnFail(R.drawable.placeholder_img)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isMultiplePick = isMultiplePick;
	}

	public void addAll(ArrayList<CustomGallery> files) {
		// Clears before adding, so a null list leaves the grid empty rather than keeping the old
		// images.
		mData.clear();
		if (files != null) {
			mData.addAll(files);
		}
		notifyDataSetChanged();
	}

	/**
	 * 换成另一个目录的图片
	 */
	public void setDatas(ArrayList<CustomGallery> files) {
		// Folder switches reuse the same replacement path as addAll.
		addAll(files);
	}

	/**
	 * 多选时点一下切换选中状态
	 */
	public void changeSelection(View v, int position) {
		CustomGallery item = mData.get(position);
		// The camera entry cannot be selected.
		if (CustomGalleryActivity.CAMERA_ITEM.equals(item.sdcardPath)) {
			return;
		}
		// The flag lives on the CustomGallery object itself, so it survives scrolling and is read
		// again by getView.
		item.isSeleted = !item.isSeleted;
		// Updates the cell in place; v must be the cell view whose tag holds this adapter's
		// ViewHolder.
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder != null) {
			holder.selectedIv.setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CustomGallery getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_gallery_item, parent, false);
			holder = new ViewHolder();
			holder.imageIv = (ImageView) convertView.findViewById(R.id.gallery_item_iv);
			holder.cameraTv = (TextView) convertView.findViewById(R.id.gallery_item_camera_tv);
			holder.selectedIv = (ImageView) convertView.findViewById(R.id.gallery_item_selected_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CustomGallery item = mData.get(position);
		// The camera entry is recognised by its path being the CAMERA_ITEM marker.
		if (CustomGalleryActivity.CAMERA_ITEM.equals(item.sdcardPath)) {
			ImageLoader.getInstance().cancelDisplayTask(holder.imageIv);
			// Any load still queued for this recycled view is cancelled first, so an old thumbnail
			// cannot appear under the camera label.
			holder.imageIv.setImageDrawable(null);
			holder.cameraTv.setVisibility(View.VISIBLE);
			holder.selectedIv.setVisibility(View.GONE);
		} else {
			holder.cameraTv.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage("file://" + item.sdcardPath, holder.imageIv, mOptions);
			// Re-applied on every bind because views are recycled and could otherwise keep another
			// item's check mark.
			holder.selectedIv.setVisibility(isMultiplePick && item.isSeleted ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView imageIv;
		TextView cameraTv;
		ImageView selectedIv;
	}
}
