/*
 * Adapter that lists the gallery's image folders, showing each folder's cover, name and image
 * count. The constructor copies the map's values in insertion order and sums the sizes of every
 * non-null image list. An entry whose images list is null stands for the "all images" row and
 * shows that sum. Covers are loaded from local paths through the shared ImageLoader.
 */
package com.nortarix.android.thirdlib.luminous.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortarix.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 * @desc 图库的目录列表：封面、目录名和图片数，"所有图片"的数目是各目录的和
 */
public class CustomGalleryImageDirsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<CustomGalleryImageDirDto> mDirs;
	private int mAllImageCount;
	private DisplayImageOptions mOptions;

	public CustomGalleryImageDirsAdapter(Context context, LinkedHashMap<String, CustomGalleryImageDirDto> dirs) {
		mInflater = LayoutInflater.from(context);
		// A null map gives an empty list; otherwise the order of rows follows the map's insertion
		// order.
		mDirs = dirs == null ? new ArrayList<CustomGalleryImageDirDto>()
				: new ArrayList<CustomGalleryImageDirDto>(dirs.values());
		// Folders with a null images list add nothing here, so the total counts only real folders;
		// for example, folders of 3 and 5 images give 8.
		for (CustomGalleryImageDirDto dir : mDirs) {
			if (dir.images != null) {
				mAllImageCount += dir.images.size();
			}
		}
		// Shares one set of options across all rows: a placeholder while loading or on failure,
		// in-memory caching, and EXIF orientation applied.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.placeholder_img)
				.showImageOnFail(R.drawable.placeholder_img)
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {
		return mDirs.size();
	}

	@Override
	public Object getItem(int position) {
		return mDirs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows keep their holder in the view tag, so the three child views are looked up
		// only once per inflated row.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_gallery_dir_item, parent, false);
			holder = new ViewHolder();
			holder.thumbIv = (ImageView) convertView.findViewById(R.id.gallery_dir_thumb_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.gallery_dir_name_tv);
			holder.countTv = (TextView) convertView.findViewById(R.id.gallery_dir_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CustomGalleryImageDirDto dir = mDirs.get(position);
		holder.nameTv.setText(dir.dir_name);
		// A folder with no image list shows the total of all folders, which is how the "all
		// images" row gets its count.
		holder.countTv.setText(String.valueOf(dir.images == null ? mAllImageCount : dir.images.size()));
		// Cancelling any pending load stops an earlier row's image from landing on this recycled
		// view after the placeholder is set.
		if (dir.thumb_path == null) {
			ImageLoader.getInstance().cancelDisplayTask(holder.thumbIv);
			holder.thumbIv.setImageResource(R.drawable.placeholder_img);
		} else {
			ImageLoader.getInstance().displayImage("file://" + dir.thumb_path, holder.thumbIv, mOptions);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView thumbIv;
		TextView nameTv;
		TextView countTv;
	}
}
