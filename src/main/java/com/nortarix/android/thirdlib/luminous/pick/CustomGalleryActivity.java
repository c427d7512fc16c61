/*
 * Shows a grid of device images read from MediaStore, grouped into folders by bucket, so the user
 * can pick one image, toggle several, or take a photo. onCreate reads the intent action and
 * options, then either opens the camera at once (noGallery) or builds the grid in init.
 * getGalleryPhotos fills mAllImages and mImageDirs; the folder popup then swaps between those
 * lists. A single pick, a camera shot or a filter result each lead to setResult, which returns the
 * file path, an optional crop rectangle and the options before finishing. The static img_uri
 * carries the camera's MediaStore row from goCamera to onActivityResult.
 */
package com.nortarix.android.thirdlib.luminous.pick;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nortarix.android.R;
import com.nortarix.android.activity.Abstract;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.activity.ImageFilterActivity;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PopupUtils;
import com.nortarix.android.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * 
 * @desc 自定义的图片选择界面(单张或多张)
 */
public class CustomGalleryActivity extends BaseActivity implements OnClickListener {
	/**
	 * 图库列表中代表拍照入口的占位路径
	 */
	static final String CAMERA_ITEM = "_camera_";
	public static final String TAG = "CustomGalleryActivity";

	/**
	 * The options object travels under the same "options" key in both request and response, and
	 * the image-path key is reused when launching ImageFilterActivity.
	 */
	public static final String REQUEST_INTENT_EXTRA_OPTIONS = "options";
	public static final String RESPONSE_INTENT_EXTRA_CROP_INFO_DATA = "rec-data";
	public static final String RESPONSE_INTENT_EXTRA_IMAGE_PATH = "image_uri";
	public static final String RESPONSE_INTENT_EXTRA_OPTIONS = "options";

	GalleryAdapter mAdapter;
	GridView mGalleryGv;
	ImageView mNoMediaIv;
	/**
	 * Compared case-insensitively against the ImagePickAction values in init; if it is null,
	 * onCreate finishes at once.
	 */
	String action;

	/**
	 * These codes let onActivityResult tell a camera result from an ImageFilterActivity result.
	 */
	static final int REQUEST_CODE_IMAGE_FILTER = 12;
	static final int REQUEST_CODE_CAMERA = 11;
	/**
	 * Static, so it holds the row inserted by goCamera until the camera result arrives; it is
	 * deleted and cleared if the camera does not return RESULT_OK.
	 */
	static Uri img_uri;
	
	/**
	 * Key of the synthetic "all images" folder. It is put first into the LinkedHashMap, so it
	 * comes first in insertion order, and its images list stays null, which makes selecting it
	 * show mAllImages.
	 */
	static final String DIR_ALL_IMAGES="_all_images";
	private TextView mDirsTv;
	private CustomGalleryImageDirsAdapter mDirsAdapter;
	private View mDirsLl;
	/**
	 * Keyed by bucket id, in order of first appearance in the query.
	 */
	private LinkedHashMap<String, CustomGalleryImageDirDto> mImageDirs;
	private ArrayList<CustomGallery> mAllImages;
	private Abstract.ImageRequestOptions mOptions;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_gallery);
		action = getIntent().getAction();
		if (action == null) {
			finish();
			return;
		}
		mOptions=(Abstract.ImageRequestOptions) this.getIntent().getSerializableExtra(REQUEST_INTENT_EXTRA_OPTIONS);
		// Both branches read mOptions, so it is fetched first. In noGallery mode the grid views
		// are never set up.
		if (mOptions.noGallery) {
			// 直接去拍照
			goCamera();
		} else {
			init();
		}
	}

	@Override
	protected String getBaseTitle() {
		return "图库";
	}

	private void init() {
		mDirsTv = (TextView) findViewById(R.id.custom_gallery_dirs_tv);
		mDirsLl=findViewById(R.id.custom_gallery_dirs_ll);
		mDirsLl.setOnClickListener(this);
		mGalleryGv = (GridView) findViewById(R.id.gridGallery);
		mGalleryGv.setFastScrollEnabled(true);
		mAdapter = new GalleryAdapter(getApplicationContext());
		// Both flags false, so image loading keeps running while the grid scrolls or flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false);
		mGalleryGv.setOnScrollListener(listener);

		// If the action matches neither constant, no item click listener is set.
		if (action.equalsIgnoreCase(ImagePickAction.ACTION_MULTIPLE_PICK)) {
			findViewById(R.id.action_bar_right_tv).setVisibility(View.VISIBLE);
			mGalleryGv.setOnItemClickListener(mItemMulClickListener);
			mAdapter.setMultiplePick(true);
		} else if (action.equalsIgnoreCase(ImagePickAction.ACTION_PICK)) {
			findViewById(R.id.action_bar_right_tv).setVisibility(View.GONE);
			mGalleryGv.setOnItemClickListener(mItemSingleClickListener);
			mAdapter.setMultiplePick(false);
		}

		mGalleryGv.setAdapter(mAdapter);
		mNoMediaIv = (ImageView) findViewById(R.id.imgNoMedia);
		// getGalleryPhotos also fills mImageDirs, which the folder popup reads later.
		mAdapter.addAll(getGalleryPhotos());
		// With the camera enabled, the camera tile alone keeps the adapter non-empty, so the
		// no-media image stays hidden.
		checkImageStatus();
	}

	private void checkImageStatus() {
		if (mAdapter.isEmpty()) {
			mNoMediaIv.setVisibility(View.VISIBLE);
		} else {
			mNoMediaIv.setVisibility(View.GONE);
		}
	}

	/**
	 * mItemMulClickListener implementation
	 */
	OnItemClickListener mItemMulClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			mAdapter.changeSelection(v, position);
		}
	};

	/**
	 * mItemSingleClickListener implementation
	 */
	OnItemClickListener mItemSingleClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			CustomGallery item = mAdapter.getItem(position);
			// The camera tile is recognised only by its placeholder path.
			if (CAMERA_ITEM.equals(item.sdcardPath)) {
				goCamera();
			} else {
				Uri imgUri=null;
				if(TextUtils.isEmpty(item.sdcardPath)){
					ToastUtil.showToast(CustomGalleryActivity.this, "选中的图片不存在！", Toast.LENGTH_SHORT);
				}else {
					try {
						// Uri.fromFile gives a file URI; getPath decodes its encoded path back,
						// e.g. "/sdcard/My Pics/a.jpg" becomes "My%20Pics" in the URI and is
						// restored by Uri.decode.
						imgUri=Uri.fromFile(new File(item.sdcardPath));
					} catch (Exception e) {
						LogUtils.e(TAG, "onItemClickListener()", e);
					}
					if(imgUri==null||TextUtils.isEmpty(imgUri.toString())){
						ToastUtil.showToast(CustomGalleryActivity.this, "选中的图片不存在！", Toast.LENGTH_SHORT);
					}else {
						// noFilter returns the path at once; otherwise the filter screen gets the
						// URI string and options, and its answer arrives as
						// REQUEST_CODE_IMAGE_FILTER.
						if(mOptions.noFilter){
							setResult(getPath(imgUri),null);
							finish();
						}else{
							Intent intent = new Intent(CustomGalleryActivity.this, ImageFilterActivity.class);
							intent.putExtra(RESPONSE_INTENT_EXTRA_IMAGE_PATH, imgUri.toString());
							intent.putExtra(REQUEST_INTENT_EXTRA_OPTIONS, mOptions);
							startActivityForResult(intent, REQUEST_CODE_IMAGE_FILTER);
						}
					}
				}
			}
		}
	};

	private void goCamera() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/temp/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}

		// Inserting empty ContentValues creates a new image row; its content URI is passed as
		// EXTRA_OUTPUT so the camera writes into it.
		ContentValues values = new ContentValues();
		img_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, img_uri);
		startActivityForResult(i, REQUEST_CODE_CAMERA);
	}

	private ArrayList<CustomGallery> getGalleryPhotos() {
		mAllImages = new ArrayList<CustomGallery>();
		mImageDirs = new LinkedHashMap<String, CustomGalleryImageDirDto>();
		
		try {
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			// Rows come in ascending _ID order; the later reverse puts the highest _ID first.
			final String orderBy = MediaStore.Images.Media._ID;

			Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

			// The "all images" folder is added only when the query returned at least one row.
			if (imagecursor != null && imagecursor.getCount() > 0) {
				CustomGalleryImageDirDto allImageDto=new CustomGalleryImageDirDto();
				allImageDto.dir_name="所有图片";
				mImageDirs.put(DIR_ALL_IMAGES, allImageDto);
				
				while (imagecursor.moveToNext()) {
					CustomGallery item = new CustomGallery();

					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					item.sdcardPath = imagecursor.getString(dataColumnIndex);
					// The all-images thumbnail is the first row's path, i.e. the lowest _ID.
					if(TextUtils.isEmpty(allImageDto.thumb_path)){
						allImageDto.thumb_path=item.sdcardPath;
					}
					int bucketDisplayIndex = imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
					int bucketIdIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					String bucketId = imagecursor.getString(bucketIdIndex);
					String bucketName = imagecursor.getString(bucketDisplayIndex);
					
					// Each bucket gets one DTO, whose name and thumbnail come from its first row;
					// e.g. three rows in one bucket yield one DTO holding three images. The put
					// re-stores an existing DTO and adds a new one.
					CustomGalleryImageDirDto imageDirDto = mImageDirs.get(bucketId);
					if(imageDirDto==null){
						imageDirDto=new CustomGalleryImageDirDto();
					}
					if(TextUtils.isEmpty(imageDirDto.dir_name)){
						imageDirDto.dir_name=bucketName;
					}
					if(TextUtils.isEmpty(imageDirDto.thumb_path)&&!TextUtils.isEmpty(item.sdcardPath)){
						imageDirDto.thumb_path=item.sdcardPath;
					}
					if(imageDirDto.images==null){
						imageDirDto.images=new ArrayList<CustomGallery>();
					}
					imageDirDto.images.add(item);
					mImageDirs.put(bucketId, imageDirDto);
					
					mAllImages.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The camera tile is appended last and then moved to the front by the reverse; e.g. A(id
		// 1), B(id 2) and the camera become [camera, B, A]. It appears only in mAllImages, and the
		// per-bucket lists are not reversed.
		if (mOptions.isCameraEnabed()) {
			CustomGallery item = new CustomGallery();
			item.sdcardPath = CAMERA_ITEM;
			mAllImages.add(item); // 拍照
		}
		Collections.reverse(mAllImages);
		return mAllImages;
	}
	

	@Override
	public void onClick(View v) {
		// Passes the click to the instrumentation tracer before handling it.
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.custom_gallery_dirs_ll:
			 PopupUtils.popupWindow(getWindow(),
			       R.layout.popup_win_image_dirs, "dirs",
					 new PopupUtils.PopupWindowConfiger() {
						 
				         @Override
				         public void init(final PopupUtils.DimmedPopupWindow dirsPopWin) {
				        	 final ListView dirsLv=(ListView) dirsPopWin.getContentView().findViewById(R.id.gallery_dirs_lv);
				        	 final TextView dirsTv=(TextView) dirsPopWin.getContentView().findViewById(R.id.popwin_custom_gallery_dirs_tv);
				        	 dirsTv.setText(mDirsTv.getText());
				        	 // The dirs adapter is rebuilt from the current mImageDirs each time
				        	 // the popup opens.
				        	 mDirsAdapter = new CustomGalleryImageDirsAdapter(CustomGalleryActivity.this, mImageDirs);
				        	 dirsLv.setAdapter(mDirsAdapter);
				        	 dirsLv.setOnItemClickListener(new OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									if(dirsPopWin!=null&&dirsPopWin.isShowing()){
										dirsPopWin.dismiss();
									}
									CustomGalleryImageDirDto dirDto=(CustomGalleryImageDirDto) mDirsAdapter.getItem(position);
									// A null images list marks the all-images entry, so
									// mAllImages, which includes the camera tile, is shown.
									mAdapter.setDatas(dirDto.images==null?mAllImages:dirDto.images);
									mDirsTv.setText(dirDto.dir_name);
								}
							});
				        	 dirsPopWin.setOnContentViewClickDismiss()
			                 .setOnBackDismiss()
			                 .setAnimationStyle(R.style.popupWindowAnimation);
				         }
				      }).showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
			break;
		}
	}

	/**
	 * Returns null if the uri or its scheme is null. A "file" URI is decoded directly; any other
	 * scheme is resolved by reading the DATA column of the first row of a query.
	 */
	private String getPath(Uri uri) {

		String path = null;
		if (uri != null && uri.getScheme() != null) {
			if (uri.getScheme().equals("file")) {
				String encoded = uri.getEncodedPath();
				if (encoded != null) {
					path = Uri.decode(encoded);
				}
			} else {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				if (cursor == null)
					return path;
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(columnIndex);
				cursor.close();
			}
		}

		return path;
	}
	/**
	 * Packs the path, the crop rectangle (null when the filter is skipped) and the options into a
	 * RESULT_OK intent; callers finish afterwards.
	 */
	void setResult(String image_uri,RectF rec_data) {
		Intent i = new Intent();
		i.putExtra(RESPONSE_INTENT_EXTRA_IMAGE_PATH, image_uri);
		i.putExtra(RESPONSE_INTENT_EXTRA_CROP_INFO_DATA, rec_data);
		i.putExtra(RESPONSE_INTENT_EXTRA_OPTIONS, mOptions);
		setResult(Activity.RESULT_OK,i);
	}
	/**
	 * Reads the filter's extras and forwards them unchanged; unlike onActivityResult, it does not
	 * pass the path through getPath.
	 */
	void setResultFromResultIntentOfImageFilter(Intent data){
		String image_uri = data.getStringExtra(RESPONSE_INTENT_EXTRA_IMAGE_PATH);
		RectF rec_data = (RectF) data.getSerializableExtra(RESPONSE_INTENT_EXTRA_CROP_INFO_DATA);
		setResult(image_uri, rec_data);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs before the OK branch, so a cancelled or failed capture removes the empty
		// MediaStore row it created.
		if (requestCode == REQUEST_CODE_CAMERA && resultCode != RESULT_OK && img_uri != null) {
			getContentResolver().delete(img_uri, null, null);
			img_uri = null;
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_CAMERA) {
				if (img_uri != null) {
					if(mOptions.noFilter){
						// img_uri is a content URI, so getPath queries its DATA column for the
						// file path.
						setResult(getPath(img_uri), null);
						finish();
					}else{
						Intent intent = new Intent(CustomGalleryActivity.this, ImageFilterActivity.class);
						intent.putExtra(RESPONSE_INTENT_EXTRA_IMAGE_PATH, img_uri.toString());
						intent.putExtra(REQUEST_INTENT_EXTRA_OPTIONS, mOptions);
						startActivityForResult(intent, REQUEST_CODE_IMAGE_FILTER);
					}
				} else {
					ToastUtil.showToast(this, "拍照出现错误，重新尝试一下看看", Toast.LENGTH_SHORT);
				}
			} else if (requestCode == REQUEST_CODE_IMAGE_FILTER) {
				// The filter returns a URI string, which getPath turns into a file path.
				Uri uri = Uri.parse(data.getStringExtra(RESPONSE_INTENT_EXTRA_IMAGE_PATH));
				RectF rect=data.getParcelableExtra(RESPONSE_INTENT_EXTRA_CROP_INFO_DATA);
				setResult(getPath(uri), rect);
				finish();
			}
		} else if (resultCode == RESULT_CANCELED && mOptions.noGallery) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
