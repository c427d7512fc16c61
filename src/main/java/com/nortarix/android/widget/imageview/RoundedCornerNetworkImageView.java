/*
 * Volley NetworkImageView that reshapes every bitmap passed to setImageBitmap before showing it.
 * When target is positive, the bitmap is first cut to a top-left square and scaled to target x
 * target. Circular mode then wraps it in a StreamDrawable sized from the view. Otherwise it is
 * clipped to a rounded rectangle with radius mRadius into a new ARGB bitmap. Radius, margin,
 * circularity and target are read at the time of each setImageBitmap call.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.Util;

public class RoundedCornerNetworkImageView extends NetworkImageView {

	private Drawable mDrawable;
    /**
     * Side length in pixels of the square crop; 0 or less skips cropping.
     */
    private int target;
	private boolean isShadowed;
	private int mRadius;
	private int mMargin;
	private boolean isCircular;

	// ==========================================
	// Constructors
	// ==========================================
	public RoundedCornerNetworkImageView(Context context) {
		super(context);
		mRadius = 4;
		mMargin=0;
		isCircular=true;
		isShadowed=false;
		setWillNotDraw(false);
	}

	public RoundedCornerNetworkImageView(Context context, AttributeSet attribs) {
		super(context, attribs);
		TypedArray a = getContext().obtainStyledAttributes(attribs, R.styleable.RoundedCornerNetworkImageView);
		mRadius = a.getInt(R.styleable.RoundedCornerNetworkImageView_radius, 4);
        // Only this constructor converts the radius from dp to pixels. The one-argument
        // constructor keeps 4 and the three-argument constructor keeps the raw attribute value.
        mRadius = DisplayUtils.dip2px(context, mRadius);
		mMargin = a.getInt(R.styleable.RoundedCornerNetworkImageView_margin, 0);
		isShadowed = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_isshadowed, false);
		isCircular = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_iscircular, true);
		a.recycle();
		setWillNotDraw(false);
	}

	public RoundedCornerNetworkImageView(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attribs, R.styleable.RoundedCornerNetworkImageView);
		mRadius = a.getInt(R.styleable.RoundedCornerNetworkImageView_radius, 4);
		mMargin = a.getInt(R.styleable.RoundedCornerNetworkImageView_margin, 0);
		isCircular=a.getBoolean(R.styleable.RoundedCornerNetworkImageView_iscircular, true);
		isShadowed = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_isshadowed, false);
		a.recycle();
		setWillNotDraw(false);
	}

	// ==========================================
	// Methods
	// ==========================================

	public void setRadius(int radius) {
		mRadius = radius;
	}
	public void setCircular(boolean isCircular){
		this.isCircular=isCircular;
	}
	public int getRadius() {
		return mRadius;
	}
	public boolean isCircular(){
		return isCircular;
	}

	// ==========================================
	// Accessors
	// ==========================================
	public int getmMargin() {
		return mMargin;
	}

	public void setmMargin(int mMargin) {
		this.mMargin = mMargin;
	}

	// ==========================================
	// Overridden
	// ==========================================

	@Override
	public void setImageBitmap(Bitmap bm) {
        // Cropping runs only for a positive target and a non-null bitmap. The RGB_565 copy carries
        // no alpha.
        if (target > 0 && bm != null) {
            final Bitmap croppedImage = Bitmap.createBitmap(target, target,
                    Bitmap.Config.RGB_565);
            Canvas croppedCanvas = new Canvas(croppedImage);
            // The source square has side min(width, height) from the top-left. Example: 200x150
            // scaled to a target of 100 draws (0,0,150,150) into 100x100.
            Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getWidth());
            if (bm.getWidth() > bm.getHeight()) {
                srcRect = new Rect(0, 0, bm.getHeight(), bm.getHeight());
            }
            Rect dstRect = new Rect(0, 0, target, target);
            croppedCanvas.drawBitmap(bm, srcRect, dstRect, null);
            // The cropped square is passed through Util.transform with an identity matrix and the
            // target size, and its result replaces bm for the steps below.
            bm = Util.transform(new Matrix(), croppedImage, target, target, true);
        }
		if(bm!=null){
			if(isCircular){
				// Circular mode overwrites mRadius with half of the larger view side, so a radius
				// from setRadius is lost.
				mRadius = Math.max(getWidth() / 2, getHeight() / 2);
				mDrawable=new StreamDrawable(bm, mRadius, mMargin, isShadowed,getScaleType());
			}else{
				// The output matches the size of the (possibly cropped) bitmap and has an alpha
				// channel, so the corners outside the rounded rectangle stay transparent.
				Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
						Bitmap.Config.ARGB_8888);
				final Rect rect = new Rect();
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setAlpha(255);
				Canvas canvas = new Canvas(output);
				// On a fresh bitmap canvas the clip bounds are the whole bitmap, so rect covers it
				// entirely.
				canvas.getClipBounds(rect);
				canvas.drawRoundRect(new RectF(rect), mRadius, mRadius, paint);
				// SRC_IN keeps the image only where the opaque rounded rectangle was drawn.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bm, rect, rect, paint);
				mDrawable=new BitmapDrawable(output);
			}
		}else{
			mDrawable=null;
		}
		setImageDrawable(mDrawable);
	}
    public int getTarget() {
        return target;
    }

    /**
     * Takes effect at the next setImageBitmap; a bitmap already shown is not re-cropped.
     */
    public void setTarget(int target) {
        this.target = target;
    }
}
