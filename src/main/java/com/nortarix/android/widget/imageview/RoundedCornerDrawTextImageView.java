/*
 * Draws a caption over the rounded network image: white outlined text with black filled text on
 * top of it. Each onDraw builds fill and stroke StaticLayouts for mMsg at 13/15 of the view width.
 * Both are placed at the same translated origin near the bottom, which keeps the outline aligned
 * with the fill. setMessage stores the text and picks the size from its length.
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

public class RoundedCornerDrawTextImageView extends CallBackRoundedCornerNetworkImageView {

	private float mTextSize = 40.0f;

	private float mStrokeSize = 8.0f;

	private String mMsg;
	
	private Typeface mDefaultTf;

	public RoundedCornerDrawTextImageView(Context context) {
		super(context);
		init();
	}

	public RoundedCornerDrawTextImageView(Context context, AttributeSet attribs) {
		super(context, attribs);
		init();
	}

	public RoundedCornerDrawTextImageView(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);
		init();
	}

	private void init() {
        // The typeface is loaded from the app assets once per view and shared by both paints.
        mDefaultTf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fzcuyuan_zh.ttf");
		// Stroke width is 1 dp in pixels, replacing the 8 px field default.
		mStrokeSize = DisplayUtils.dip2px(getContext(), 1.0f);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!TextUtils.isEmpty(mMsg)) {
			TextPaint fillPaint = new TextPaint();
			fillPaint.setTextSize(mTextSize);
			fillPaint.setColor(Color.BLACK);
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setTypeface(mDefaultTf);

			canvas.save();

			// Example: a 300 px wide view gives a 260 px layout width. Single-line text is centred
			// in it, and text that wraps is rebuilt left-aligned.
			StaticLayout textLayout = new StaticLayout(mMsg, fillPaint, (getWidth() * 13) / 15, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			boolean hasMultiLine = textLayout.getLineCount() > 1;
			if (hasMultiLine) {
				textLayout = new StaticLayout(mMsg, fillPaint, (getWidth() * 13) / 15, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			}
			// With a 300 px width the origin moves 20 px right, so 20 px margins remain on both
			// sides. The text block's bottom sits 110 px above the view bottom.
			canvas.translate(getWidth() / 15, getHeight() - textLayout.getHeight()- 110);
			TextPaint strokePaint = new TextPaint();
			strokePaint.setTextSize(mTextSize);
			strokePaint.setColor(Color.WHITE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(mStrokeSize);
            strokePaint.setTypeface(mDefaultTf);

			StaticLayout strokeLayout = new StaticLayout(mMsg, strokePaint, (getWidth() * 13) / 15, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			if (hasMultiLine) {
				strokeLayout = new StaticLayout(mMsg, strokePaint, (getWidth() * 13) / 15, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			}
			// Stroke first, fill second, so the black glyphs cover the inner half of the white
			// outline.
			strokeLayout.draw(canvas);
			textLayout.draw(canvas);

			canvas.restore();
		}
	}

	/**
	 * Null or empty text is ignored and the previous caption stays. Up to 20 characters use 19 dp
	 * and longer text uses 16 dp, converted to pixels.
	 */
	public void setMessage(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			mMsg = msg;
			if (mMsg.length() > 0
					&& mMsg.length() <= 20) {
				mTextSize = DisplayUtils.dip2px(getContext(), 19f);
			} else {
				mTextSize = DisplayUtils.dip2px(getContext(), 16f);
			}
			invalidate();
		}
	}
}
