/*
 * Wraps any bitmap set on the view in a StreamDrawable built from the current radius, margin,
 * shadow flag and scale type. All three constructors make the view circular by default. The radius
 * and margin come from the RoundedCornerNetworkImageView styleable attributes or from setters.
 * Changes to radius, margin or circularity take effect only at the next setImageBitmap.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nortarix.android.R;

public class RoundedCornerImageView extends ImageView {

	/**
	 * Last drawable handed to setImageDrawable; null when a null bitmap was set.
	 */
	private StreamDrawable mDrawable;
	private boolean isShadowed;
	private int mRadius;
	private int mMargin;
	private boolean isCircular;

	// ==========================================
	// Constructors
	// ==========================================
	public RoundedCornerImageView(Context context) {
		super(context);
		mRadius = 4;
		mMargin=0;
		isCircular=true;
		isShadowed=false;
		// Clears the will-not-draw flag so the view is not skipped during drawing.
		setWillNotDraw(false);
	}

	public RoundedCornerImageView(Context context, AttributeSet attribs) {
		super(context, attribs);
		// iscircular is not read, so isCircular always starts true here. The radius is used
		// as given, with no dp conversion.
		TypedArray a = getContext().obtainStyledAttributes(attribs, R.styleable.RoundedCornerNetworkImageView);
		mRadius = a.getInt(R.styleable.RoundedCornerNetworkImageView_radius, 4);
		mMargin = a.getInt(R.styleable.RoundedCornerNetworkImageView_margin, 0);
		isShadowed = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_isshadowed, false);
		isCircular=true;
		a.recycle();
		setWillNotDraw(false);
	}

	public RoundedCornerImageView(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attribs, R.styleable.RoundedCornerNetworkImageView);
		mRadius = a.getInt(R.styleable.RoundedCornerNetworkImageView_radius, 4);
		mMargin = a.getInt(R.styleable.RoundedCornerNetworkImageView_margin, 0);
		isCircular=true;
		isShadowed = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_isshadowed, false);
		a.recycle();
		setWillNotDraw(false);		
	}

	// ==========================================
	// Methods
	// ==========================================

	public void setRadius(int radius) {
		// Stores the value for the next setImageBitmap; while isCircular is true that call
		// replaces it with half the view size.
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
		
		if(bm!=null){
			if(isCircular){
				// Example: a 100x80 view gives a radius of max(50, 40) = 50. Before layout both
				// sizes are 0, so the radius becomes 0.
				mRadius=Math.max(getWidth()/2, getHeight()/2);
			}
			mDrawable=new StreamDrawable(bm, mRadius, mMargin, isShadowed,getScaleType());
		}else{
			// A null bitmap clears the drawable instead of building a StreamDrawable.
			mDrawable=null;
		}
		setImageDrawable(mDrawable);		
	}
	
}
