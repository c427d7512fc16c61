/*
 * Opens and configures a camera, feeds its preview to a CameraSurfaceRenderer, and drives
 * recording through a TextureMovieEncoder that all instances share. Rendering is on demand: each
 * camera frame reaches onFrameAvailable, which requests one render. Once its GL surface exists,
 * the renderer posts its SurfaceTexture through CameraHandler. handleSetSurfaceTexture then
 * attaches it to the open camera and starts preview, so openCamera must already have run, which
 * resume ensures by opening the camera before resuming the view. Renderer state such as preview
 * size, recording flag and filter is passed with queueEvent, so it changes only on the GL thread.
 */
package com.android.grafika;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制camera和filter
 */
public class CameraController implements SurfaceTexture.OnFrameAvailableListener, android.hardware.Camera.ErrorCallback {
    private static final String TAG = "CameraController";
    private static final boolean VERBOSE = false;

    public static final int FILTER_NONE = 0;
    public static final int FILTER_BLACK_WHITE = 1;
    public static final int FILTER_BLUR = 2;
    public static final int FILTER_SHARPEN = 3;
    public static final int FILTER_EDGE_DETECT = 4;
    public static final int FILTER_EMBOSS = 5;

    private CameraHandler mCameraHandler;
    /**
     * Static, so one encoder and its recording state outlive any single controller; the
     * constructor and the renderer both read isRecording from it to pick up a recording already in
     * progress.
     */
    private static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();
    private GLSurfaceView mGLView;
    private boolean mRecording;
    private int mCameraPreviewWidth, mCameraPreviewHeight;
    private Camera mCamera;
    private int mCameraOrientation;
    private boolean mCameraIsFront;
    private CameraSurfaceRenderer mRenderer;
    private Settings mSettings;
    /**
     * Records microphone audio into its own file alongside the video muxer; null whenever no
     * recording is prepared.
     */
    MediaRecorder mAudioEncoder;

    /**
     * Chooses which facing openCamera looks for; only a change through setNeedCamera reopens the
     * camera.
     */
    private boolean mNeedFrontCamera = false;

    public CameraController(GLSurfaceView glView, Settings settings) {
        mGLView = glView;
        mSettings = settings;
        mCameraHandler = new CameraHandler(this);

        // Starts from the encoder's state, so a controller created while the shared encoder is
        // still recording reports itself as recording.
        mRecording = sVideoEncoder.isRecording();

        // An OpenGL ES 2 context must be requested before setRenderer, and the render mode can
        // only be set once a renderer exists, hence this order.
        mGLView.setEGLContextClientVersion(2);

        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder);
        mGLView.setRenderer(mRenderer);
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void cleanup(){
        // Drops the muxer reference held by the static encoder so it does not keep the last
        // recording's muxer after this controller is done.
        sVideoEncoder.mMuxer2=null;
    }

    /**
     * stop and release each sit in their own try, so a failed stop (for instance on a recorder
     * that was prepared but never started) still lets release run and the field be cleared.
     */
    void releaseAudioRecorder() {
        if (mAudioEncoder != null) {
            try {
                mAudioEncoder.stop();
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseAudioRecorder", e);
            }
            try {
                mAudioEncoder.release();
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseAudioRecorder", e);
            }
            mAudioEncoder = null;
        }
    }

    /**
     * The camera is opened before the GL view resumes, so the surface texture the renderer later
     * posts always finds an open camera; the preview size is then queued so the renderer receives
     * the values openCamera just read.
     */
    public void resume() {
        openCamera();
        mGLView.onResume();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(mCameraIsFront, mCameraOrientation, mCameraPreviewWidth, mCameraPreviewHeight);
            }
        });
    }

    public boolean isNeedFrontCamera() {
        return mNeedFrontCamera;
    }

    /**
     * Switching facing is done by a full pause and resume, which releases the current camera and
     * opens one of the requested facing.
     */
    public void setNeedCamera(boolean front) {
        if (mNeedFrontCamera != front) {
            mNeedFrontCamera = front;
            pause();
            resume();
        }
    }

    /**
     * The camera is released first, then renderer cleanup is queued before onPause, so it runs on
     * the GL thread while its EGL context still exists.
     */
    public void pause() {
        releaseCamera();
        mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                mRenderer.notifyPausing();
            }
        });
        mGLView.onPause();
    }

    /**
     * Clearing the handler's weak reference makes any later surface-texture message a no-op
     * instead of touching this controller.
     */
    public void destory() {
        releaseAudioRecorder();
        // Set the handler to invalid state
        mCameraHandler.invalidateHandler();
    }

    public void setFilter(final int filter) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeFilter(filter);
            }
        });
    }

    public int getFilter() {
        return mRenderer.getFilter();
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void stopRecording() {
        setRecording(false);
        releaseAudioRecorder();
    }

    /**
     * Existing output files are deleted first; the muxer then writes the video file and a
     * MediaRecorder writes AAC audio at 44100 Hz to the second file, so the caller receives video
     * and audio as two separate files.
     */
    public void startRecording(Pair<File, File> videoAndAudioFiles) {
        //////////音频初始化
        releaseAudioRecorder();

        android.media.MediaMuxer videoMuxier = null;
        try {
            if (videoAndAudioFiles.first.exists())
                videoAndAudioFiles.first.delete();
            if (videoAndAudioFiles.second.exists())
                videoAndAudioFiles.second.delete();

            //初始化muxier
            videoMuxier = new android.media.MediaMuxer(videoAndAudioFiles.first.getAbsolutePath(), android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The encoder takes its muxer from this field rather than from its config, so it must
            // be set before setRecording(true) makes the renderer start the encoder.
            sVideoEncoder.mMuxer2 = videoMuxier;

            //初始化音频录制
            mAudioEncoder = new MediaRecorder();
            mAudioEncoder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mAudioEncoder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mAudioEncoder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mAudioEncoder.setAudioSamplingRate(44100);
            mAudioEncoder.setAudioEncodingBitRate(mSettings.AudioBitRate);

            mAudioEncoder.setOutputFile(videoAndAudioFiles.second.getAbsolutePath());
            // prepare only readies the recorder; audio.start is called later on the GL thread,
            // together with the change of video recording state.
            mAudioEncoder.prepare();
        } catch (IOException e) {
            ToastUtil.showToast(SameApplication.sameApp, "开始录制失败", Toast.LENGTH_SHORT);
            LogUtils.e(TAG, "startRecording", e);
            // On failure the muxer is released and detached so the encoder never sees a
            // half-set-up muxer, and recording state stays off.
            if (videoMuxier != null) {
                videoMuxier.release();
                sVideoEncoder.mMuxer2 = null;
            }
            return;
        }

        setRecording(true);
    }

    /**
     * The flag flips at once for callers, while the renderer learns of it on the GL thread; the
     * start time stays -1 until that queued step runs, so getRecordingTime reads 0 meanwhile.
     */
    void setRecording(boolean recording) {
        if (mRecording != recording) {
            mRecordingStartTime = -1;
            mRecording = recording;
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.changeRecordingState(mRecording);
                    mRecordingStartTime = mRecording ? System.currentTimeMillis() : -1;
                    MediaRecorder audio = mAudioEncoder;
                    // Audio starts only if recording is still requested when the queued step runs;
                    // if stop arrived before it ran, mRecording no longer matches and the audio
                    // recorder is left unstarted.
                    if (recording == mRecording && recording && audio != null)
                        audio.start();
                }
            });
        }
    }


    /**
     * Elapsed milliseconds since the GL thread applied recording-on; for example, a start time of
     * 10000 and a current time of 12500 give 2500.
     */
    public long getRecordingTime() {
        return mRecordingStartTime == -1 ? 0 : (System.currentTimeMillis() - mRecordingStartTime);
    }

    /** 开始录制时间， 未录制为-1 */
    public long mRecordingStartTime = -1;

    /**
     * 在surface准备好通知draw
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (VERBOSE) Log.d(TAG, "onFrameAvailable");
        mGLView.requestRender();
    }

    /**
     * Each teardown step has its own try so one failing call cannot skip the later ones; clearing
     * the error callback first keeps onError from reacting to errors raised while releasing.
     */
    void releaseCamera() {
        LogUtils.i(TAG, "releaseCamera");
        if (mCamera != null) {
            try {
                mCamera.setErrorCallback(null);
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseCamera", e);
            }
            try {
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseCamera", e);
            }
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseCamera", e);
            }
            try {
                mCamera.release();
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseCamera", e);
            }
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * 启动摄像头和获取信息
     */
    private void openCamera() {
        // Any open camera is released first, so reopening (for example after a facing change)
        // never holds two cameras.
        releaseCamera();
        final int desiredW = mSettings.PreviewSize;
        final float desiredRatio = mSettings.PreviewRatio;

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Try to find a camera facing the requested direction.
        int numCameras = Camera.getNumberOfCameras();
        // Takes the first camera whose facing matches mNeedFrontCamera.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == mNeedFrontCamera) {
                mCamera = Camera.open(i);
                mCameraOrientation = info.orientation;
                mCameraIsFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            }
        }
        // When no camera has the requested facing, camera 0 is used, and mCameraIsFront reports
        // its real facing so the renderer transforms the preview correctly.
        if (mCamera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            Camera.getCameraInfo(0, info);
            mCamera = Camera.open(0);
            mCameraOrientation = info.orientation;
            mCameraIsFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        mCamera.setErrorCallback(this);

        Camera.Parameters parms = mCamera.getParameters();

        // With the defaults this asks for a short side near 720 and a short/long ratio near 9/16;
        // the size actually used is read back after setParameters.
        CameraUtils.choosePreviewSize(parms, desiredW, desiredRatio);

        // Give the camera a hint that we're recording video.  This can have a big
        // impact on frame rate.
        parms.setRecordingHint(true);

        // FPS is scaled to the camera's thousandths unit, so 30 becomes 30000; the chosen rate is
        // not used here, because the applied range is read back and logged below.
        CameraUtils.chooseFixedPreviewFps(parms, mSettings.FPS * 1000);

        mCamera.setParameters(parms);

        // Parameters are fetched again so focus is chosen from what the camera accepted, and the
        // preview size read further down is the one really in effect.
        parms = mCamera.getParameters();

        // Focus modes are tried in order continuous-video, auto, fixed, infinity; a
        // RuntimeException here is swallowed, so the camera keeps working with its existing focus
        // settings.
        try {
            List<String> focusModes = parms.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                // Add focus area
                List<Camera.Area> areas = new ArrayList<>();
                // Camera area coordinates span -1000 to 1000 on each axis, so this is a small
                // square at the centre of the frame with weight 1.
                areas.add(new Camera.Area(new Rect(-50, -50, 50, 50), 1));
                parms.setFocusAreas(areas);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            mCamera.setParameters(parms);
        } catch (RuntimeException ignored) {

        }

        // These dimensions are in the camera's own orientation; the renderer uses them together
        // with mCameraOrientation to rotate and crop.
        Camera.Size mCameraPreviewSize = parms.getPreviewSize();
        int[] fpsRange = new int[2];
        parms.getPreviewFpsRange(fpsRange);

        String previewFacts = mCameraPreviewSize.width + "x" + mCameraPreviewSize.height;
        if (fpsRange[0] == fpsRange[1]) {
            previewFacts += " @" + (fpsRange[0] / 1000.0) + "fps";
        } else {
            previewFacts += " @[" + (fpsRange[0] / 1000.0) +
                    " - " + (fpsRange[1] / 1000.0) + "] fps";
        }
        LogUtils.i(TAG, previewFacts);

        mCameraPreviewWidth = mCameraPreviewSize.width;
        mCameraPreviewHeight = mCameraPreviewSize.height;
    }

    /**
     * 将camera的surface传到renderer.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        // Registering the listener before preview starts ensures every camera frame triggers a
        // render request from the start.
        st.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // Preview starts only after the texture is attached, so frames go to the renderer's
        // SurfaceTexture.
        mCamera.startPreview();
        if (VERBOSE) Log.i(TAG, "CameraController: start mCameraView");
    }

    /**
     * Utility class for managing OpenGL events that are likely to need to cross
     * threads.
     * <p/>
     * The static class stores a WeakReference to the controller, avoiding the leak
     * that would occur if we passed the controller directly to the Handler and
     * then stored the Handler in a non-static field.
     */
    static class CameraHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;

        // Weak reference to the controller; only access this from the UI thread.
        private WeakReference<CameraController> mWeakController;

        public CameraHandler(CameraController controller) {
            mWeakController = new WeakReference<CameraController>(controller);
        }

        /**
         * After clear, get returns null, so handleMessage logs and drops later messages.
         */
        public void invalidateHandler() {
            mWeakController.clear();
        }

        @Override  // runs on UI thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);

            // The controller may already be collected or invalidated; in that case the message is
            // ignored rather than reaching a destroyed controller.
            CameraController controller = mWeakController.get();
            if (controller == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    controller.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * camera错误
     */
    @Override
    public void onError(int error, Camera camera) {
        LogUtils.e(TAG, "相机出错: " + error);
        // The callback is cleared first so a camera that keeps failing does not trigger this
        // handler again while it is being torn down.
        try {
            camera.setErrorCallback(null);
        } catch (Exception e) {
            LogUtils.e(TAG, "onError", e);
        }
        // Only a died camera service is recovered, by releasing and reopening the camera; other
        // error codes are just logged.
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            LogUtils.e(TAG, "重启相机");
            pause();
            resume();
        }
    }

    /**
     * Requested capture settings: a preview short side of 720, a 9:16 short/long ratio, 30 fps and
     * 64000 bps audio; the camera may grant a different size and rate.
     */
    public static class Settings {
        /** 预览大小，短边 */
        public int PreviewSize = 720;
        /** 预览的宽高比，相机不支持完全按照所填参数，可能会改变 */
        public float PreviewRatio = 9f / 16f;
        /** 帧率 fps */
        public int FPS = 30;
        /** 音频码率 */
        public int AudioBitRate = 64000;
    }
}
