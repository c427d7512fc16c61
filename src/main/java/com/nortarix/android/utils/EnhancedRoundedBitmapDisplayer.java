/*
 * Universal Image Loader displayer that draws a bitmap inside rounded corners, with separate
 * Matrix.ScaleToFit options for bitmaps taller than wide and wider than tall. display wraps the
 * bitmap in an EnhancedRoundedDrawable. When the drawable's bounds change, it computes a
 * destination rectangle for the bitmap's orientation and maps the bitmap into it through the
 * shader's local matrix. draw then fills that rectangle as a rounded rectangle with the shader
 * paint; square bitmaps always fill the bounds.
 */
package com.nortarix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class EnhancedRoundedBitmapDisplayer extends RoundedBitmapDisplayer {

    /**
     * Used when the bitmap is taller than it is wide; shortBitMapOption is used when it is wider
     * than tall.
     */
    protected final ScaleToFit tallBitMapOption;
    protected final ScaleToFit shortBitMapOption;

    public EnhancedRoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
        // With FILL for both, the bitmap is stretched to the whole bounds whatever its aspect
        // ratio.
        tallBitMapOption = ScaleToFit.FILL;
        shortBitMapOption = ScaleToFit.FILL;
    }

    public EnhancedRoundedBitmapDisplayer(int cornerRadiusPixels, ScaleToFit tallBitMapOption, ScaleToFit shortBitMapOption) {
        super(cornerRadiusPixels);
        this.tallBitMapOption = tallBitMapOption;
        this.shortBitMapOption = shortBitMapOption;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any ImageAware other than ImageViewAware is rejected with an exception.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        // cornerRadius is the radius field inherited from RoundedBitmapDisplayer.
        imageAware.setImageDrawable(new EnhancedRoundedDrawable(bitmap, cornerRadius, tallBitMapOption, shortBitMapOption));
    }

    public static class EnhancedRoundedDrawable extends Drawable {

        protected final float cornerRadius;
        protected final BitmapShader bitmapShader;
        protected final Paint paint;
        protected final RectF mRect = new RectF();
        protected final RectF mBitmapRect;
        protected final ScaleToFit tallBitMapOption;
        protected final ScaleToFit shortBitMapOption;

        public EnhancedRoundedDrawable(Bitmap bitmap, int cornerRadius, ScaleToFit tallBitMapOption, ScaleToFit shortBitMapOption) {
            this.cornerRadius = cornerRadius;
            // CLAMP repeats edge pixels beyond the bitmap, but draw only paints mRect, into which
            // the matrix maps the bitmap.
            bitmapShader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
            // The bitmap's own pixel size; it stays fixed and is the source rectangle for every
            // matrix computed below.
            mBitmapRect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());

            this.tallBitMapOption = tallBitMapOption;
            this.shortBitMapOption = shortBitMapOption;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            Matrix shaderMatrix = new Matrix();

            // Orientation is judged by the bitmap's pixel size, not by the bounds.
            if (mBitmapRect.height() > mBitmapRect.width()) {
                if (tallBitMapOption == ScaleToFit.FILL) {
                    mRect.set(0, 0, bounds.width(), bounds.height());
                } else if (tallBitMapOption == ScaleToFit.CENTER) {
                    // CENTER keeps the bitmap's pixel width centred: bounds 200 wide with a
                    // 100x300 bitmap give a margin of 50 and mRect x from 50 to 150; a bitmap
                    // wider than the bounds gives a negative margin.
                    float sideMargin = (bounds.width() - mBitmapRect.width()) / 2.0F;
                    mRect.set(sideMargin, 0, bounds.width() - sideMargin, bounds.height());
                } else if (tallBitMapOption == ScaleToFit.START) {
                    // START aligns a bitmap-wide rectangle to the left: 200 - 100 = 100, so mRect
                    // spans x 0 to 100.
                    float sideMargin = bounds.width() - mBitmapRect.width();
                    mRect.set(0, 0, bounds.width() - sideMargin, bounds.height());
                } else {  // default is END
                    // END aligns it to the right: the same numbers give mRect x 100 to 200.
                    float sideMargin = bounds.width() - mBitmapRect.width();
                    mRect.set(sideMargin, 0, bounds.width(), bounds.height());
                }
                // With FILL the bitmap is stretched into mRect; the other options keep its aspect
                // ratio and align it inside mRect as named.
                shaderMatrix.setRectToRect(mBitmapRect, mRect, tallBitMapOption);
            } else if (mBitmapRect.height() < mBitmapRect.width()) {
                if (shortBitMapOption == ScaleToFit.FILL) {
                    mRect.set(0, 0, bounds.width(), bounds.height());
                } else if (shortBitMapOption == ScaleToFit.CENTER) {
                    // Same as the tall case on the vertical axis: bounds 200 high with a 300x100
                    // bitmap give mRect y from 50 to 150.
                    float topMargin = (bounds.height() - mBitmapRect.height()) / 2.0F;
                    mRect.set(0, topMargin, bounds.width(), bounds.height() - topMargin);
                } else if (shortBitMapOption == ScaleToFit.START) {
                    float topMargin = bounds.height() - mBitmapRect.height();
                    mRect.set(0, 0, bounds.width(), bounds.height() - topMargin);
                } else {  // default is END
                    float topMargin = bounds.height() - mBitmapRect.height();
                    mRect.set(0, topMargin, bounds.width(), bounds.height());
                }
                shaderMatrix.setRectToRect(mBitmapRect, mRect, shortBitMapOption);
            } else {
                // A square bitmap always fills the whole bounds.
                mRect.set(0, 0, bounds.width(), bounds.height());
                shaderMatrix.setRectToRect(mBitmapRect, mRect, ScaleToFit.FILL);
            }

            // Recomputed on every bounds change, so the bitmap tracks the view's size.
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            // Only mRect is painted, so any part of the bounds outside it stays transparent.
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because of the rounded corners and the unpainted margins.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }
}
