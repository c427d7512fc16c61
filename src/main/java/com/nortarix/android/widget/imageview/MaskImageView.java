/*
 * Plays a reveal animation in which a closed path, centred on a target point, grows until
 * mMaskBitmap shows through it over the view's image. maskAnimate starts a Handler loop that posts
 * itself every DURATION_DRAW_ONCE ms. Each tick enlarges the path scale, advances a width/height
 * distance used to decide when to stop, and invalidates the view. onDraw, while mIsAnimating is
 * set, erases the scaled path from what ImageView drew and paints the bitmap behind the remaining
 * pixels. resetMask stops the loop and returns all animation state to its start values.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskImageView extends ImageView {

	public static final int MSG_UPDATE_MASK = 0x000b;

	/**
	 * Delay in ms between ticks; 300 is only used to derive the starting velocities, not to time
	 * the animation.
	 */
	public static final int DURATION_DRAW_ONCE = 5;

	public static final int DURATION_MASK_ANIMATION = 300;

	/**
	 * CLEAR erases the canvas pixels covered by the path, leaving a transparent hole.
	 */
	private PorterDuffXfermode mSrcPdxMode = new PorterDuffXfermode(
			PorterDuff.Mode.CLEAR);

	/**
	 * DST_OVER draws the bitmap beneath existing pixels, so it shows only where the path cleared
	 * them or the image was already transparent.
	 */
	private PorterDuffXfermode mDstPdxMode = new PorterDuffXfermode(
			PorterDuff.Mode.DST_OVER);

	private Paint mMaskPaint;

	/**
	 * Accumulated width distance; together with mLastMaskHeight it only decides when the loop
	 * stops and does not affect what is drawn.
	 */
	private int mLastMaskWidth = 0;

	/**
	 * The width velocity of the mask, that is, the shading layer.
	 */
	private int mMaskWidthVelocity = -1;

	private int mLastMaskHeight = 0;

	/**
	 * The height velocity of the mask, that is, the shading layer.
	 */
	private int mMaskHeightVelocity = -1;

	/**
	 * The scale of the mask, that is, the shading layer in the horizontal
	 * direction.
	 */
	private float mMaskScaleWidth = 1f;

	/**
	 * The scale of the mask, that is, the shading layer in the vertical
	 * direction.
	 */
	private float mMaskScaleHeight = 1f;

	/**
	 * Rebuilt from scratch on every animated frame, because the transforms below are applied to
	 * the path itself.
	 */
	private Path mPath = new Path();

	private RectF mRectF = new RectF();

	private Matrix mMatrix = new Matrix();

	private Matrix mMatrix2 = new Matrix();

	/**
	 * The bitmap displayed in the target region.
	 */
	private Bitmap mMaskBitmap;

	/**
	 * A value of 0 or below means no target; onDraw then uses the view centre and stores it here.
	 */
	private float mCenterX = -1;

	private float mCenterY = -1;

	/**
	 * Drawing of the mask only happens while this is true; maskAnimate sets it, and both the end
	 * of the loop and resetMask clear it.
	 */
	private boolean mIsAnimating = false;

	private Handler mHandler;

	private OnMaskAnimationListener mListener;

	public static interface OnMaskAnimationListener {
		void onMaskAnimationDone();
		void onMaskAnimationStart();
	}
	
	public MaskImageView(Context context) {
		super(context);
		init(context);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mMaskPaint = new Paint();
		// The no-argument Handler binds to the looper of the thread that builds the view, so ticks
		// run on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case MSG_UPDATE_MASK:

					// Each tick adds 5 * 0.8 = 4 to both scales, so the path grows by the same
					// amount in both directions.
					mMaskScaleWidth = mMaskScaleWidth + DURATION_DRAW_ONCE
							* 0.8f;
					mMaskScaleHeight = mMaskScaleHeight + DURATION_DRAW_ONCE
							* 0.8f;

					// A value of -1 means the velocity is not yet derived. It is derived from the
					// view size while it is still -1. Velocities then grow by 9 and 5 per tick.
					if (mMaskHeightVelocity == -1) {
						mMaskHeightVelocity = (getHeight() * DURATION_DRAW_ONCE / DURATION_MASK_ANIMATION);
					}
					if (mMaskWidthVelocity == -1) {
						mMaskWidthVelocity = (getWidth() * DURATION_DRAW_ONCE / DURATION_MASK_ANIMATION);
					}
					// Example for a 300x600 view: the starting velocities are 5 and 10. After the
					// first tick the distances are 5 and 10 and the velocities 10 and 19. After
					// the second tick the distances are 15 and 29.
					mLastMaskHeight = mLastMaskHeight + mMaskHeightVelocity;
					mLastMaskWidth = mLastMaskWidth + mMaskWidthVelocity;

					mMaskHeightVelocity = mMaskHeightVelocity + 9;
					mMaskWidthVelocity = mMaskWidthVelocity + 5;

					invalidate();

					// The loop stops once the distance vector reaches the view diagonal; for
					// 300x600 that is when the sum of squares reaches 450000.
					if (Math.pow(mLastMaskHeight, 2)
							+ Math.pow(mLastMaskWidth, 2) < Math.pow(
								getWidth(), 2) + Math.pow(getHeight(), 2)) {
						sendEmptyMessageDelayed(MSG_UPDATE_MASK,
							DURATION_DRAW_ONCE);
					} else {
						mIsAnimating = false;
						if (mListener != null) {
							mListener.onMaskAnimationDone();
						}
					}
					break;
				}
			}
		};
	}
	
	public void setMaskPaintColor(int color) {
		mMaskPaint.setColor(color);
	}
	
	public void setOnMaskAnimationListener(OnMaskAnimationListener listener) {
		mListener = listener;
	}

	public void setMaskBitmap(Bitmap maskBitmap) {
		mMaskBitmap = maskBitmap;
	}
	
	/**
	 * The message is queued rather than handled inline, so when this runs on the handler's thread
	 * onMaskAnimationStart fires before the first tick.
	 */
	public void maskAnimate() {
		mIsAnimating = true;
		mHandler.sendEmptyMessage(MSG_UPDATE_MASK);
		if (mListener != null) {
			mListener.onMaskAnimationStart();
		}
	}
	
	/**
	 * Pending ticks are removed so a running loop cannot restart. The centre target is kept, and
	 * no invalidate is issued here.
	 */
	public void resetMask() {
		mIsAnimating = false;
		mHandler.removeMessages(MSG_UPDATE_MASK);
		mLastMaskHeight = 0;
		mLastMaskWidth = 0;
		mMaskHeightVelocity = -1;
		mMaskWidthVelocity = -1;
		mMaskScaleHeight = 1f;
		mMaskScaleWidth = 1f;
	}

	/**
	 * Coordinates are in the view's own pixel space; passing 0 or less on either axis falls back
	 * to the view centre.
	 */
	public void setCenterTarget(float centerX, float centerY) {
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIsAnimating) {
			// The velocities are also derived here, so whichever of draw or tick runs first fixes
			// them from the current view size.
			if (mMaskHeightVelocity == -1) {
				mMaskHeightVelocity = (getHeight() * DURATION_DRAW_ONCE / DURATION_MASK_ANIMATION);
			}
			if (mMaskWidthVelocity == -1) {
				mMaskWidthVelocity = (getWidth() * DURATION_DRAW_ONCE / DURATION_MASK_ANIMATION);
			}
			mPath.reset();

			// The path is defined in a 40-unit box (x 0..40, y 6..38), so translating by 20 places
			// the box's (20, 20) point on the target.
			mPath.moveTo(40.0f, 16.95f);
			mPath.cubicTo(40.0f, 19.0f, 38.92f, 27.0f, 32.61f , 32.0f);
			mPath.cubicTo(26.54f , 36.81f, 20.46f , 37.92f , 20.01f , 38.0f);
			mPath.cubicTo(19.54f , 37.92f, 13.46f , 36.81f, 7.39f , 32.0f);
			mPath.cubicTo(1.08f , 27.0f, 0.0f , 19.0f, 0.0f , 17.0f);
			mPath.cubicTo(0.0f , 15.0f, 1.08f , 6.0f, 9.49f, 6.0f);
			mPath.cubicTo(17.53f , 6.0f, 19.81f, 11.47f, 20.0f , 11.96f);
			mPath.cubicTo(20.19f , 11.47f, 22.47f, 6.0f, 30.51f , 6.0f);
			mPath.cubicTo(38.92f , 6.0f, 40.0f, 15.0f, 40.0f , 17.0f);
			mPath.lineTo(40.0f , 16.95f);
			mPath.close();

			// The fallback is written back into the fields, so later frames keep that centre even
			// if the view resizes.
			if (mCenterX <= 0.0f) {
				mCenterX = getWidth() / 2;
			}
			if (mCenterY <= 0.0f) {
				mCenterY = getHeight() / 2;
			}

			mMatrix.setTranslate((mCenterX - 20.0f), mCenterY - 20.0f);
			mPath.transform(mMatrix);

			mPath.computeBounds(mRectF, true);

			// Scaling about the path's own bounds centre grows the shape around the target rather
			// than toward the canvas origin.
			mMatrix2.setScale(mMaskScaleWidth, mMaskScaleHeight,
					mRectF.centerX(), mRectF.centerY());
			mPath.transform(mMatrix2);

			// Order matters: the hole must be cleared first so the DST_OVER bitmap draw can fill
			// it. mMaskBitmap must be set before maskAnimate, as it is drawn on every animated
			// frame.
			mMaskPaint.setXfermode(mSrcPdxMode);
			canvas.drawPath(mPath, mMaskPaint);
			mMaskPaint.setXfermode(mDstPdxMode);
			canvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
		}
	}
}
