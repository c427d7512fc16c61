/*
 * On a worker thread, fits the bitmap into a width-by-width white square, scaled until it touches
 * two edges and centred, optionally writes it as JPEG, and passes the square and the saved path to
 * the listener on the main thread.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;

/**
 * 贴纸分享图：贴纸等比放进 width x width 的白底正方形居中（透明处变白，微信不会显示成黑底）。
 * 贴纸上的文字已经由贴纸控件画在截图里，这里不再重画。给了 savePath 时另存一份 JPEG。
 */
public class DrawStickerShareBitmap extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "DrawStickerShareBitmap";

    public interface CallbackListener {
        void returnResultBitmap(Bitmap result, String savePath);
    }

    private Bitmap mBitmap;
    private int mWidth;
    private String mSavePath;
    private CallbackListener mListener;

    public DrawStickerShareBitmap(Context context, Bitmap bitmap, String text, int width, String savePath,
                                  CallbackListener listener) {
        mBitmap = bitmap;
        mWidth = width;
        mSavePath = savePath;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A missing or zero-sized bitmap yields null before allocating.
        if (mBitmap == null || mBitmap.getWidth() <= 0 || mBitmap.getHeight() <= 0) {
            return null;
        }
        try {
            Bitmap result = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(DrawShareLongPicBitmap.COLOR_BG);
            // The smaller ratio wins so the whole bitmap fits: width 500 and a 1000x500 bitmap
            // give scale 0.5, drawn 500x250 starting at y = 125.
            float scale = Math.min((float) mWidth / mBitmap.getWidth(), (float) mWidth / mBitmap.getHeight());
            int w = Math.round(mBitmap.getWidth() * scale);
            int h = Math.round(mBitmap.getHeight() * scale);
            canvas.drawBitmap(mBitmap, null, new Rect((mWidth - w) / 2, (mWidth - h) / 2,
                    (mWidth + w) / 2, (mWidth + h) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
            // Null unless a path was given and the JPEG was written.
            mSavePath = DrawShareLongPicBitmap.saveBitmap(result, mSavePath);
            return result;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "draw sticker share picture failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mListener != null) {
            mListener.returnResultBitmap(result, mSavePath);
        }
    }
}
