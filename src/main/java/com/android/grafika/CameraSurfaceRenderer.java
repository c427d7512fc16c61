/*
 * Renders camera frames in a GLSurfaceView and hands the same external texture to the movie
 * encoder. onSurfaceCreated builds the texture and SurfaceTexture and sends the latter to
 * CameraController's handler, which connects the camera. setCameraPreviewSize computes one fixed
 * texture transform that rotates, square-crops and mirrors the frame. onDrawFrame uses that
 * transform for both preview and encoding. The recording flag set by changeRecordingState is
 * turned into encoder start, resume or stop calls inside onDrawFrame, so encoder transitions
 * happen only while a frame is being drawn.
 */
package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.nortarix.android.utils.LogUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer object for our GLSurfaceView.
 * <p/>
 * Do not call any methods here directly from another thread -- use the
 * GLSurfaceView#queueEvent() call.
 */
public class CameraSurfaceRenderer implements GLSurfaceView.Renderer, FilterProcessor.Listener {
    private static final String TAG = CameraSurfaceRenderer.class.getSimpleName();
    private static final boolean VERBOSE = false;

    /** 视频录制的目标边长 */
    public static final int VIDEO_A = 480;
    /** 目标码率 */
    public static final int VIDEO_BITRATE = 2000000;

    /**
     * mRecordingStatus is what onDrawFrame has already done to the encoder; RESUMED means the
     * encoder was still recording when the GL surface was recreated and must be given the new EGL
     * context.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private FullFrameRect mFullScreen;

    private SurfaceTexture mSurfaceTexture;

    private final float[] mSTMatrix = new float[16];
    private int mTextureId;

    private CameraController.CameraHandler mCameraHandler;
    private TextureMovieEncoder mVideoEncoder;
    // recording state
    private boolean mRecordingEnabled;
    private int mRecordingStatus;
    private boolean mIncomingSizeUpdated;
    private int mIncomingWidth;
    private int mIncomingHeight;

    /**
     * Applies the chosen filter mode before each drawn frame and calls back onFilterChanged.
     */
    public FilterProcessor filterProcessor;

    public CameraSurfaceRenderer(CameraController.CameraHandler cameraHandler, TextureMovieEncoder movieEncoder) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;

        mTextureId = -1;
        // -1 is not a valid status; onSurfaceCreated must set it before the first onDrawFrame,
        // because both switches there throw on unknown values.
        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mFrameCount = -1;

        mIncomingSizeUpdated = false;
        mIncomingHeight = mIncomingWidth = -1;

        filterProcessor = new FilterProcessor(this);
        filterProcessor.changeFilterMode(CameraController.FILTER_NONE);
    }

    /**
     * Releases GL-owned objects before the context goes away; resetting the incoming size to -1
     * makes onDrawFrame skip drawing until setCameraPreviewSize supplies a size again.
     */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
            filterProcessor.setFullScreen(mFullScreen);
        }
        mIncomingHeight = mIncomingWidth = -1;
    }

    /**
     * The filter is applied to both the preview and the encoder, so the recorded video uses the
     * filter shown on screen.
     */
    public void changeFilter(int filter) {
        if (VERBOSE)
            Log.d(TAG, "changeFilter");
        filterProcessor.changeFilterMode(filter);
        mVideoEncoder.changeFilter(filter);
    }

    public int getFilter() {
        return filterProcessor.getNewFilter();
    }

    public void changeRecordingState(boolean isRecording) {
        Log.d(TAG, "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording);
        mRecordingEnabled = isRecording;
    }

    /**
     * mSTMatrix is computed once here from size, orientation and facing; onDrawFrame never calls
     * getTransformMatrix, so this is the only transform used for preview and for encoding.
     */
    public void setCameraPreviewSize(boolean cameraIsFront, int cameraOrientation, int width, int height) {
        LogUtils.i(TAG, "摄像机大小改变 " + cameraIsFront + " " + cameraOrientation + " " + width + " " + height);
        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;

        // Example for 1280x720: shortSide=720, widthRatio=0.5625, heightRatio=1,
        // shortToLongRatio=0.5625. Only the axis within 0.01 of 1 (the short side) keeps 1; the
        // long side is scaled by short/long, giving a centred square crop.
        int shortSide = Math.min(height, width);
        float widthRatio = 1f * shortSide / width, heightRatio = 1f * shortSide / height;
        float shortToLongRatio = 1f * shortSide / Math.max(height, width);
        float widthScale, heightScale;
        if (width == height) {
            widthScale = heightScale = 1;
        } else {
            widthScale = Math.abs(widthRatio - 1f) < 0.01f ? 1 : shortToLongRatio;
            heightScale = Math.abs(heightRatio - 1f) < 0.01f ? 1 : shortToLongRatio;
        }

        // Texture transform around the center (0.5, 0.5):
        // translate to center, rotate by camera orientation, scale to a square crop,
        // mirror for the back camera, translate back.
        Matrix.setIdentityM(mSTMatrix, 0);
        // Each Matrix call post-multiplies, so a texture coordinate goes through these steps in
        // reverse: shift by -0.5, mirror, scale, rotate, shift back.
        Matrix.translateM(mSTMatrix, 0, 0.5f, 0.5f, 0);
        Matrix.rotateM(mSTMatrix, 0, cameraOrientation, 0, 0, 1);
        // At 90 or 270 degrees the rotation swaps the axes, so the width and height scales are
        // swapped to keep the crop on the camera's long side.
        if (cameraOrientation % 180 == 0) {
            Matrix.scaleM(mSTMatrix, 0, widthScale, heightScale, 1);
        } else {
            // 480 * 640, widthRatio=1f, heightRatio=0.750f
            Matrix.scaleM(mSTMatrix, 0, heightScale, widthScale, 1);
        }
        if (!cameraIsFront) {
            Matrix.scaleM(mSTMatrix, 0, -1, 1, 1);
        }
        Matrix.translateM(mSTMatrix, 0, -0.5f, -0.5f, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");

        // 初始化录制的状态
        mRecordingEnabled = mVideoEncoder.isRecording();
        // A recording that survived the loss of the GL surface resumes on the new context instead
        // of starting a new file.
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        // Set up the texture blitter that will be used for on-screen display.
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        // The filter processor receives the new blitter, since the previous one was released in
        // notifyPausing.
        filterProcessor.setFullScreen(mFullScreen);

        // Create a texture object and SurfaceTexture.
        mTextureId = mFullScreen.createTextureObject();
        // The SurfaceTexture wraps the external texture that preview and encoder both sample; it
        // is posted to the handler so the camera is attached on the handler's thread.
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        // Tell the UI thread to enable the camera preview.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraController.CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (VERBOSE) Log.d(TAG, "onDrawFrame");
        // Latches the newest camera frame into mTextureId before it is encoded or drawn.
        mSurfaceTexture.updateTexImage();

        // Encoder transitions happen here, on the GL thread, because starting or resuming needs
        // the current EGL context to share with the encoder.
        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                // A new recording is a 480x480 square at 2000000 bps, matching the square crop in
                // mSTMatrix, using the filter currently active.
                case RECORDING_OFF:
                    Log.d(TAG, "START recording");

                    // 开始录制
                    mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                            VIDEO_A, VIDEO_A, VIDEO_BITRATE, EGL14.eglGetCurrentContext(), filterProcessor.getNewFilter()));
                    mRecordingStatus = RECORDING_ON;
                    break;
                // The encoder's shared context is swapped for the recreated one without restarting
                // it.
                case RECORDING_RESUMED:
                    Log.d(TAG, "RESUME recording");
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            // Both ON and RESUMED stop the encoder, so a recording is closed even if no frame was
            // drawn after resuming.
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    Log.d(TAG, "STOP recording");
                    mVideoEncoder.stopRecording();
                    mRecordingStatus = RECORDING_OFF;
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // The texture id and frame are handed over on every draw, recording or not.
        mVideoEncoder.setTextureId(mTextureId);

        // 设置新的传入帧，通知编码器这里要进行编码了
        mVideoEncoder.frameAvailable(mSurfaceTexture, mSTMatrix);

        // Drawing waits until setCameraPreviewSize has supplied a positive size; without it the
        // frame is latched but not shown.
        if (mIncomingWidth > 0 && mIncomingHeight > 0) {
            filterProcessor.processFrame();

            // The size is re-sent after a preview size change or a filter change, since
            // onFilterChanged also sets this flag.
            if (mIncomingSizeUpdated) {
                mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                mIncomingSizeUpdated = false;
            }
            // 渲染
            // Draw the video frame.
            mFullScreen.drawFrame(mTextureId, mSTMatrix);
        } else {
            // We aren't set up yet.
            Log.i(TAG, "Drawing before incoming texture size set; skipping");
        }
    }

    private int mFrameCount;

    /**
     * Setting the flag makes the next drawn frame re-send the incoming texture size through
     * setTexSize.
     */
    @Override
    public void onFilterChanged() {
        mIncomingSizeUpdated = true;
    }
}
