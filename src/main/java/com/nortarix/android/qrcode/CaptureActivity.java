/*
 * Runs a portrait back-camera preview and decodes QR codes from it one frame at a time. The camera
 * is opened when the preview surface is created and released when it is destroyed. Each one-shot
 * frame is decoded on a single background thread, and the outcome is posted back to the main
 * thread. There the text is either handled, or the camera is asked for the next frame. The first
 * non-empty text is returned as the activity result, then opened as a link or shown in a toast,
 * and the activity finishes.
 */
package com.nortarix.android.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ToastUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫二维码：后置相机预览，逐帧交给 zxing 识别。识别出来的文字放在 "result" 里返回；
 * 是链接（same2.0:// 或 http(s)://）就交给 SameUrlHandler 打开，否则把文字提示出来
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Set by the first accepted result, so that a later decoded frame cannot deliver a second
     * result or open a second link.
     */
    private boolean mDone = false;

    /**
     * Used only inside decode, which runs only on mDecodeThread, so two threads never use the
     * reader at once.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * With a single worker, frames are decoded one at a time and in order.
     */
    private final ExecutorService mDecodeThread = Executors.newSingleThreadExecutor();
    /**
     * Created with the activity on the main thread, so the runnables it posts run where the camera
     * and activity state are used.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_capture);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // Limiting the formats to QR_CODE keeps zxing from running other barcode readers on every
        // frame.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);

        SurfaceView previewSv = (SurfaceView) findViewById(R.id.capture_preview_sv);
        previewSv.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera. The exception turns
            // that case into the same failure path as any other.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new RuntimeException("no back camera");
            }
            // Rotates only the on-screen preview. The frame bytes still arrive in the camera's own
            // orientation.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters params = mCamera.getParameters();
            // Continuous focus is set only when it is listed as supported, because setParameters
            // rejects unsupported values.
            if (params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            // The size is read after any parameter change, so the frame callbacks know the real
            // buffer dimensions.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Asks for exactly one frame. Another is requested only after that frame fails to
            // decode.
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            LogUtils.e(TAG, "open camera", e);
            releaseCamera();
            ToastUtil.showToast(this, getString(R.string.toast_capture_no_camera), Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before the camera stops. Nulling mCamera afterwards tells
            // the frame loop that the camera is gone.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 每次只要一帧，在后台识别，没认出来再要下一帧
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The dimensions are copied now, so the background decode uses the size that matched this
        // frame.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mDecodeThread.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            onResult(text);
                        } else if (mCamera != null) {
                            mCamera.setOneShotPreviewCallback(CaptureActivity.this);
                        }
                    }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        try {
            // The crop covers the whole frame and is not mirrored. Only the leading width*height
            // luminance bytes are read; for example, a 640x480 frame uses the first 307200 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "decode", e);
            return null;
        } finally {
            // decodeWithState keeps reader state between calls, so the reader is reset after every
            // frame, whether or not decoding succeeded.
            mReader.reset();
        }
    }

    void onResult(String text) {
        // Runs on the main thread. A second decoded text, or an empty one, is ignored.
        if (mDone || TextUtils.isEmpty(text)) {
            return;
        }
        mDone = true;
        LogUtils.i(TAG, "qrcode: " + text);
        Intent data = new Intent();
        data.putExtra("result", text);
        // The result is set before either branch runs and before finish, so the caller gets the
        // text whichever way it is handled.
        setResult(Activity.RESULT_OK, data);

        Uri uri = Uri.parse(text.trim());
        if (uri.getScheme() != null && uri.getAuthority() != null
                && (SameUrlHandler.isSameSchema(uri) || "http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme()))) {
            SameUrlHandler.handleUrl(this, uri, false);
        } else {
            ToastUtil.showToast(this, text, Toast.LENGTH_LONG);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dropping posted runnables keeps onResult from running after destruction. shutdownNow
        // stops the decode worker and discards any queued frames.
        mHandler.removeCallbacksAndMessages(null);
        mDecodeThread.shutdownNow();
        super.onDestroy();
    }
}
