/*
 * Frames the QR code screenshot with a margin on a white canvas on a worker thread, optionally
 * adds a centred grey hint below, and passes the result to the listener on the main thread. Sizes
 * scale from the screenshot's own width through DrawShareLongPicBitmap.px, and the height is
 * summed before drawing with the shared block helpers.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * 频道二维码分享图：频道二维码那一块的截图放在白底中间（截图透明处变白），showBottomTxt 时下面居中
 * 加一行提示文字。微信只发图片，要靠这行字说明；微博的分享文字里已经有频道和链接，不再加。
 * 结果在主线程交给 CallbackListener，没有截图或内存不够时为 null。
 */
public class DrawShareQrcodeBitmap extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "DrawShareQrcodeBitmap";

    public interface CallbackListener {
        void returnResultBitmap(Bitmap bitmap);
    }

    private String mBottomTxt;
    private Bitmap mBitmap;
    private boolean mShowBottomTxt;
    private CallbackListener mListener;

    public DrawShareQrcodeBitmap(Context context, String bottomTxt, Bitmap bitmap, boolean showBottomTxt,
                                 CallbackListener listener) {
        mBottomTxt = bottomTxt;
        mBitmap = bitmap;
        mShowBottomTxt = showBottomTxt;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A missing or zero-sized screenshot yields null before any canvas is allocated.
        if (mBitmap == null || mBitmap.getWidth() <= 0 || mBitmap.getHeight() <= 0) {
            return null;
        }
        try {
            int width = mBitmap.getWidth();
            int margin = DrawShareLongPicBitmap.px(32, width);
            StaticLayout bottom = mShowBottomTxt
                    ? bottomLayout(mBottomTxt, DrawShareLongPicBitmap.px(26, width), width - margin * 2) : null;

            int height = margin + DrawShareLongPicBitmap.blockHeight(mBitmap, margin)
                    + DrawShareLongPicBitmap.blockHeight(bottom, margin);
            // The canvas is one margin wider than the screenshot on each side; a 600-wide
            // screenshot gives margin round(32 * 600 / 640) = 30 and a 660-wide result.
            Bitmap result = Bitmap.createBitmap(width + margin * 2, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(DrawShareLongPicBitmap.COLOR_BG);
            int y = DrawShareLongPicBitmap.drawBlock(canvas, mBitmap, margin, margin, margin);
            // Placed at 2m with width w - 2m, the hint box ends at w, leaving 2m on both sides of
            // the w + 2m canvas, so the centred lines sit in the middle.
            DrawShareLongPicBitmap.drawBlock(canvas, bottom, margin * 2, y, margin);
            return result;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "draw qrcode share picture failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mListener != null) {
            mListener.returnResultBitmap(result);
        }
    }

    /**
     * 居中折行的提示文字；没有文字时为 null
     */
    private static StaticLayout bottomLayout(String text, int textSize, int width) {
        if (TextUtils.isEmpty(text) || width <= 0) {
            return null;
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(DrawShareLongPicBitmap.COLOR_TEXT_LIGHT);
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 1.3f, 0f, false);
    }
}
