/*
 * Draws a caption on top of the image that the parent loader view shows. setMessage stores the
 * text, picks its size and calls invalidate, and onDraw paints it near the bottom as black fill
 * over a white outline. Both paints use a rounded font that init loads from the app's assets for
 * each view. Since setMessage ignores empty input, a stored message can be replaced but not
 * cleared here.
 */
package com.nortarix.android.widget.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.nortarix.android.utils.DisplayUtils;

/**
 * 挂件文本显示
 * 
 */
public class TextImageView extends UILImageView {

	private String mMsg;
	private float mTextSize = 40;
	private float mStrokeSize = 8;
	private Typeface mDefaultTf;
	
	public TextImageView(Context context) {
		super(context);
		init();
	}
	
	public TextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TextImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.mDefaultTf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fzcuyuan_zh.ttf");
		// The outline width becomes one dp converted to pixels, replacing the initial 8.
		mStrokeSize = DisplayUtils.dip2px(getContext(), 1);
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 文字显示
		if (!TextUtils.isEmpty(mMsg)) {
			TextPaint fillPaint = new TextPaint();
			fillPaint.setTextSize(mTextSize);
			fillPaint.setColor(Color.BLACK);
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setTypeface(this.mDefaultTf);
			
			canvas.save();
			// The wrap width is 13/15 of the view and the left offset below is 1/15, which leaves
			// equal side margins: a 300-pixel view gives a 260-pixel block starting at x = 20. A
			// single line is centered, and text that wraps is laid out again left-aligned.
			StaticLayout textLayout = new StaticLayout(mMsg, fillPaint, getWidth() * 13 / 15, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			boolean multiLine = textLayout.getLineCount() > 1;
			if (multiLine) {
				textLayout = new StaticLayout(mMsg, fillPaint, getWidth() * 13 / 15, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			}
			canvas.translate(getWidth() / 15, getHeight() - textLayout.getHeight() - 110);
			TextPaint strokePaint = new TextPaint();
			strokePaint.setTextSize(mTextSize);
			strokePaint.setColor(Color.WHITE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(mStrokeSize);
			strokePaint.setTypeface(this.mDefaultTf);
			
			// The outline layout repeats the fill layout's width and alignment choice. It is drawn
			// first, so the black fill covers the inner part of the outline.
			StaticLayout strokeLayout = new StaticLayout(mMsg, strokePaint, getWidth() * 13 / 15, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			if (multiLine) {
				strokeLayout = new StaticLayout(mMsg, strokePaint, getWidth() * 13 / 15, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			}
			
			strokeLayout.draw(canvas);
			textLayout.draw(canvas);
			canvas.restore();
		}
	}
	
	public void setMessage(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return ;
		}
		this.mMsg = msg;
		// The empty check above guarantees at least one character. Messages of up to 20 characters
		// get 19dp, and longer ones get 16dp.
		if (mMsg.length() > 0 && mMsg.length() <= 20) {
			mTextSize = DisplayUtils.dip2px(getContext(), 19);
		} else {
			mTextSize = DisplayUtils.dip2px(getContext(), 16);
		}
		invalidate();
	}
	
}
