/*
 * Lets the user pick a colour look-up filter for one image, preview it and return the result to
 * the caller. onCreate loads a thumbnail from the URI extra, and initUI sets the preview's scale
 * mode and crop guides from the options extra. The first chooser click creates the GPUImage
 * renderer, and each click then renders the thumbnail with the chosen LUT on the main thread. The
 * done button either returns the original URI or, with a filter chosen, reloads the full-size
 * image, renders it, writes a JPEG under external storage and answers through onPictureSaved. Both
 * paths also return the preview's zoomed rectangle, and finish releases the renderer and filter.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ImageFilterChooserAdapter;
import com.nortarix.android.gpuimage.DarkKnightGPUImageLookupFilter;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.HorizontalListView;
import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class ImageFilterActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		GPUImage.OnPictureSavedListener {
	static final String TAG = "ImageFilterActivity";
	/**
	 * Intent extra key used both to receive the source image URI string and to return the result
	 * URI string.
	 */
	public static final String RESPONSE_INTENT_EXTRA_IMAGE_URI = "image_uri";

	/**
	 * Extra key for the RectF from the preview's getZoomedRect, returned with every RESULT_OK.
	 */
	public static final String RESPONSE_INTENT_EXTRA_CROP_INFO_DATA = "rec-data";

	public static String pic_save_path;

	/**
	 * LUT drawables. Chooser item i (i >= 1) uses entry i - 1, so these ten entries pair with
	 * items 1 to 10 of the eleven icons below, and item 0 is the unfiltered image.
	 */
	public static final int[] FILTER_RESOURCES = new int[] {
			R.drawable.vsco_f2, R.drawable.vsco_m1, R.drawable.g005,
			R.drawable.vsco_s1, R.drawable.b001, R.drawable.vsco_lv1,
			R.drawable.c003, R.drawable.vsco_c1, R.drawable.bwcc_01,
			R.drawable.r001 };

	/**
	 * Chooser icons, one per item, including item 0 for the unfiltered image; kept index for index
	 * with FILTER_HIGHLIGHT_ICONS.
	 */
	public static final int[] FILTER_ICONS = new int[] { R.drawable.filter_vin,
			R.drawable.filter_flog, R.drawable.filter_eno,
			R.drawable.filter_sevear, R.drawable.filter_gogo,
			R.drawable.filter_liquid, R.drawable.filter_fanti,
			R.drawable.filter_robin, R.drawable.filter_sugar,
			R.drawable.filter_crazysheep, R.drawable.filter_forresty };

	/**
	 * Selected-state icons, parallel to FILTER_ICONS.
	 */
	public static final int[] FILTER_HIGHLIGHT_ICONS = new int[] {
			R.drawable.filter_vin_slt, R.drawable.filter_flog_slt,
			R.drawable.filter_eno_slt, R.drawable.filter_sevear_slt,
			R.drawable.filter_gogo_slt, R.drawable.filter_liquid_slt,
			R.drawable.filter_fanti_slt, R.drawable.filter_robin_slt,
			R.drawable.filter_sugar_slt, R.drawable.filter_crazysheep_slt,
			R.drawable.filter_forresty_slt };
	/**
	 * Source URI string as passed in; also returned unchanged when no filter is chosen.
	 */
	private String mImageUri;
	/**
	 * Read from the "options" extra in onCreate; its noCrop and allowCropToOutsideImage flags
	 * decide the preview mode in initUI.
	 */
	Abstract.ImageRequestOptions mOptions;

	/**
	 * Crop guide lines and the masks above and below the image, placed by the preview's onMeasured
	 * callback and hidden when noCrop is set.
	 */
	View lineLeft, lineRight, lineTop, lineBottom, maskBottom, maskTop;

	private TextView mTitleTv;
	private TextView mRightTv;
	private TextView mLeftTv;
	private HorizontalListView mChooseFilterHlv;
	private TouchImageView mPreviewView;
	private ImageFilterChooserAdapter mAdapter;
	private GPUImage mGPUImage;
	private GPUImageFilter mFilter;
	private GPUImageLookupFilter mLookupFilter;
	private DarkKnightGPUImageLookupFilter mDarkKnightLookupFilter;

	/**
	 * Last filtered preview, rendered from the thumbnail.
	 */
	private Bitmap mRenderBitmap;
	/**
	 * Holds the thumbnail from onCreate until saveToPictures replaces it with the full-size image;
	 * recycled in onDestroy.
	 */
	private Bitmap mBitmap;
	/**
	 * Created with the activity on the main thread, so every runnable posted here runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_filter);
		mImageUri = getIntent().getStringExtra(
				RESPONSE_INTENT_EXTRA_IMAGE_URI);

		if (StringUtils.isNotEmpty(mImageUri)) {
			mBitmap = ImageUtils.loadThumbnailFromUri(Uri
					.parse(mImageUri));
		}
		mOptions = (Abstract.ImageRequestOptions) getIntent().getSerializableExtra(
				"options");

		// A missing image ends the activity, but finish only schedules that, so initUI below still
		// runs with a null bitmap.
		if (mBitmap == null) {
			LogUtils.Log("image filter bitmap is null");
			Toast.makeText(this, R.string.photo_not_exist, Toast.LENGTH_LONG)
					.show();
			finish();
		}

		initUI();
	}

	@Override
	public void finish() {

		// Releases the renderer's image and the current filter before finishing; errors are only
		// printed, so super.finish always runs.
		try {
			if (mGPUImage != null) {
				mGPUImage.deleteImage();
			}
			if (mFilter != null) {
				mFilter.destroy();
			}
			mGPUImage = null;
			mFilter = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles whichever bitmap mBitmap holds at this point, thumbnail or full image.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	private void initGPUImage() {
		// Created lazily on the first chooser click, on the thumbnail, so previews render at
		// thumbnail size.
		if (mGPUImage == null) {
			mGPUImage = new GPUImage(this);
			mGPUImage.setImage(mBitmap);
		}

	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_image_filter);
	}

	private void initUI() {
		lineLeft = findViewById(R.id.lineLeft);
		lineRight = findViewById(R.id.lineRight);
		lineTop = findViewById(R.id.lineTop);
		lineBottom = findViewById(R.id.lineBottom);
		maskBottom = findViewById(R.id.maskBottom);
		maskTop = findViewById(R.id.maskTop);

		mRightTv = getBaseRightTextView();
		mRightTv.setVisibility(View.VISIBLE);
		mRightTv.setText(R.string.tv_image_filter_choose_done);
		mRightTv.setOnClickListener(this);

		mPreviewView = (TouchImageView) findViewById(R.id.image_filter_iv);
		mPreviewView.setOnMeasuredListener(new TouchImageView.OnMeasuredListener() {

			@Override
			public void onMeasured(int outerW, int outerH, int actualX,
					int actualY, int w, int h) {
				// h is the displayed image height and actualY its top offset in the outer view;
				// for example outerH 1000, actualY 200 and h 600 give a 200 top mask, the bottom
				// line and bottom mask starting at 800, and a bottom mask 200 high.
				lineLeft.getLayoutParams().height = h;
				lineRight.getLayoutParams().height = h;
				((FrameLayout.LayoutParams) lineLeft.getLayoutParams()).topMargin = actualY;
				((FrameLayout.LayoutParams) lineRight.getLayoutParams()).topMargin = actualY;
				((FrameLayout.LayoutParams) lineTop.getLayoutParams()).topMargin = actualY;
				((FrameLayout.LayoutParams) lineBottom.getLayoutParams()).topMargin = actualY
						+ h;
				maskTop.getLayoutParams().height = actualY;
				maskBottom.getLayoutParams().height = outerH - h - actualY;
				((FrameLayout.LayoutParams) maskBottom.getLayoutParams()).topMargin = actualY
						+ h;
			}
		});

		// With noCrop the whole image shows with no guides and no touch. Otherwise, crop-only mode
		// fills the frame when cropping outside the image is not allowed; when it is allowed,
		// landscape or square images fit and portrait ones fill.
		if (mOptions.noCrop) {
			mPreviewView.setClickable(false);
			mPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			lineLeft.setVisibility(View.GONE);
			lineRight.setVisibility(View.GONE);
			lineTop.setVisibility(View.GONE);
			lineBottom.setVisibility(View.GONE);
			maskBottom.setVisibility(View.GONE);
			maskTop.setVisibility(View.GONE);
		} else if (mBitmap == null) {
			LogUtils.e(TAG, "bitmap is null");
		} else if (!mOptions.allowCropToOutsideImage) {
			mPreviewView.setCropOnly(true);
			mPreviewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else if (mBitmap.getWidth() >= mBitmap.getHeight()) {
			mPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			mPreviewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		mPreviewView.setImageBitmap(mBitmap);

		mChooseFilterHlv = (HorizontalListView) findViewById(R.id.image_filter_chooser_hlv);
		mAdapter = new ImageFilterChooserAdapter(this, FILTER_ICONS,
				FILTER_HIGHLIGHT_ICONS);
		mChooseFilterHlv.setAdapter(mAdapter);
		mChooseFilterHlv.setOnItemClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.action_bar_right_tv:
			Toast.makeText(this, R.string.tv_wait_for_image_save,
					Toast.LENGTH_SHORT).show();
			// Item 0 is the unfiltered image, so the source URI is returned as is, with the
			// current crop rectangle.
			if (mAdapter.getCurrentItem() == 0) {
				Intent intent = new Intent();
				intent.putExtra(RESPONSE_INTENT_EXTRA_IMAGE_URI,
						mImageUri);
				intent.putExtra(RESPONSE_INTENT_EXTRA_CROP_INFO_DATA,
						mPreviewView.getZoomedRect() );
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				// The crop rectangle is taken now, from the thumbnail preview, and handed back
				// later by onPictureSaved.
				onPictureSaved_CropInfo = mPreviewView.getZoomedRect();
				PIC_SAVE_DIR = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/NortaRix/temp/";
				File dirFile = new File(PIC_SAVE_DIR);
				if (!dirFile.exists())
					dirFile.mkdirs();
				// The millisecond timestamp keeps names distinct between saves; the file holds
				// JPEG data whatever its extension.
				PIC_SAVE_NAME = "imagefilter_" + System.currentTimeMillis()
						+ ".hey";
				// The save runs 100 ms later on the UI thread and blocks it while decoding,
				// rendering and writing; this activity is the listener, so success ends in
				// onPictureSaved.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						saveToPictures(PIC_SAVE_DIR, PIC_SAVE_NAME,
								ImageFilterActivity.this);
					}
				}, 100);
			}
			break;

		default:
			break;
		}
	}

	public String PIC_SAVE_DIR;
	public String PIC_SAVE_NAME;
	RectF onPictureSaved_CropInfo;

	/**
	 * Does nothing when mGPUImage is null; otherwise success calls listener.onPictureSaved with a
	 * file URI, and any exception cancels the result and finishes.
	 */
	public void saveToPictures(String folderPath, String fileName,
			GPUImage.OnPictureSavedListener listener) {
		if (mGPUImage != null) {
			File outputFile = new File(folderPath, fileName);
			try {
				// The preview uses a thumbnail; the full image is loaded here so the saved file is
				// filtered at full size. mGPUImage is non-null only after a chooser item has been
				// clicked. An image that does not load fails here and is caught below.
				mBitmap = ImageUtils.loadFromUri(Uri.parse(mImageUri));
				mGPUImage.setImage(mBitmap);
				Bitmap bitmap = mGPUImage.getBitmapWithFilterApplied();

				outputFile.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(outputFile);
				try {
					// Quality 100 is the highest JPEG quality setting.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} finally {
					// Closed even if compress throws. The exception is then caught below, the
					// listener is not called and the activity finishes as cancelled.
					out.close();
				}
				Uri uri = Uri.fromFile(outputFile);
				listener.onPictureSaved(uri );
			} catch (Exception e) {
				e.printStackTrace();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The renderer must exist before the filter runnable below uses it.
		initGPUImage();
		mAdapter.setCurrentItem(position);

		// Scroll amounts step by 60: with last visible 6, picking 6 scrolls 120 and picking 5
		// scrolls 60; with first visible 2, picking 2 scrolls -120 and picking 3 scrolls -60.
		int firstVisBtnIndex = ((HorizontalListView) parent)
				.getFirstVisiblePosition();
		int lastVisBtnIndex = ((HorizontalListView) parent)
				.getLastVisiblePosition();

		// Scroll so the chosen item is not left at the edge of the list
		if (position >= lastVisBtnIndex - 1) {
			((HorizontalListView) parent)
					.srollBy(120 - (lastVisBtnIndex - position) * 60);
		} else if (position <= firstVisBtnIndex + 1) {
			((HorizontalListView) parent).srollBy((position - firstVisBtnIndex)
					* 60 - 120);
		}

		// Item 0 shows mBitmap, the unfiltered image, without changing the renderer's filter.
		if (position == 0) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mPreviewView.replaceImageBitmap(mBitmap);
				}
			});
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// Reads the adapter's current item when the runnable runs, not position.
						// Item 9 (LUT index 8, bwcc_01) uses the DarkKnight filter and every other
						// item the plain lookup filter.
						if (mAdapter.getCurrentItem() - 1 == FILTER_RESOURCES.length - 2) {
							switchFilterToDarkKnight(FILTER_RESOURCES[mAdapter
									.getCurrentItem() - 1]);
						} else {
							switchFilterToLookupFilter(FILTER_RESOURCES[mAdapter
									.getCurrentItem() - 1]);
						}
						mRenderBitmap = mGPUImage.getBitmapWithFilterApplied();
						mPreviewView.replaceImageBitmap(mRenderBitmap);
					} catch (Exception e) {
						// A failed render leaves the previous preview in place.
						e.printStackTrace();
					}

				}
			});

		}

	}

	/**
	 * Called by saveToPictures after the file is written; returns the new file URI and the crop
	 * rectangle captured when done was pressed.
	 */
	@Override
	public void onPictureSaved(Uri uri) {
		Intent intent = new Intent();
		intent.putExtra(RESPONSE_INTENT_EXTRA_IMAGE_URI,
				uri.toString() );
		intent.putExtra(RESPONSE_INTENT_EXTRA_CROP_INFO_DATA,
				onPictureSaved_CropInfo);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * The filter object is created once and reused, while the LUT bitmap is decoded again on each
	 * call; without a renderer the filter is only stored.
	 */
	private void switchFilterToDarkKnight(int lutId) {
		if (mDarkKnightLookupFilter == null) {
			mDarkKnightLookupFilter = new DarkKnightGPUImageLookupFilter();
		}
		mDarkKnightLookupFilter.setBitmap(NBSBitmapFactoryInstrumentation.decodeResource(
				getResources(), lutId));
		mFilter = mDarkKnightLookupFilter;
		if (mGPUImage != null)
			mGPUImage.setFilter(mFilter);
	}

	/**
	 * Works like switchFilterToDarkKnight with the standard lookup filter; mFilter ends up holding
	 * whichever filter was applied last, and that is the one finish destroys.
	 */
	private void switchFilterToLookupFilter(int lutId) {
		if (mLookupFilter == null) {
			mLookupFilter = new GPUImageLookupFilter();
		}
		mLookupFilter.setBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(),
				lutId));
		mFilter = mLookupFilter;
		if (mGPUImage != null)
			mGPUImage.setFilter(mFilter);
	}


}
