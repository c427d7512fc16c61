/*
 * Reshapes every bitmap handed to setImageBitmap before it is shown. If target is set, it first
 * crops a top-left square and redraws it at target pixels. It then either wraps the result in a
 * StreamDrawable whose radius comes from the view's current size (circular mode) or masks it into
 * a rounded rectangle. Radius, margin, circular and shadow values come from the
 * RoundedCornerNetworkImageView styleable attributes or from the setters, and the crop happens
 * only when a bitmap arrives, so setTarget has to come first.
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

import com.nortarix.android.R;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.Util;

public class CallBackRoundedCornerNetworkImageView extends CallBackNetworkImageView {

	private int mRadius;
	private int mMargin;
	private boolean isCircular;
	private boolean isShadowed;
	private Drawable mDrawable;

	
	/**
	 * Zero means no crop; otherwise this is the edge length, in pixels, of the square bitmap that
	 * gets built.
	 */
	private int target =0; 
	
    public CallBackRoundedCornerNetworkImageView(Context context) 
    {
        super(context);
        mRadius = 4;
        mMargin = 0;
        isCircular = true;
        isShadowed = false;
        setWillNotDraw(false);
    }
 
    public CallBackRoundedCornerNetworkImageView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedCornerNetworkImageView);
        mRadius = ta.getInt(R.styleable.RoundedCornerNetworkImageView_radius, 4); 
        // For this constructor the radius attribute is read as dp and converted to pixels.
        mRadius =  DisplayUtils.dip2px(context, mRadius); //convert dip to px
        
        
        mMargin = ta.getInt(R.styleable.RoundedCornerNetworkImageView_margin, 0);
        isShadowed = ta.getBoolean(R.styleable.RoundedCornerNetworkImageView_isshadowed, false);
        isCircular = ta.getBoolean(R.styleable.RoundedCornerNetworkImageView_iscircular, true);
        ta.recycle();
        setWillNotDraw(false);
    }
 
    public CallBackRoundedCornerNetworkImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedCornerNetworkImageView);
        // Here the radius attribute is stored as read, without the dp conversion.
        mRadius = ta.getInt(R.styleable.RoundedCornerNetworkImageView_radius, 4);
        mMargin = ta.getInt(R.styleable.RoundedCornerNetworkImageView_margin, 0);
        isCircular = ta.getBoolean(R.styleable.RoundedCornerNetworkImageView_iscircular, true);
        isShadowed = ta.getBoolean(R.styleable.RoundedCornerNetworkImageView_isshadowed, false);
        ta.recycle();
        setWillNotDraw(false);
    }

    public void setRadius(int radius)
    {
    	mRadius = radius;
    }
    
    public void setCircular(boolean circular)
    {
    	isCircular = circular;
    }
    
    
    
    public int getRadius() {
		return mRadius;
	}


	public boolean isCircular() {
		return isCircular;
	}


	public int getmMargin() {
		return mMargin;
	}


	public void setmMargin(int mMargin) {
		this.mMargin = mMargin;
	}


	@Override
    public void setImageBitmap(Bitmap bm) 
    {
		// A recycled bitmap is ignored and the current drawable stays; null clears the drawable.
		if( bm == null || !bm.isRecycled() )
		{
		
			//如果target大于0，剪切
			if( target >0 && bm != null )
			{
				// RGB_565 has no alpha channel, so the cropped square carries no transparency into
				// the steps that follow.
				Bitmap bit = Bitmap.createBitmap(target, target, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bit);
				// The source is a square anchored at the top-left with a side equal to the smaller
				// dimension; a 300x200 bitmap, for example, gives the 200x200 region from (0,0).
				Rect r = new Rect(0,0,bm.getWidth(),bm.getWidth());
				if( bm.getWidth() > bm.getHeight() )
				{
					r = new Rect(0,0,bm.getHeight(),bm.getHeight());
				}
				
				Rect dstRect = new Rect(0,0,target,target);
				canvas.drawBitmap(bm, r ,  dstRect , null);
				bm =  Util.transform(new Matrix(), bit ,  target,  target, true);
			}
		
			
			
			if(bm!=null)
			{
			     if( this.isCircular )
			     {
			   	    // Circular mode overwrites mRadius with half the larger view dimension, so an
			   	    // earlier setRadius value is lost; before layout, a zero width and height make
			   	    // this radius 0.
			   	    mRadius =  Math.max(getWidth()/2, getHeight()/2);
			   	    mDrawable = new StreamDrawable(bm,mRadius,mMargin,isShadowed,this.getScaleType());
			     }else
			     {
			    	 // The paint draws an opaque rounded rect over the full bitmap bounds, then
			    	 // SRC_IN keeps the bitmap's pixels only where that rect was drawn, which
			    	 // leaves the corners transparent.
			    	 Bitmap sbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888); 
			    	 Rect rect = new Rect();
			    	 Paint p = new Paint(); 
					 p.setAntiAlias(true);
					 p.setAlpha(255);
			    	 if( sbm != null)
			    	 {
			    		 Canvas mCanvas = new Canvas(sbm);
			    		 mCanvas.getClipBounds(rect);
						 mCanvas.drawRoundRect(new RectF(rect), mRadius,mRadius , p);
						 p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						 mCanvas.drawBitmap(bm,rect, rect, p);
						 mDrawable = new BitmapDrawable(sbm);
			    	 }
			     }
			     
			  
			}else
			{
				 mDrawable = null;
			}
			
			// The same drawable also stays in mDrawable.
			setImageDrawable(mDrawable);
	    
		}
	}
    

    /**
     * 剪切图片（从左上角剪切正方形）
     * 仅仅当图片加载完成前有效
     * @param target
     */
    public void setTarget(int target)
	{
		this.target = target;
	}
    
	public int getTarget() {
		return target;
	}
    
}
