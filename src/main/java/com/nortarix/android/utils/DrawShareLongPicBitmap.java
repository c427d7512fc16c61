/*
 * Base task for long share images: on a worker thread it stacks a channel header (optional icon,
 * name, record text), a photo and a text block on white, with every size scaled from a 640-wide
 * design by px. The height is computed first from blockHeight sums, then the same blocks are drawn
 * with drawBlock, which returns the next top so absent parts take no space. Subclasses override
 * drawBitmap and reuse the header and static helpers, which sibling share tasks also call. The
 * listener always gets a null save path here.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.FileOutputStream;

/**
 * 分享用的长图：频道头（图标、频道名、记录数），下面是图片和文字，白底，自上而下。
 * 图标、图片、文字都可以没有。尺寸按 640 宽设计、随 width 缩放。结果在主线程交给
 * CallbackListener，画不出来（内存不够）时为 null。
 */
public class DrawShareLongPicBitmap extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "DrawShareLongPicBitmap";

    /**
     * Package-visible so the other share tasks paint the same background and text colours.
     */
    static final int COLOR_BG = 0xFFFFFFFF;
    static final int COLOR_TEXT = 0xFF333333;
    static final int COLOR_TEXT_LIGHT = 0xFF999999;

    public interface CallbackListener {
        void returnResultBitmap(Bitmap result, String savePath);
    }

    /**
     * Protected so subclasses can read the inputs when they override drawBitmap.
     */
    protected Bitmap mIconBitmap;
    protected Bitmap mPhotoBitmap;
    protected String mChannelName;
    protected String mRecordTxt;
    protected String mContent;
    protected int mWidth;
    private CallbackListener mListener;

    public DrawShareLongPicBitmap(Context context, Bitmap iconBitmap, Bitmap photoBitmap, String channelName,
                                  String recordTxt, String content, int width, CallbackListener listener) {
        mIconBitmap = iconBitmap;
        mPhotoBitmap = photoBitmap;
        mChannelName = channelName;
        mRecordTxt = recordTxt;
        mContent = content;
        mWidth = width;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            return drawBitmap();
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "draw share picture failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mListener != null) {
            mListener.returnResultBitmap(result, null);
        }
    }

    protected Bitmap drawBitmap() {
        int margin = px(32);
        int inner = mWidth - margin * 2;
        Bitmap photo = scaleToWidth(mPhotoBitmap, inner);
        StaticLayout content = textLayout(mContent, px(28), COLOR_TEXT, false, inner);

        // Photo and text each carry a trailing margin only when present, and the header is
        // bracketed by margins; this sum must match the drawing steps below or content is cut off
        // or a white band remains.
        int height = margin + getHeaderHeight() + margin + blockHeight(photo, margin) + blockHeight(content, margin);
        Bitmap result = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(COLOR_BG);
        int y = drawHeader(canvas, margin) + margin;
        // drawBlock returns y unchanged for a null photo, so the text moves up into its place.
        y = drawBlock(canvas, photo, margin, y, margin);
        drawBlock(canvas, content, margin, y, margin);
        return result;
    }

    /**
     * 640 宽时的像素数换算到当前宽度
     */
    protected int px(float size) {
        return px(size, mWidth);
    }

    /**
     * Linear scaling: at width 720, px(28) = round(28 * 720 / 640) = round(31.5) = 32.
     */
    static int px(float size, int width) {
        return Math.round(size * width / 640f);
    }

    private int getIconSize() {
        return mIconBitmap == null ? 0 : px(80);
    }

    private int getHeaderTextLeft() {
        // Text starts after the left margin, plus the icon and a 20-unit gap when an icon exists;
        // at width 640 with an icon that is 32 + 80 + 20 = 132.
        return px(32) + (mIconBitmap == null ? 0 : getIconSize() + px(20));
    }

    private StaticLayout nameLayout() {
        // Subtracting px(32) again leaves a right margin equal to the left one.
        return textLayout(mChannelName, px(30), COLOR_TEXT, true, mWidth - px(32) - getHeaderTextLeft());
    }

    private StaticLayout recordLayout() {
        return textLayout(mRecordTxt, px(24), COLOR_TEXT_LIGHT, false, mWidth - px(32) - getHeaderTextLeft());
    }

    protected int getHeaderHeight() {
        // As tall as the taller of the icon and the stacked name and record text; with no icon and
        // no text it is 0.
        return Math.max(getIconSize(), blockHeight(nameLayout(), 0) + blockHeight(recordLayout(), 0));
    }

    /**
     * 图标在左，频道名和记录数在右、与图标垂直居中；返回频道头的下边
     */
    protected int drawHeader(Canvas canvas, int top) {
        int headerHeight = getHeaderHeight();
        int margin = px(32);
        if (mIconBitmap != null) {
            int size = getIconSize();
            // The icon goes into an 80-unit square centred vertically in the header; the filter
            // flag smooths the scaling.
            canvas.drawBitmap(mIconBitmap, null, new Rect(margin, top + (headerHeight - size) / 2,
                    margin + size, top + (headerHeight + size) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        StaticLayout name = nameLayout();
        StaticLayout record = recordLayout();
        // Starts the two text lines so their combined height is centred in the header.
        int y = top + (headerHeight - blockHeight(name, 0) - blockHeight(record, 0)) / 2;
        y = drawBlock(canvas, name, getHeaderTextLeft(), y, 0);
        drawBlock(canvas, record, getHeaderTextLeft(), y, 0);
        return top + headerHeight;
    }

    /**
     * 等比缩放到给定宽度；null 仍为 null
     */
    static Bitmap scaleToWidth(Bitmap bm, int width) {
        if (bm == null || bm.getWidth() <= 0 || bm.getHeight() <= 0 || width <= 0) {
            return null;
        }
        // Keeps the aspect ratio with a floor of 1: a 1000x750 bitmap at width 400 becomes
        // 400x300.
        int height = Math.max(1, Math.round((float) bm.getHeight() * width / bm.getWidth()));
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * 折行的文字；没有文字时为 null
     */
    static StaticLayout textLayout(String text, int textSize, int color, boolean bold, int width) {
        if (TextUtils.isEmpty(text) || width <= 0) {
            return null;
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Line spacing 1.3 with no extra add; includepad false keeps font padding out of the
        // layout height.
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0f, false);
    }

    static int blockHeight(Bitmap bm, int gap) {
        return bm == null ? 0 : bm.getHeight() + gap;
    }

    static int blockHeight(StaticLayout layout, int gap) {
        return layout == null ? 0 : layout.getHeight() + gap;
    }

    /**
     * 画在 (left, top)，返回下一块的 top（空的块不占位置）
     */
    static int drawBlock(Canvas canvas, Bitmap bm, int left, int top, int gap) {
        if (bm == null) {
            return top;
        }
        canvas.drawBitmap(bm, left, top, null);
        return top + bm.getHeight() + gap;
    }

    static int drawBlock(Canvas canvas, StaticLayout layout, int left, int top, int gap) {
        if (layout == null) {
            return top;
        }
        // Translating lets the layout draw at its own origin; save and restore undo the shift for
        // later drawing.
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
        return top + layout.getHeight() + gap;
    }

    /**
     * 存成 JPEG；成功返回路径，失败或没有路径返回 null
     */
    static String saveBitmap(Bitmap bm, String savePath) {
        if (bm == null || TextUtils.isEmpty(savePath)) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savePath);
            // Always JPEG at quality 90 whatever the extension; the path is returned only when
            // compress reports success.
            return bm.compress(Bitmap.CompressFormat.JPEG, 90, out) ? savePath : null;
        } catch (Exception e) {
            LogUtils.e(TAG, "save share picture failed: " + savePath, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
