package com.nortarix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nortarix.android.utils.DisplayUtils;

public class IconPriviewLayout extends RelativeLayout {
    private Paint mPaint;
    private Path mPath;

    public IconPriviewLayout(Context context) {
        super(context);
        init();
    }

    public IconPriviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public IconPriviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from every constructor; the draw path is reset and reused on each draw. The layout
     * draws itself even without a background.
     */
    public void init() {
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPath = new Path();
    }

    // Fills a white box with an upward-pointing triangle centered on its top edge
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas size is used here rather than the view's measured size.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int trianHeight = DisplayUtils.dip2px(getContext(), 9);
        int trianWidth = DisplayUtils.dip2px(getContext(), 16);
        mPath.reset();
        mPath.moveTo(0, trianHeight);
        // Example at density 2 with w = 200: the triangle is 18px tall and 32px wide. The base
        // runs from x = 84 to 116 at y = 18, and the apex is at (100, 0). The box below starts at
        // y = 18.
        mPath.lineTo(w / 2 - trianWidth / 2, trianHeight);
        mPath.lineTo(w / 2, 0);
        mPath.lineTo(w / 2 + trianWidth / 2, trianHeight);
        mPath.lineTo(w, trianHeight);
        mPath.lineTo(w, h);
        mPath.lineTo(0, h);
        mPath.close();
        // Drawn after super.onDraw, so the shape sits above the background and below the child
        // views.
        canvas.drawPath(mPath, mPaint);
    }
}
