/*
 * AsyncTask that renders the morning punch-in share picture off the main thread. It uses the
 * layout and drawing helpers in DrawShareLongPicBitmap: each text or image part becomes a block,
 * the total height is added up from the blocks and their gaps, and then the blocks are drawn top
 * to bottom onto a white ARGB_8888 bitmap. saveBitmap may write the result to disk, and its
 * returned path replaces mSavePath. onPostExecute hands the bitmap and that path to the listener
 * on the main thread.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.StaticLayout;

/**
 * 早起打卡分享图，白底自上而下：标题（早起打卡）和打卡时间，封面卡片的截图（带日期），歌名和歌手，
 * 打卡文字。尺寸按 640 宽设计、随 width 缩放，没有的部分不占位置。给了 savePath 时另存一份 JPEG，
 * 结果（和存好的路径）在主线程交给 CallbackListener，内存不够时为 null。
 */
public class DrawMorningCardShareBitmap extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "DrawMorningCardShareBitmap";

    public interface CallbackListener {
        void returnResultBitmap(Bitmap bitmap, String bitmapPath);
    }

    private Bitmap mChartBitmap;
    private String mHeaderTxt;
    private String mAuthor;
    private String mTitle;
    private String mDesc;
    private String mTime;
    private int mWidth;
    private String mSavePath;
    private CallbackListener mListener;

    public DrawMorningCardShareBitmap(Context context, Bitmap chartBitmap, String headerTxt, String author, String title,
                                      String desc, String time, int width, String savePath, CallbackListener listener) {
        mChartBitmap = chartBitmap;
        mHeaderTxt = headerTxt;
        mAuthor = author;
        mTitle = title;
        mDesc = desc;
        mTime = time;
        mWidth = width;
        mSavePath = savePath;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // Sizes are given on the 640-wide design and scaled to mWidth through px, so the
            // margin, font sizes and gaps all follow the requested width.
            int margin = DrawShareLongPicBitmap.px(32, mWidth);
            // Every block is laid out to this inner width, so the left margin and right margin are
            // equal.
            int inner = mWidth - margin * 2;
            StaticLayout header = DrawShareLongPicBitmap.textLayout(mHeaderTxt, DrawShareLongPicBitmap.px(32, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT, true, inner);
            StaticLayout time = DrawShareLongPicBitmap.textLayout(mTime, DrawShareLongPicBitmap.px(24, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT_LIGHT, false, inner);
            // The cover screenshot is scaled to fit the inner width.
            Bitmap chart = DrawShareLongPicBitmap.scaleToWidth(mChartBitmap, inner);
            StaticLayout title = DrawShareLongPicBitmap.textLayout(mTitle, DrawShareLongPicBitmap.px(30, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT, true, inner);
            StaticLayout author = DrawShareLongPicBitmap.textLayout(mAuthor, DrawShareLongPicBitmap.px(24, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT_LIGHT, false, inner);
            StaticLayout desc = DrawShareLongPicBitmap.textLayout(mDesc, DrawShareLongPicBitmap.px(28, mWidth),
                    DrawShareLongPicBitmap.COLOR_TEXT, false, inner);

            // The height adds up the same blocks and gaps, in the same order, as the drawBlock
            // calls below, so adding, removing or reordering a block means changing both places.
            int height = margin + DrawShareLongPicBitmap.blockHeight(header, 0)
                    + DrawShareLongPicBitmap.blockHeight(time, 0) + margin
                    + DrawShareLongPicBitmap.blockHeight(chart, margin)
                    + DrawShareLongPicBitmap.blockHeight(title, 0)
                    + DrawShareLongPicBitmap.blockHeight(author, margin / 2)
                    + DrawShareLongPicBitmap.blockHeight(desc, margin) + margin / 2;
            Bitmap result = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(DrawShareLongPicBitmap.COLOR_BG);
            // drawBlock returns the y position for the next block, which chains the layout from
            // the top margin downward.
            int y = DrawShareLongPicBitmap.drawBlock(canvas, header, margin, margin, 0);
            // Adds the extra margin between the time line and the cover, matching the margin term
            // in the height sum.
            y = DrawShareLongPicBitmap.drawBlock(canvas, time, margin, y, 0) + margin;
            y = DrawShareLongPicBitmap.drawBlock(canvas, chart, margin, y, margin);
            y = DrawShareLongPicBitmap.drawBlock(canvas, title, margin, y, 0);
            y = DrawShareLongPicBitmap.drawBlock(canvas, author, margin, y, margin / 2);
            DrawShareLongPicBitmap.drawBlock(canvas, desc, margin, y, margin);
            // The path returned by the helper replaces the one passed in; this is the value handed
            // to the listener.
            mSavePath = DrawShareLongPicBitmap.saveBitmap(result, mSavePath);
            return result;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "draw morning card share picture failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the main thread; no call is made when no listener was given.
        if (mListener != null) {
            mListener.returnResultBitmap(result, mSavePath);
        }
    }
}
