/*
 * Draws a caption near the bottom of the network image: black filled text laid over a white
 * stroked copy of the same text, in a font loaded from assets. setMessage chooses the text size
 * from the message length and asks for a redraw. onDraw lays the text out at 13/15 of the view
 * width, inset 1/15 from the left, with its bottom 60 px above the view's bottom edge.
 */
package com.nortarix.android.widget.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.nortarix.android.utils.DisplayUtils;

public class DrawTextNetworkImageView  extends  CallBackNetworkImageView {
	private String mMsg;
	private float mTextSize =40.0f;
	private Typeface mDefaultTf;
	private float mStrokeSize = 8;

	public DrawTextNetworkImageView(Context context) {
		super(context);
		init();
	}

	public DrawTextNetworkImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs );
		init();
	}

	public DrawTextNetworkImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init()
	{
		// The font is loaded from assets once per view, in whichever constructor runs.
		mDefaultTf=Typeface.createFromAsset(getContext().getAssets(), "fonts/fzcuyuan_zh.ttf");
		mStrokeSize = DisplayUtils.dip2px( getContext(), 1);
	}



	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// With no message, only the image is drawn.
		if( !TextUtils.isEmpty( mMsg ) )
		{


			//画黑色 fill paint
			TextPaint fillPaint = new TextPaint();
			fillPaint.setTextSize( mTextSize );
			fillPaint.setColor( 0xff000000 );
			fillPaint.setAntiAlias( true );
			fillPaint.setStyle(Paint.Style.FILL );
			fillPaint.setTypeface( mDefaultTf );

			canvas.save();
			
			//画底部text layout
			StaticLayout textLayout = new StaticLayout( mMsg, fillPaint, 
					getWidth()*13/15, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

			// A single line stays centered; text that wraps is redone left-aligned so the lines
			// line up.
			boolean multiLine =  false;
			if (textLayout.getLineCount() > 1 ) multiLine = true;
			if (multiLine) {
				textLayout = new StaticLayout( mMsg, fillPaint, 
						getWidth()*13/15, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			}
			// For a 300x400 view with a one-line layout 50 px high, the origin moves to (20, 290),
			// so the text spans x 20 to 280.
			canvas.translate(getWidth()/15, getHeight()-textLayout.getHeight()-60   );//把原点translate到底部

			
			
			//画白色stroke layout
			TextPaint strokePaint = new TextPaint();
			strokePaint.setTextSize( mTextSize );
			strokePaint.setColor( 0xffffffff );
			strokePaint.setAntiAlias( true );
			strokePaint.setStyle(Paint.Style.STROKE );
			strokePaint.setStrokeWidth( mStrokeSize );
			strokePaint.setTypeface( mDefaultTf );
			StaticLayout strokeTextLayout = new StaticLayout( mMsg, strokePaint, 
					getWidth()*13/15, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			if (multiLine) {
				strokeTextLayout = new StaticLayout( mMsg, strokePaint, 
						getWidth()*13/15, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			}
			// The stroke is drawn first so the fill covers its inner half, which leaves a white
			// outline around the black glyphs.
			strokeTextLayout.draw( canvas );
			
			
			
			textLayout.draw( canvas );
			
			canvas.restore();
			

		}
	}

	/**
	 * Null or empty input is ignored, so the previous caption stays and this method cannot clear
	 * it.
	 */
	public void setMessage( final String msg )
	{
	
    
		if ( !TextUtils.isEmpty( msg ) )
		{
			mMsg = msg;
			// Lengths 1 to 6 get 38 dp, 7 to 20 get 30 dp and anything longer gets 19 dp; a
			// 10-character message, for example, is drawn at 30 dp.
			if( mMsg.length() > 0 && mMsg.length() < 7 )
			{
				mTextSize = DisplayUtils.dip2px(getContext(), 38);
			}else if( mMsg.length() >= 7 && mMsg.length() <= 20)
			{
				mTextSize = DisplayUtils.dip2px(getContext(), 30);
			}else 
			{
				mTextSize = DisplayUtils.dip2px(getContext(), 19);
			}
			invalidate();
		}

	}


}
