/*
 * A Volley NetworkImageView that clips its whole drawing to a rectangle, rounding only the corners
 * flagged in mCorners. draw builds the mask in one offscreen layer, then draws the normal view
 * content into a second layer composited with SRC_IN, so only the pixels inside the mask survive.
 * mRect follows the view size through onLayout and stays empty until the first layout. The
 * constructors without a corners argument leave mCorners at CORNER_NONE, which squares off all
 * four corners.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.utils.DisplayUtils;

/**
 * Custom RoundedCornerNetworkImageView
 * Rounds only the corners selected by the corner bit flags
 */
public class CustomRoundedCornerNetworkImageView extends NetworkImageView {

    // view screen size
    private final RectF mRect = new RectF();
    // color duff mask
    private final Paint mMaskPaint = new Paint();
    // canvas zone
    private final Paint mZonePaint = new Paint();

    private static final int DEFAULT_ADIUS = 12;
    // corner radius, applied to the corners flagged in mCorners
    private float mCornerRadius;

    public final static int CORNER_NONE = 0;
    public final static int CORNER_TOP_LEFT = 1;
    public final static int CORNER_TOP_RIGHT = 2;
    public final static int CORNER_BOTTOM_LEFT = 4;
    public final static int CORNER_BOTTOM_RIGHT = 8;
    public final static int CORNER_ALL = CORNER_TOP_LEFT | CORNER_TOP_RIGHT |
            CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;
    /*Bit flags we use to determine which corners are rounded*/
    private int mCorners = CORNER_NONE;

    public CustomRoundedCornerNetworkImageView(Context context) {
        super(context);
        init(context);
    }

    public CustomRoundedCornerNetworkImageView(Context context, int corners) {
        super(context);
        mCorners = corners;
        init(context);
    }

    public CustomRoundedCornerNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mZonePaint.setAntiAlias(true);
        mZonePaint.setColor(Color.WHITE);
        // The default radius is 12 dp, converted to pixels.
        mCornerRadius = DisplayUtils.dip2px(context, DEFAULT_ADIUS);
    }

    /**
     * The value is in pixels and triggers a redraw; setCorners below does not invalidate, so a new
     * corner set appears on the next redraw.
     */
    public void setRectAdius(float rectAdius) {
        this.mCornerRadius = rectAdius;
        invalidate();
    }

    public void setCorners(int mCorners) {
        this.mCorners = mCorners;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        // The rect is in the view's own coordinates, starting at (0,0).
        mRect.set(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Whatever is drawn into this layer is composited back through mZonePaint when the layer
        // is restored.
        canvas.saveLayer(mRect, mZonePaint, Canvas.ALL_SAVE_FLAG);
        // rect
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mZonePaint);
        /*Fill back the corners that should stay square*/
        int mNonRoundedCorners = ~mCorners;

        // Inverting the flags marks the corners to square off, and each patch, radius pixels on a
        // side, covers that corner's arc; with mCorners = 3 (both top corners), ~3 has bits 4 and
        // 8 set, so only the two bottom corners are filled square.
        if ((mNonRoundedCorners & CORNER_TOP_LEFT) != 0) {
            canvas.drawRect(0, 0, mCornerRadius, mCornerRadius, mZonePaint);
        }
        if ((mNonRoundedCorners & CORNER_TOP_RIGHT) != 0) {
            canvas.drawRect(mRect.right - mCornerRadius, 0, mRect.right, mCornerRadius, mZonePaint);
        }
        if ((mNonRoundedCorners & CORNER_BOTTOM_LEFT) != 0) {
            canvas.drawRect(0, mRect.bottom - mCornerRadius, mCornerRadius, mRect.bottom, mZonePaint);
        }
        if ((mNonRoundedCorners & CORNER_BOTTOM_RIGHT) != 0) {
            canvas.drawRect(mRect.right - mCornerRadius, mRect.bottom - mCornerRadius, mRect.right, mRect.bottom, mZonePaint);
        }

        // When this second layer is restored, SRC_IN keeps the view's content only where the mask
        // layer below is opaque.
        canvas.saveLayer(mRect, mMaskPaint, Canvas.ALL_SAVE_FLAG);
        // The filter adds anti-aliasing and bitmap filtering to every paint used by super.draw.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.draw(canvas);

        // The restores run in reverse order: the first merges the content layer into the mask, and
        // the second merges that result onto the view's canvas.
        canvas.restore();
        canvas.restore();
    }
}
