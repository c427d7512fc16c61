/*
 * Draws an audio waveform as a row of bars, each split at a horizontal center line into a top part
 * and a shorter bottom part, and colored as played or unplayed relative to a vertical playhead.
 * Data comes from setWaveformData and colors from setWaveformTheme; nothing is drawn until data is
 * set. setPlayItemInfo and EventBus playback events call updatePlayStatusView, which starts or
 * stops a Handler loop that reads the current play position and invalidates. onDraw maps that
 * position to a bar index and a pixel offset; once the playhead would pass the middle of the view,
 * the bars scroll so it stays centered.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * view显示音频数据
 */
public class AudioVisualizerView extends View {
	private final static String TAG = AudioVisualizerView.class.getSimpleName();

	// 每个数据块占的像素
	public static int PIXELS_FOR_PER_DATA_RANGE; // 每个数据块所占的范围，含间隔
	/**
	 * These sizes are static, so every instance shares them and each init overwrites them from its
	 * own display density.
	 */
	public static int PIXELS_FOR_PER_DATA; // 每个数据块实际绘制的宽度
	/**
	 * Bar heights are the data value times these sizes: at density 2 a value of 0.5 gives 0.5*152
	 * = 76 px above the center line and 0.5*104 = 52 px below it.
	 */
	public static int PIXELS_MAX_TOP_Y; // 节奏条顶部上方的最大高度,实际高度为data的比例乘以这里的值
	public static int PIXELS_MAX_BOTTOM_Y;

	/**
	 * The Handler loop polls the play position at this interval, which gives roughly 60 redraws
	 * per second.
	 */
	private static final int DURATION_DRAW_ONCE = 16; // 绘制一次的时间 ms
	private static final int MSG_UPDATE_UI = 11;

	private Paint    mDataRectPaint;
	private Paint	 mVerticalLinePaint;
	private Paint    mHorizontalLinePaint;
	private RectF    mOvalRectF;
	/**
	 * Radius of the two dots drawn at the top and bottom ends of the playhead line.
	 */
	private int      mOvalRadius;
	private long 	 mSoundId;
	private long     mSenseId;
	private PlayItemBean mPlayItem;
	
	/**
	 * When positive, each data item spans mSampleRate*1000 position units; when zero or negative,
	 * the span is derived from the service's duration instead.
	 */
	private double   mSampleRate;
		
	private PaintTheme mPaintTheme;	// 整体配色方案,由外部通过setWaveformTheme配置
	
	private double[] mWaveformData;
	/**
	 * The playhead is drawn only while this is positive; stopDrawAnim resets it to -1.
	 */
	private int      mCurPos = -1; // 当前播放到的音频Pos
	
	/**
	 * Each -1 default is the ARGB int 0xFFFFFFFF, so any color the caller leaves unset draws as
	 * opaque white.
	 */
	public static class PaintTheme {
		public int mPlayedTopColor = -1;
		public int mPlayedBottomColor = -1;
		public int mUnplayTopColor = -1;
		public int mUnplayBottomColor = -1;
		public int mLineColor = -1;
		public int mVerticalLineColor = -1;
		public int mHorzontalLine = -1;
		public int mHorizontalLine2 = -1;
		public int mBgColor;
	}
	
	public AudioVisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public AudioVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AudioVisualizerView(Context context) {
		super(context);
		init();
	}

	/**
	 * This Handler reschedules itself only while mStartDraw is true, so clearing the flag and
	 * removing pending messages ends the loop.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UI:
				if (mStartDraw) {
					mCurPos = (int)MediaPlaybackCenter.getInstance().getCurrentPlayPos();
					invalidate();
					sendEmptyMessageDelayed(MSG_UPDATE_UI, DURATION_DRAW_ONCE);
				}
				break;
			}
		}
	};
	
	/**
	 * Each pixel size is dp times density plus 0.5, truncated, which rounds to the nearest pixel;
	 * at density 2.75, 5 dp gives 14 px and 4 dp gives 11 px, leaving a 3 px gap between bars.
	 */
	private void init() {
		PIXELS_FOR_PER_DATA_RANGE = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		PIXELS_FOR_PER_DATA = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
		PIXELS_MAX_TOP_Y = (int) (76 * getResources().getDisplayMetrics().density + 0.5f);
		PIXELS_MAX_BOTTOM_Y = (int) (52 * getResources().getDisplayMetrics().density + 0.5f);
		
		mPaintTheme = new PaintTheme();
		
		mDataRectPaint = new Paint();
		mDataRectPaint.setAntiAlias(true);
		mDataRectPaint.setColor(Color.WHITE);
		
		mVerticalLinePaint = new Paint();
		mVerticalLinePaint.setStrokeWidth((int)(1 * getResources().getDisplayMetrics().density + 0.5f));
		mVerticalLinePaint.setAntiAlias(true);
		mVerticalLinePaint.setColor(Color.BLUE);
		
		mHorizontalLinePaint = new Paint();
		mHorizontalLinePaint.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density + 0.5f));
		mHorizontalLinePaint.setAntiAlias(true);
		mHorizontalLinePaint.setColor(Color.WHITE);
		
		mRect = new Rect();
		mRect2 = new Rect();
		mOvalRectF = new RectF();
		mOvalRadius = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
		
	}

	/**
	 * Re-checks the play state on attach, so a view that is reattached while its item plays
	 * resumes animating.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.getDefault().register(this);
		updatePlayStatusView();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping the loop here keeps the Handler from posting redraws to a detached view.
		EventBus.getDefault().unregister(this);
		if (mStartDraw)
			stopDrawAnim();
		super.onDetachedFromWindow();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * The PlayItemBean built here is what isPlayingItem compares against; the play state is synced
	 * right away, so the animation can start before the view is attached.
	 */
	public void setPlayItemInfo(long senseId, long soundId) {
		mSenseId = senseId;
		mSoundId = soundId;
		mPlayItem = new PlayItemBean();
		mPlayItem.senseId = senseId;
		mPlayItem.soundId = soundId;
		
		updatePlayStatusView();
		
		LogUtils.i(TAG, this + " did set to " + mPlayItem.senseId + " " + mPlayItem.soundId);
	}
	
	/**
	 * Only stores the array reference and rate; the new data appears on the next onDraw, and the
	 * duration argument is not kept.
	 */
	public void setWaveformData(double[] waveformData, double duration, double sampleRate) {
		mWaveformData = waveformData;
		mSampleRate = sampleRate;
	}
	

	/**
	 * The theme object is kept by reference, so later changes to its fields take effect on the
	 * next draw.
	 */
	public void setWaveformTheme(AudioVisualizerView.PaintTheme theme) {
		mPaintTheme = theme;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mWaveformData != null) {
			myDraw(canvas);
		}
	}
	
	/**
	 * Guards the Handler loop and is read by updatePlayStatusView to avoid restarting or
	 * re-stopping.
	 */
	private boolean mStartDraw = false;
	
	/**
	 * Pending messages are removed before sending, so repeated calls never run two polling chains
	 * at once.
	 */
	public void startDrawAnim() {
		mStartDraw = true;
		mHandler.removeMessages(MSG_UPDATE_UI);
		mHandler.sendEmptyMessage(MSG_UPDATE_UI);
	}
	
	/**
	 * Resetting mCurPos and invalidating redraws every bar in unplayed colors, with no playhead.
	 */
	public void stopDrawAnim() {
		mStartDraw = false;
		mHandler.removeMessages(MSG_UPDATE_UI);
		mCurPos = -1;
		invalidate();
	}
	
	/**
	 * Does nothing until setPlayItemInfo has been called.
	 */
	public void updatePlayStatusView() {
		if (mPlayItem != null) {			
			if (MediaPlaybackCenter.getInstance().isPlayingItem(mPlayItem)) {
				if(!mStartDraw)
					startDrawAnim();
			} else {
				if(mStartDraw)
					stopDrawAnim();
			}
		}
	}
	
	/**
	 * EventBus calls onEventMainThread methods on the main thread, which the Handler and
	 * invalidate need.
	 */
	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {	
		updatePlayStatusView();
	}

	public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
		updatePlayStatusView();
	}
	
	/**
	 * 计算指定音频时间位置，对应的层数和偏移
	 */
	private void getCurDataPosAndOffset(int audioPos, int[] indexAndOffset) {
		// Converts a play position into a bar index (slot 0) and a pixel offset inside that bar's
		// slot (slot 1).
		double realSampleRate = mSampleRate * 1000;
		double audioDuration = 1;
		// With no rate and no service, the duration stays 1, so any positive position maps past
		// the last bar.
		if (mSampleRate > 0) {
			audioDuration = mWaveformData.length * 1000 * mSampleRate;
		} else if (MediaPlaybackCenter.getInstance().getService() != null ){
			audioDuration = MediaPlaybackCenter.getInstance().getService().getDuration();
		}
		if (mSampleRate <= 0) {
			realSampleRate = audioDuration / mWaveformData.length;
		}
		// With mSampleRate 0.05 and 200 items, the span is 50 and the duration 10000; position
		// 1234 gives index 24 and an offset of (1234-1200)/50*5 = 3.4, truncated to 3, when the
		// slot is 5 px.
		indexAndOffset[0] = (int) (mWaveformData.length * (double) audioPos / audioDuration);
		indexAndOffset[1] = (int)(((audioPos - indexAndOffset[0] * realSampleRate) / realSampleRate) * PIXELS_FOR_PER_DATA_RANGE); 
		
		// Truncation can place the index one item past the position, making the offset negative;
		// stepping back one item and adding the slot width keeps the offset within the slot.
		if (indexAndOffset[1] < 0) {
			// 偏移为负时退回上一个数据块
			indexAndOffset[0] -= 1;
			indexAndOffset[1] = PIXELS_FOR_PER_DATA_RANGE + indexAndOffset[1];
		}
		// Positions before the first bar clamp to the start of bar 0.
		if (indexAndOffset[0] < 0) {
			indexAndOffset[0] = 0;
			indexAndOffset[1] = 0;
		}
	}

	private Rect mRect;
	private Rect mRect2;
	
	/**
	 * Shifts the rectangle down by the top padding only; x coordinates are used as given.
	 */
	void drawRectWithPadding(Canvas canvas, Rect rect, Paint p) {
		Rect rectWithPadding = new Rect();
		rectWithPadding.bottom = rect.bottom + getPaddingTop();
		rectWithPadding.top = rect.top + getPaddingTop();
		rectWithPadding.left = rect.left;
		rectWithPadding.right = rect.right;
		canvas.drawRect(rectWithPadding, p);
	}
	
	private void myDraw(Canvas canvas) {
		int startDataIndex = 0;
		int[] dataIndexAndOffset = new int[2];
		// mCurPos of zero or less leaves the index and offset at 0 and the start index at 0, so
		// the static layout is used.
		if (mCurPos > 0) {
			// Counts how many bar slots fit in half the width: a 1080 px width with 5 px slots
			// gives 108, so scrolling starts once the playhead passes bar 108.
			int MAX_PAINT_DATA_COUNT = getWidth() / 2 / PIXELS_FOR_PER_DATA_RANGE;
			getCurDataPosAndOffset(mCurPos, dataIndexAndOffset);
			if (dataIndexAndOffset[0] > MAX_PAINT_DATA_COUNT) {
				startDataIndex = dataIndexAndOffset[0] - MAX_PAINT_DATA_COUNT;
			}
		}
		// Center line measured from the top of the content area; drawRectWithPadding and the line
		// calls add the top padding.
		int horizontalLineY = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		mRect.setEmpty();
		mRect2.setEmpty();
		// Scrolling layout: bars slide left by the offset, so the playhead stays fixed at the
		// middle of the view.
		if (startDataIndex > 0) {
			int verticalLineY = getWidth() / 2;
			int offset = dataIndexAndOffset[1]; 
			int i = 0;
			for (; i < getWidth() - PIXELS_FOR_PER_DATA_RANGE; i += PIXELS_FOR_PER_DATA_RANGE) {
				if (startDataIndex < 0 || startDataIndex >= mWaveformData.length) {
					startDataIndex++;
					continue;
				}
				// A bar shifted past the left edge is clipped at x=0 and narrowed by the same
				// offset.
				mRect.left = i - offset;
				if (mRect.left < 0) {
					mRect.left = 0;
					mRect.right = mRect.left + PIXELS_FOR_PER_DATA - offset;
				} else {
					mRect.right = mRect.left + PIXELS_FOR_PER_DATA;
				}
				mRect.bottom = horizontalLineY;
				mRect.top = mRect.bottom - (int) (mWaveformData[startDataIndex] * PIXELS_MAX_TOP_Y);
				// Bars fully left of the playhead use played colors, bars straddling it are split
				// in two, and bars fully right use unplayed colors.
				if (mRect.right <= verticalLineY) {
					mDataRectPaint.setColor(mPaintTheme.mPlayedTopColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					mRect.top = mRect.bottom;
					mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mPlayedBottomColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
				} else if (mRect.left < verticalLineY && mRect.right > verticalLineY) {
					// mRect2 takes a copy of the bar before mRect is cut, so the unplayed part
					// keeps the original right edge and height.
					mRect2.set(mRect);
					
					mRect.right = verticalLineY;
					mDataRectPaint.setColor(mPaintTheme.mPlayedTopColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					
					mRect2.left = verticalLineY;
					mDataRectPaint.setColor(mPaintTheme.mUnplayTopColor);
					drawRectWithPadding(canvas, mRect2, mDataRectPaint);
					
					mRect.top = mRect.bottom;
					mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mPlayedBottomColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					
					mRect2.top = mRect2.bottom;
					mRect2.bottom = mRect2.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mUnplayBottomColor);
					drawRectWithPadding(canvas, mRect2, mDataRectPaint);
				} else if (mRect.left >= verticalLineY) {
					mDataRectPaint.setColor(mPaintTheme.mUnplayTopColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					mRect.top = mRect.bottom;
					mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mUnplayBottomColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
				}
				startDataIndex++;
			}
			// The loop stops one slot short of the right edge; one more bar fills that slot,
			// clipped to the view width, always in unplayed colors.
			if (startDataIndex < mWaveformData.length) {
				mRect.left = i - offset;
				mRect.right = mRect.left + PIXELS_FOR_PER_DATA;
				mRect.right = mRect.right > getWidth() ? getWidth() : mRect.right;
				mRect.bottom = horizontalLineY;
				mRect.top = mRect.bottom - (int) (mWaveformData[startDataIndex] * PIXELS_MAX_TOP_Y);
				mDataRectPaint.setColor(mPaintTheme.mUnplayTopColor);
				drawRectWithPadding(canvas, mRect, mDataRectPaint);
				mRect.top = mRect.bottom;
				mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
				mDataRectPaint.setColor(mPaintTheme.mUnplayBottomColor);
				drawRectWithPadding(canvas, mRect, mDataRectPaint);
			}
			mHorizontalLinePaint.setColor(mPaintTheme.mHorzontalLine);
			// Draws the center line, then one line a stroke width above it and one a stroke width
			// below it in the second color.
			canvas.drawLine(0, horizontalLineY + getPaddingTop(), getWidth(), horizontalLineY + getPaddingTop(), mHorizontalLinePaint);
			mHorizontalLinePaint.setColor(mPaintTheme.mHorizontalLine2);
			canvas.drawLine(0, horizontalLineY + getPaddingTop() - mHorizontalLinePaint.getStrokeWidth(), getWidth(), horizontalLineY + getPaddingTop() - mHorizontalLinePaint.getStrokeWidth(), mHorizontalLinePaint);
			canvas.drawLine(0, horizontalLineY + getPaddingTop() + mHorizontalLinePaint.getStrokeWidth(), getWidth(), horizontalLineY + getPaddingTop() + mHorizontalLinePaint.getStrokeWidth(), mHorizontalLinePaint);
			// The playhead is a full-height line with a dot at each end; each oval's box is
			// 2*radius square, centered on the line.
			if (mCurPos > 0) {				
				mVerticalLinePaint.setColor(mPaintTheme.mVerticalLineColor);
				canvas.drawLine(verticalLineY, 0, verticalLineY, getHeight(), mVerticalLinePaint);
				mOvalRectF.setEmpty();
				mOvalRectF.set(verticalLineY - mOvalRadius, 0, verticalLineY + mOvalRadius, mOvalRadius * 2);
				canvas.drawOval(mOvalRectF, mVerticalLinePaint);
				mOvalRectF.bottom = getHeight();
				mOvalRectF.top = getHeight() - mOvalRadius * 2;
				canvas.drawOval(mOvalRectF, mVerticalLinePaint);
			}
			
		} else {			
			// Static layout: bars start at x=0 and the playhead moves right, e.g. index 24 with
			// offset 3 and 5 px slots puts it at x=123.
			int verticalLineY = dataIndexAndOffset[0] * PIXELS_FOR_PER_DATA_RANGE + dataIndexAndOffset[1];
			for (int i = 0; i < getWidth() - PIXELS_FOR_PER_DATA_RANGE; i+=PIXELS_FOR_PER_DATA_RANGE) {
				if (startDataIndex < 0 || startDataIndex >= mWaveformData.length) {
					startDataIndex++;
					continue;
				}
				mRect.left = i;
				mRect.right = mRect.left + PIXELS_FOR_PER_DATA;
				mRect.bottom = horizontalLineY;
				mRect.top = mRect.bottom - (int) (mWaveformData[startDataIndex] * PIXELS_MAX_TOP_Y);
				if (mRect.right <= verticalLineY) {
					mDataRectPaint.setColor(mPaintTheme.mPlayedTopColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					mRect.top = mRect.bottom;
					mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mPlayedBottomColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
				} else if (mRect.left < verticalLineY && mRect.right > verticalLineY) {
					mRect2.set(mRect);
					
					mRect.right = verticalLineY;
					mDataRectPaint.setColor(mPaintTheme.mPlayedTopColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					
					mRect2.left = verticalLineY;
					mDataRectPaint.setColor(mPaintTheme.mUnplayTopColor);
					drawRectWithPadding(canvas, mRect2, mDataRectPaint);
					
					mRect.top = mRect.bottom;
					mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mPlayedBottomColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					
					mRect2.top = mRect2.bottom;
					mRect2.bottom = mRect2.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mUnplayBottomColor);
					drawRectWithPadding(canvas, mRect2, mDataRectPaint);
				} else if (mRect.left >= verticalLineY) {
					mDataRectPaint.setColor(mPaintTheme.mUnplayTopColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
					mRect.top = mRect.bottom;
					mRect.bottom = mRect.top + (int) (mWaveformData[startDataIndex] * PIXELS_MAX_BOTTOM_Y);
					mDataRectPaint.setColor(mPaintTheme.mUnplayBottomColor);
					drawRectWithPadding(canvas, mRect, mDataRectPaint);
				}
				startDataIndex++;
			}
			mHorizontalLinePaint.setColor(mPaintTheme.mHorzontalLine);
			canvas.drawLine(0, horizontalLineY + getPaddingTop(), getWidth(), horizontalLineY + getPaddingTop(), mHorizontalLinePaint);
			mHorizontalLinePaint.setColor(mPaintTheme.mHorizontalLine2);
			canvas.drawLine(0, horizontalLineY + getPaddingTop() - mHorizontalLinePaint.getStrokeWidth(), getWidth(), horizontalLineY + getPaddingTop() - mHorizontalLinePaint.getStrokeWidth(), mHorizontalLinePaint);
			canvas.drawLine(0, horizontalLineY + getPaddingTop() + mHorizontalLinePaint.getStrokeWidth(), getWidth(), horizontalLineY + getPaddingTop() + mHorizontalLinePaint.getStrokeWidth(), mHorizontalLinePaint);
			
			
			if (mCurPos > 0) {				
				mVerticalLinePaint.setColor(mPaintTheme.mVerticalLineColor);
				canvas.drawLine(verticalLineY, 0, verticalLineY, getHeight(), mVerticalLinePaint);
				mOvalRectF.setEmpty();
				mOvalRectF.set(verticalLineY - mOvalRadius, 0, verticalLineY + mOvalRadius, mOvalRadius * 2);
				canvas.drawOval(mOvalRectF, mVerticalLinePaint);
				mOvalRectF.bottom = getHeight();
				mOvalRectF.top = getHeight() - mOvalRadius * 2;
				canvas.drawOval(mOvalRectF, mVerticalLinePaint);
			}
		}
	}
	
}
