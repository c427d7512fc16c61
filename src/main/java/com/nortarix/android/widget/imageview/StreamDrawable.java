/*
 * Draws a bitmap inside a rounded rectangle inset by a margin, with an optional dark copy of the
 * same shape behind it as a shadow. onBoundsChange works out the rectangle and a shader matrix
 * that maps bitmap pixels onto it, and draw only fills that stored rectangle. Alpha and colour
 * filter changes reach the picture paint only, not the shadow.
 */
package com.nortarix.android.widget.imageview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView.ScaleType;

/**
 * 把bitmap画成圆角矩形（半径等于半边长时就是圆形），四周留margin，可选阴影。
 * CENTER_CROP时裁剪填满，其他缩放方式拉伸填满。
 * 没有固有尺寸，所以ImageView把它铺满整个view，缩放在这里自己做。
 */
public class StreamDrawable extends Drawable {

    private static final int SHADOW_COLOR = 0x66000000;

    private final Bitmap mBitmap;
    private final float mCornerRadius;
    private final int mMargin;
    private final boolean mShadow;
    private final ScaleType mScaleType;
    private final BitmapShader mBitmapShader;
    private final Paint mPaint;
    private final Paint mShadowPaint;
    private final RectF mRect = new RectF();

    public StreamDrawable(Bitmap bitmap, int cornerRadius, int margin, boolean shadow, ScaleType scaleType) {
        mBitmap = bitmap;
        mCornerRadius = cornerRadius;
        mMargin = margin;
        mShadow = shadow;
        mScaleType = scaleType;

        // CLAMP repeats edge pixels past the bitmap's edges, so any part of the rectangle the
        // matrix leaves uncovered shows edge colour instead of a gap.
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mBitmapShader);

        mShadowPaint = new Paint();
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(SHADOW_COLOR);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // With a shadow, the picture leaves room for it at the bottom-right.
        int shadow = mShadow ? Math.max(1, mMargin / 2 + 1) : 0;
        // The shadow offset is max(1, margin/2 + 1), for example 5 px for a margin of 8 and 1 px
        // for a margin of 0; draw shifts the shadow by the same amount, so its right and bottom
        // edges land exactly at the margin.
        mRect.set(bounds.left + mMargin, bounds.top + mMargin,
                bounds.right - mMargin - shadow, bounds.bottom - mMargin - shadow);

        Matrix shaderMatrix = new Matrix();
        float sx = mRect.width() / mBitmap.getWidth();
        float sy = mRect.height() / mBitmap.getHeight();
        if (mScaleType == ScaleType.CENTER_CROP) {
            // Taking the larger factor covers both sides; for example a 200x100 bitmap in a
            // 100x100 rect gets scale 1 and is shifted 50 px left, so the rounded shape crops the
            // overflow evenly.
            float scale = Math.max(sx, sy);
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(mRect.left + (mRect.width() - mBitmap.getWidth() * scale) / 2,
                    mRect.top + (mRect.height() - mBitmap.getHeight() * scale) / 2);
        } else {
            // Each axis is stretched on its own here, so the bitmap's aspect ratio can change.
            shaderMatrix.setScale(sx, sy);
            shaderMatrix.postTranslate(mRect.left, mRect.top);
        }
        mBitmapShader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow goes down first so the picture covers all of it except the offset strip.
        if (mShadow) {
            int shadow = Math.max(1, mMargin / 2 + 1);
            RectF shadowRect = new RectF(mRect);
            shadowRect.offset(shadow, shadow);
            canvas.drawRoundRect(shadowRect, mCornerRadius, mCornerRadius, mShadowPaint);
        }
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getOpacity() {
        // Margins and rounded corners leave transparent pixels, so the result is never reported as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }
}
