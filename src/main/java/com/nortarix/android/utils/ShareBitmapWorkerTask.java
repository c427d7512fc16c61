/*
 * Builds a share image on a worker thread. decodeImage loads the local screenshot, downsampled by
 * powers of two until it is no wider than MAX_WIDTH. Unless the QR code is hidden or the link is
 * empty, the screenshot is drawn onto a taller canvas above a footer with tip text on the left and
 * the link's QR code on the right. Footer sizes scale with image width through
 * DrawShareLongPicBitmap.px. onPostExecute hands the resulting bitmap, or null, to the listener
 * with a null save path.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.StaticLayout;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * 网页截图分享：读出本地截图，不隐藏二维码时在底部加一条白边，右边是分享链接的二维码，
 * 左边是提示文字。结果在主线程交给 CallbackListener，读不出图时为 null。
 */
public class ShareBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "ShareBitmapWorkerTask";

    /**
     * 截图宽于此时按 2 的倍数缩小读入
     */
    private static final int MAX_WIDTH = 1080;

    public interface CallbackListener {
        void returnResultBitmap(Bitmap bitmap, String savePath);
    }

    private boolean mHideQrcode;
    private String mLocalImg;
    private String mLink;
    private CallbackListener mListener;

    public ShareBitmapWorkerTask(Context context, boolean hideQrcode, String localImg, String link, CallbackListener listener) {
        mHideQrcode = hideQrcode;
        mLocalImg = localImg;
        mLink = link;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap image = null;
        try {
            image = decodeImage(mLocalImg);
            // Without a link there is nothing to encode, so the decoded screenshot is returned
            // unchanged.
            if (image == null || mHideQrcode || TextUtils.isEmpty(mLink)) {
                return image;
            }
            int width = image.getWidth();
            int margin = DrawShareLongPicBitmap.px(32, width);
            int qrSize = DrawShareLongPicBitmap.px(160, width);
            // The tip wraps within the width left after the QR code and three margins: the left
            // edge, the gap before the code, and the right edge.
            StaticLayout tip = DrawShareLongPicBitmap.textLayout("长按识别二维码", DrawShareLongPicBitmap.px(26, width),
                    DrawShareLongPicBitmap.COLOR_TEXT_LIGHT, false, width - qrSize - margin * 3);

            // The footer adds the QR size plus one margin above and one below it.
            Bitmap result = Bitmap.createBitmap(width, image.getHeight() + qrSize + margin * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(DrawShareLongPicBitmap.COLOR_BG);
            canvas.drawBitmap(image, 0, 0, null);
            int top = image.getHeight() + margin;
            drawQrcode(canvas, mLink, width - margin - qrSize, top, qrSize);
            DrawShareLongPicBitmap.drawBlock(canvas, tip, margin,
                    top + (qrSize - DrawShareLongPicBitmap.blockHeight(tip, 0)) / 2, 0);
            return result;
        } catch (WriterException e) {
            // 链接太长编不成二维码时只分享截图
            LogUtils.e(TAG, "encode qrcode failed: " + mLink, e);
            return image;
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

    private static Bitmap decodeImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. For an unreadable file
        // the loop does not run, and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_WIDTH) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 黑色模块画在白底上，不留边
     */
    private static void drawQrcode(Canvas canvas, String link, int left, int top, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // A zero margin drops the quiet zone so the code fills its square; the UTF-8 character set
        // lets non-ASCII links encode.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(link, BarcodeFormat.QR_CODE, size, size, hints);
        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        // Each matrix cell gets size divided by the matrix dimension, so the drawn code spans
        // exactly size pixels whatever the matrix resolution.
        float cellW = (float) size / matrix.getWidth();
        float cellH = (float) size / matrix.getHeight();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(left + x * cellW, top + y * cellH, left + (x + 1) * cellW, top + (y + 1) * cellH, paint);
                }
            }
        }
    }
}
