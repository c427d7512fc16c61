/*
 * Renders a share card on an AsyncTask worker thread: the picture scaled to the full width, then a
 * bold title and a lighter body inside side margins, on a white canvas. Sizes, colours and the
 * block helpers come from DrawShareLongPicBitmap. The height is summed before drawing. The card
 * may be written as a JPEG, and the listener then gets the bitmap and the saved path on the main
 * thread.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.StaticLayout;

/**
 * 分享卡片：图片铺满宽度在上，下面是标题和正文，白底。给了 savePath 时另存一份 JPEG，
 * 结果（和存好的路径）在主线程交给 CallbackListener。
 */
public class DrawShareBitmap extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "DrawShareBitmap";

    public interface CallbackListener {
        void returnResultBitmap(Bitmap result, String savePath);
    }

    private Bitmap mBitmap;
    private String mTitle;
    private String mContent;
    /**
     * Target width in pixels; every size below is a 640-wide design value scaled to it.
     */
    private int mWidth;
    private String mSavePath;
    private CallbackListener mListener;

    public DrawShareBitmap(Context context, Bitmap bitmap, String title, String content, int width, String savePath,
                           CallbackListener listener) {
        mBitmap = bitmap;
        mTitle = title;
        mContent = content;
        mWidth = width;
        mSavePath = savePath;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // At width 1080 a design margin of 32 becomes round(32 * 1080 / 640) = 54 pixels;
            // inner is the text width left between both margins.
            int margin = DrawShareLongPicBitmap.px(32, mWidth);
            int inner = mWidth - margin * 2;
            Bitmap picture = DrawShareLongPicBitmap.scaleToWidth(mBitmap, mWidth);
            StaticLayout title = DrawShareLongPicBitmap.textLayout(mTitle, DrawShareLongPicBitmap.px(32, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT, true, inner);
            StaticLayout content = DrawShareLongPicBitmap.textLayout(mContent, DrawShareLongPicBitmap.px(26, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT_LIGHT, false, inner);

            // Sums the same blocks and gaps drawn below, so a missing picture, title or body adds
            // zero height and leaves no blank band.
            int height = DrawShareLongPicBitmap.blockHeight(picture, 0) + margin
                    + DrawShareLongPicBitmap.blockHeight(title, margin / 2)
                    + DrawShareLongPicBitmap.blockHeight(content, 0) + margin;
            Bitmap result = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(DrawShareLongPicBitmap.COLOR_BG);
            int y = DrawShareLongPicBitmap.drawBlock(canvas, picture, 0, 0, 0) + margin;
            y = DrawShareLongPicBitmap.drawBlock(canvas, title, margin, y, margin / 2);
            DrawShareLongPicBitmap.drawBlock(canvas, content, margin, y, 0);
            // Replaced by saveBitmap's result, which is null when no path was given or the JPEG
            // could not be written.
            mSavePath = DrawShareLongPicBitmap.saveBitmap(result, mSavePath);
            return result;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "draw share card failed", e);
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
