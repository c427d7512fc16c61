/*
 * Renders a caption onto a sticker bitmap. The text is laid out in a column three fifths of the
 * bitmap's width, shifted right by one fifth and set 20 px above the bottom edge. A white stroked
 * copy is drawn first and a black filled copy goes over it, so the glyphs get an outline. The
 * three-argument drawVoiceBitmap draws on a mutable copy of the given bitmap, while the
 * four-argument form and drawBitmap first scale a top-left square crop of the source into a new
 * width by height bitmap and pass it to Util.transform. The static typeface, text size and stroke
 * width are shared by all calls and overwritten by each drawVoiceBitmap.
 */
package com.nortarix.android.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.Util;

public class DrawVoiceBitmapUtils {

    /**
     * Reloaded from the font asset on every drawVoiceBitmap call rather than kept from an earlier
     * call.
     */
    private static Typeface mDefaultTf;

    /**
     * Pixel size shared by the fill and stroke paints, set from the message length by each
     * drawVoiceBitmap call.
     */
    private static float mTextSize = 40;
    /**
     * Outline width in pixels, reset to 1 dp converted to pixels on each call.
     */
    private static float mStrokeSize = 8;

    /**
     * Same as the three-argument form with recycle false, so the caller's bitmap stays usable.
     */
    public static Bitmap drawVoiceBitmap(Bitmap bitmap, String msg) {
        return drawVoiceBitmap(bitmap, msg, false);
    }

    /**
     * 画语音文字的贴图 使用新字体 根据字的长度适配字体大小 描边 居中
     */
    public static Bitmap drawVoiceBitmap(Bitmap bitmap, String msg, boolean recycle) {

        // A null source returns null before any font or size work is done.
        if (bitmap == null) {
            return null;
        }
        mDefaultTf = Typeface
                .createFromAsset(SameApplication.sameApp.getAssets(),
                        "fonts/fzcuyuan_zh.ttf");
        mStrokeSize = DisplayUtils.dip2px(SameApplication.sameApp, 1);
        if (!TextUtils.isEmpty(msg)) {
            // Messages of 1 to 20 chars get 13 dp and longer ones 10 dp, so 25 chars gives 10 dp.
            // An empty msg keeps the previous size, but then no text is drawn.
            if (msg.length() > 0 && msg.length() <= 20) {
                mTextSize = DisplayUtils.dip2px(SameApplication.sameApp, 13);
            } else {
                mTextSize = DisplayUtils.dip2px(SameApplication.sameApp, 10);
            }
        }
        // Draws on a mutable ARGB_8888 copy, so the caller's bitmap is never drawn on; it is
        // recycled only when recycle is true.
        Bitmap bg = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The identity check keeps the source from being recycled if it is the very bitmap being
        // drawn on.
        if (recycle && bg != bitmap) {
            bitmap.recycle();
        }
        Canvas canvas = new Canvas(bg);
        canvas.save();
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(mDefaultTf);
        if (!TextUtils.isEmpty(msg)) {
            // The column width decides wrapping: a 500 px wide bitmap gives a 300 px column.
            StaticLayout layout = new StaticLayout(msg, mTextPaint,
                    bg.getWidth() * 3 / 5, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            boolean isRectLayout = false;
            // Single-line text stays centred, while text that wraps to two or more lines is laid
            // out again left-aligned within the column.
            if (layout.getLineCount() > 1) {
                isRectLayout = true;
            } else {
                isRectLayout = false;
            }
            if (isRectLayout) {
                layout = new StaticLayout(msg, mTextPaint,
                        bg.getWidth() * 3 / 5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
            }

            // x = width/5 leaves equal one-fifth margins on both sides of the 3/5 column (100 px
            // each at 500 px). The y value puts the bottom of the text block 20 px above the
            // bitmap's bottom edge.
            canvas.translate(bg.getWidth() / 5, bg.getHeight()
                    - layout.getHeight() - 20);

            // Uses the same size, typeface, column width and alignment choice as the fill layout,
            // so the outline lines up with the filled glyphs.
            TextPaint strokePaint = new TextPaint();
            strokePaint.setTextSize(mTextSize);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(mStrokeSize);
            strokePaint.setTypeface(mDefaultTf);
            StaticLayout layout2 = new StaticLayout(msg, strokePaint,
                    bg.getWidth() * 3 / 5, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            if (isRectLayout) {
                layout2 = new StaticLayout(msg, strokePaint, bg.getWidth() * 3 / 5,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
            }
            // Order matters: the white stroke goes down first and the black fill is drawn over it,
            // leaving the outer part of the stroke visible as an outline.
            layout2.draw(canvas);

            layout.draw(canvas);
            // Undoes the translate done after the save above.
            canvas.restore();
        }
        return bg;
    }

    /**
     * msg must not be null, since its length is read directly. The source bitmap is never recycled
     * here.
     */
    public static Bitmap drawVoiceBitmap(Bitmap bitmap, int width, int height, String msg) {
        mDefaultTf = Typeface
                .createFromAsset(SameApplication.sameApp.getAssets(),
                        "fonts/fzcuyuan_zh.ttf");
        mStrokeSize = DisplayUtils.dip2px(SameApplication.sameApp, 1);
        // Lengths 1 to 6 get 38 dp, 7 to 20 get 30 dp, and anything else, including an empty
        // string, 19 dp. For example, an 11-char message gives 30 dp.
        if (msg.length() > 0 && msg.length() < 7) {
            mTextSize = DisplayUtils.dip2px(SameApplication.sameApp, 38);
        } else if (msg.length() >= 7 && msg.length() <= 20) {
            mTextSize = DisplayUtils.dip2px(SameApplication.sameApp, 30);
        } else {
            mTextSize = DisplayUtils.dip2px(SameApplication.sameApp, 19);
        }
        // RGB_565 has no alpha channel, so the result is opaque.
        Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(croppedImage);
        // The source rectangle is a square from the top-left corner with side min(width, height).
        // A 400x300 source gives 300x300, which is then stretched to width x height.
        Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        if (bitmap.getWidth() > bitmap.getHeight()) {
            r = new Rect(0, 0, bitmap.getHeight(), bitmap.getHeight());
        }
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, r, dstRect, null);
        // width is passed as both target dimensions, and the text is drawn on this result, not on
        // croppedImage.
        Bitmap bg = Util.transform(new Matrix(), croppedImage, width, width, true);
        canvas = new Canvas(bg);
        canvas.save();
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(mDefaultTf);
        StaticLayout layout = new StaticLayout(msg, mTextPaint,
                bg.getWidth() * 3 / 5, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        boolean isRectLayout = false;
        if (layout.getLineCount() > 1) {
            isRectLayout = true;
        } else {
            isRectLayout = false;
        }
        if (isRectLayout) {
            layout = new StaticLayout(msg, mTextPaint,
                    bg.getWidth() * 3 / 5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
        }

        // Same placement as the three-argument form: a one-fifth left offset, with the text bottom
        // 20 px above the bottom edge.
        canvas.translate(bg.getWidth() / 5, bg.getHeight()
                - layout.getHeight() - 20);

        TextPaint strokePaint = new TextPaint();
        strokePaint.setTextSize(mTextSize);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(mStrokeSize);
        strokePaint.setTypeface(mDefaultTf);
        StaticLayout layout2 = new StaticLayout(msg, strokePaint,
                bg.getWidth() * 3 / 5, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        if (isRectLayout) {
            layout2 = new StaticLayout(msg, strokePaint, bg.getWidth() * 3 / 5,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
        }
        // White outline first, black fill over it.
        layout2.draw(canvas);

        layout.draw(canvas);

        canvas.restore();
        return bg;
    }

    /**
     * Same crop, scale and transform as the four-argument drawVoiceBitmap, without any text.
     */
    public static Bitmap drawBitmap(Bitmap bitmap, int width, int height) {
        Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(croppedImage);
        Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        if (bitmap.getWidth() > bitmap.getHeight()) {
            r = new Rect(0, 0, bitmap.getHeight(), bitmap.getHeight());
        }
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, r, dstRect, null);
        return Util.transform(new Matrix(), croppedImage, width, width, true);
    }

}
