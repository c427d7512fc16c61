/*
 * Draws a recording as a strip of volume bars that scrolls past a fixed centre cursor, with a
 * seconds staff above it. Recorded chunks arrive through addWaveData and are kept in three
 * parallel lists. Every x position is derived from a chunk's sample offset, the sampling rate and
 * mCurrentPosition, which is the time shown at the centre. While recording that time tracks the
 * end of the data, in the stopped state a horizontal drag moves it, and during playback a 16 ms
 * loop copies it from the MediaPlayer. Bars left of the centre take the played colours, and those
 * right of it the unplayed ones.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 录音页的波形：录音时新数据从中线左边长出来，停下后可以左右拖动选择播放起点，
 * 播放时跟随MediaPlayer的进度。顶部是时间刻度。
 */
public class AudioRecordVisualizerView extends View {
	public static final int STATUS_NONE = 0;			// 没有录音
	public static final int STATUS_RECORDING = 1;		// 录音中
	public static final int STATUS_RECORDED = 2;		// 录音暂停/结束，有数据
	public static final int STATUS_AUDIO_PLAY = 3;		// 播放录音（包括播放暂停）

	private static final int DURATION_DRAW_ONCE = 16; // ms
	private static final float DP_PER_SECOND = 40;	// 1秒波形的宽度
	private static final float STAFF_HEIGHT_DP = 20;	// 顶部刻度的高度

	/** The player waveform's colours, plus the time staff's. -1 as an int colour is opaque white. */
	public static class PaintTheme extends AudioVisualizerView.PaintTheme {
		public int mStaffTextColor = -1;
		public int mStaffLineColor = -1;
	}

	private PaintTheme mPaintTheme = new PaintTheme();
	private int mSamplingRate = 44100;

	// Each addWaveData call is one entry: its volume (0..1), first sample and sample count.
	private final ArrayList<Double> mVolumes = new ArrayList<Double>();
	/**
	 * mStarts[i] is the sum of all earlier lengths, so entry i covers samples mStarts[i] to
	 * mStarts[i] + mLengths[i] - 1; the three lists are always added to and cleared together.
	 */
	private final ArrayList<Long> mStarts = new ArrayList<Long>();
	private final ArrayList<Integer> mLengths = new ArrayList<Integer>();
	private long mTotalSamples = 0;

	private int mStatus = STATUS_NONE;
	private boolean mPlaying = false;
	private MediaPlayer mPlayer;
	private long mCurrentPosition = 0;	// ms，中线处的时间

	private float mDensity;
	/**
	 * Horizontal scale shared by drawing and dragging: at density 2, 40 dp per second gives 0.08
	 * px per ms.
	 */
	private float mPixelsPerMs;
	private final Paint mPaint = new Paint();
	private final Paint mTextPaint = new Paint();
	private final RectF mOvalRectF = new RectF();
	private float mLastTouchX;

	/**
	 * Runs every 16 ms while in play status with a player. While paused it keeps rescheduling
	 * without reading the position, and it stops rescheduling itself once the status changes or
	 * the player is cleared.
	 */
	private final Runnable mFollowPlayer = new Runnable() {
		@Override
		public void run() {
			if (mStatus == STATUS_AUDIO_PLAY && mPlayer != null) {
				if (mPlaying) {
					try {
						// Clamped to the recorded length so the bars never scroll past the end of
						// the data.
						mCurrentPosition = Math.min(mPlayer.getCurrentPosition(), getTotalRecordedTime());
					} catch (IllegalStateException e) {
						// the player was reset; the next stopAudio ends this loop
					}
					invalidate();
				}
				postDelayed(this, DURATION_DRAW_ONCE);
			}
		}
	};

	public AudioRecordVisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AudioRecordVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioRecordVisualizerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mDensity = getResources().getDisplayMetrics().density;
		mPixelsPerMs = DP_PER_SECOND * mDensity / 1000f;
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth((int) (1 * mDensity + 0.5f));
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(10 * mDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 录音的采样率(Hz)，用来把数据长度换算成时间
	 */
	public void setSamplingRate(int samplingRate) {
		// Non-positive rates are ignored, which keeps the divisions by the rate in
		// getTotalRecordedTime and onDraw from dividing by zero. Existing data is not rescaled, so
		// a new rate changes every derived time.
		if (samplingRate > 0) {
			mSamplingRate = samplingRate;
		}
	}

	public void setPaintTheme(PaintTheme theme) {
		mPaintTheme = theme;
		invalidate();
	}

	/**
	 * 加入一段录音数据：volume是这段的音量(0~1)，length是这段的采样数
	 */
	public void addWaveData(double volume, int length) {
		// Volumes are clamped into 0..1 so a bar's height never exceeds the distance from the
		// baseline to the top or bottom of the wave area.
		mVolumes.add(Math.max(0, Math.min(1, volume)));
		mStarts.add(mTotalSamples);
		mLengths.add(length);
		mTotalSamples += length;
		// Data added while recording or playing leaves the status alone; only the empty state
		// moves to stopped-with-data.
		if (mStatus == STATUS_NONE) {
			mStatus = STATUS_RECORDED;
		}
		// Keeps the newest data just left of the cursor.
		mCurrentPosition = getTotalRecordedTime();
		invalidate();
	}

	public void clearWaveData() {
		mVolumes.clear();
		mStarts.clear();
		mLengths.clear();
		mTotalSamples = 0;
		mCurrentPosition = 0;
		mStatus = STATUS_NONE;
		invalidate();
	}

	/**
	 * 已录的时长，ms
	 */
	public long getTotalRecordedTime() {
		// Integer milliseconds, truncated: 22050 samples at 44100 Hz give 500 ms, and 100 samples
		// give 2 ms.
		return mTotalSamples * 1000 / mSamplingRate;
	}

	/**
	 * 按samplingRate秒一个点重新采样，取每段里的最大音量，逗号分隔，例如"0.12,0.5,0.031"
	 */
	public String getWaveformSamples(double samplingRate) {
		// samplingRate here is seconds per bin, not Hz. At 0.1 s and 44100 Hz each bin spans 4410
		// samples, and a non-positive or tiny value falls back to one sample per bin.
		long binSamples = Math.max(1, Math.round(samplingRate * mSamplingRate));
		// Ceiling division, so a partial last bin still counts: 10000 samples give 3 bins, and no
		// data gives an empty string.
		int binCount = (int) ((mTotalSamples + binSamples - 1) / binSamples);
		double[] bins = new double[binCount];
		for (int i = 0; i < mVolumes.size(); i++) {
			// A zero or negative length would give an end before the start, so such entries are
			// skipped.
			if (mLengths.get(i) <= 0) {
				continue;
			}
			long start = mStarts.get(i);
			long end = start + mLengths.get(i) - 1;
			// An entry marks every bin it overlaps: with 4410-sample bins, samples 4000..4999
			// touch bins 0 and 1.
			for (long b = start / binSamples; b <= end / binSamples && b < binCount; b++) {
				bins[(int) b] = Math.max(bins[(int) b], mVolumes.get(i));
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < binCount; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Locale.US keeps the decimal point a dot whatever the device language, so the commas
			// stay the only separators.
			sb.append(String.format(Locale.US, "%.3f", bins[i]));
		}
		return sb.toString();
	}

	public int getCurrentStatus() {
		return mStatus;
	}

	public boolean isRecording() {
		return mStatus == STATUS_RECORDING;
	}

	public void setIsRecording(boolean isRecording) {
		if (isRecording) {
			mStatus = STATUS_RECORDING;
			// Recording resumes at the end of the data, so the cursor jumps back there from any
			// dragged position.
			mCurrentPosition = getTotalRecordedTime();
		} else if (mStatus == STATUS_RECORDING) {
			// Clearing the flag only leaves the recording status; play status is left to
			// stopAudio.
			mStatus = mTotalSamples > 0 ? STATUS_RECORDED : STATUS_NONE;
		}
		invalidate();
	}

	/**
	 * 正在播放（不含播放暂停）
	 */
	public boolean isPlaying() {
		return mStatus == STATUS_AUDIO_PLAY && mPlaying;
	}

	/**
	 * 处在播放状态，包括播放暂停
	 */
	public boolean isAudioPlayStatus() {
		return mStatus == STATUS_AUDIO_PLAY;
	}

	/**
	 * 暂停/继续播放，返回之后是否在播放
	 */
	public boolean toggleAudioPlay() {
		if (mStatus == STATUS_AUDIO_PLAY && mPlayer != null) {
			try {
				if (mPlaying) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				// The flag flips only after pause or start succeeded; a player that throws is
				// treated as gone, and the view leaves play status.
				mPlaying = !mPlaying;
			} catch (IllegalStateException e) {
				stopAudio();
			}
		}
		return isPlaying();
	}

	/**
	 * 开始跟随player的进度，player由调用方启动
	 */
	public void playAudio(MediaPlayer player) {
		mPlayer = player;
		mStatus = STATUS_AUDIO_PLAY;
		mPlaying = true;
		// Removing first keeps a second playAudio call from running two loops at once.
		removeCallbacks(mFollowPlayer);
		post(mFollowPlayer);
	}

	/**
	 * 停止播放：还在播或暂停着的player被stop，波形回到可拖动的状态
	 */
	public void stopAudio() {
		if (mStatus != STATUS_AUDIO_PLAY) {
			return;
		}
		removeCallbacks(mFollowPlayer);
		if (mPlayer != null) {
			try {
				// A finished player has already been reset by its owner and must not be stopped.
				if (mPlayer.isPlaying() || !mPlaying) {
					// Stops the player but does not release it; the caller still owns it.
					mPlayer.stop();
				}
			} catch (IllegalStateException e) {
				// already stopped
			}
		}
		mPlayer = null;
		mPlaying = false;
		// mCurrentPosition is kept, so after stopping, the cursor stays where playback reached and
		// a drag starts from there.
		mStatus = mTotalSamples > 0 ? STATUS_RECORDED : STATUS_NONE;
		invalidate();
	}

	/**
	 * 中线处的时间(ms)，播放从这里开始；录完没拖动时等于总时长
	 */
	public long getCurrentScrollPosition() {
		return mCurrentPosition;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a stopped recording can be dragged to pick where playback starts.
		if (mStatus != STATUS_RECORDED) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouchX = event.getX();
				// Stops a scrolling parent from taking over the horizontal drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Dragging right moves back in time: at 0.08 px per ms, a 40 px drag moves the
				// centre 500 ms earlier. The result is clamped to 0..total.
				long pos = mCurrentPosition - (long) ((event.getX() - mLastTouchX) / mPixelsPerMs);
				mCurrentPosition = Math.max(0, Math.min(getTotalRecordedTime(), pos));
				mLastTouchX = event.getX();
				invalidate();
				return true;
			default:
				// Consuming the rest, including up and cancel, keeps the gesture with this view.
				return true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the follow loop so it does not keep posting for a detached view.
		removeCallbacks(mFollowPlayer);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A colour of 0 is fully transparent, so drawing it would change nothing.
		if (mPaintTheme.mBgColor != 0) {
			canvas.drawColor(mPaintTheme.mBgColor);
		}
		int width = getWidth();
		float centerX = width / 2f;
		float staffHeight = STAFF_HEIGHT_DP * mDensity;
		float top = getPaddingTop() + staffHeight;
		float bottom = getHeight() - getPaddingBottom();
		// The baseline splits the wave area 76:52 between the upper and lower bars.
		float baseline = top + (bottom - top) * 76 / 128;

		drawStaff(canvas, centerX, getPaddingTop(), staffHeight);

		float gap = mDensity;	// 1dp between bars that are wide enough
		for (int i = 0; i < mVolumes.size(); i++) {
			// This is the chunk's start in ms minus the centre time, scaled to pixels. At density
			// 2, a chunk starting at sample 44100 (1000 ms) with the centre at 1500 ms starts 40
			// px left of centre.
			float x0 = centerX + (mStarts.get(i) * 1000f / mSamplingRate - mCurrentPosition) * mPixelsPerMs;
			float x1 = x0 + mLengths.get(i) * 1000f / mSamplingRate * mPixelsPerMs;
			// The gap is only cut from bars wider than 2 dp so that narrow bars do not vanish.
			if (x1 - x0 > 2 * gap) {
				x1 -= gap;
			}
			if (x1 < 0 || x0 > width) {
				continue;
			}
			double v = mVolumes.get(i);
			float yTop = baseline - (float) (v * (baseline - top));
			float yBottom = baseline + (float) (v * (bottom - baseline));
			if (x1 <= centerX) {
				drawBar(canvas, x0, x1, yTop, baseline, yBottom, true);
			} else if (x0 >= centerX) {
				drawBar(canvas, x0, x1, yTop, baseline, yBottom, false);
			} else {
				// A bar crossing the cursor is split there so each part takes its own colour.
				drawBar(canvas, x0, centerX, yTop, baseline, yBottom, true);
				drawBar(canvas, centerX, x1, yTop, baseline, yBottom, false);
			}
		}

		// A centre line, with two lines in the second colour one stroke width above and below it.
		float stroke = mPaint.getStrokeWidth();
		mPaint.setColor(mPaintTheme.mHorizontalLine2);
		canvas.drawLine(0, baseline - stroke, width, baseline - stroke, mPaint);
		canvas.drawLine(0, baseline + stroke, width, baseline + stroke, mPaint);
		mPaint.setColor(mPaintTheme.mHorzontalLine);
		canvas.drawLine(0, baseline, width, baseline, mPaint);

		// The cursor at the centre, with a dot at each end.
		if (mStatus != STATUS_NONE) {
			float radius = 3 * mDensity;
			mPaint.setColor(mPaintTheme.mVerticalLineColor);
			canvas.drawLine(centerX, top, centerX, bottom, mPaint);
			mOvalRectF.set(centerX - radius, top, centerX + radius, top + radius * 2);
			canvas.drawOval(mOvalRectF, mPaint);
			mOvalRectF.set(centerX - radius, bottom - radius * 2, centerX + radius, bottom);
			canvas.drawOval(mOvalRectF, mPaint);
		}
	}

	private void drawBar(Canvas canvas, float x0, float x1, float yTop, float baseline, float yBottom, boolean played) {
		mPaint.setColor(played ? mPaintTheme.mPlayedTopColor : mPaintTheme.mUnplayTopColor);
		canvas.drawRect(x0, yTop, x1, baseline, mPaint);
		mPaint.setColor(played ? mPaintTheme.mPlayedBottomColor : mPaintTheme.mUnplayBottomColor);
		canvas.drawRect(x0, baseline, x1, yBottom, mPaint);
	}

	/**
	 * 时间刻度：每秒一个短刻度，每5秒一个长刻度和"分:秒"
	 */
	private void drawStaff(Canvas canvas, float centerX, float staffTop, float staffHeight) {
		float staffBottom = staffTop + staffHeight;
		mPaint.setColor(mPaintTheme.mStaffLineColor);
		canvas.drawLine(0, staffBottom, getWidth(), staffBottom, mPaint);
		// Only seconds within half a view width of the centre are drawn, starting no earlier than
		// 0.
		long firstSecond = Math.max(0, (long) Math.floor((mCurrentPosition - centerX / mPixelsPerMs) / 1000));
		long lastSecond = (long) Math.ceil((mCurrentPosition + centerX / mPixelsPerMs) / 1000);
		mTextPaint.setColor(mPaintTheme.mStaffTextColor);
		for (long s = firstSecond; s <= lastSecond; s++) {
			float x = centerX + (s * 1000 - mCurrentPosition) * mPixelsPerMs;
			// Every fifth second gets a tick twice as tall and an mm:ss label; for example, 65 s
			// reads 01:05.
			boolean major = s % 5 == 0;
			canvas.drawLine(x, staffBottom - (major ? staffHeight / 3 : staffHeight / 6), x, staffBottom, mPaint);
			if (major) {
				canvas.drawText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60), x,
						staffTop + mTextPaint.getTextSize(), mTextPaint);
			}
		}
	}
}
