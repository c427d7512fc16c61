// Stand-in for grafika's TextureMovieEncoder (encodes the camera texture into H.264 on its own GL
// context and writes it to the muxer): encodes nothing. It keeps the recording state the renderer
// drives, and on stop releases the muxer it was given, which then holds no video.
package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.util.Log;

public class TextureMovieEncoder {

    private static final String TAG = TextureMovieEncoder.class.getSimpleName();

    /** Where the video goes; set by CameraController before recording starts. */
    public MediaMuxer mMuxer2;

    private volatile boolean mRecording;

    /**
     * What to record: the video's size and bit rate, the GL context whose texture is recorded and
     * the filter to record with.
     */
    public static class EncoderConfig {
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final EGLContext mEglContext;
        final int mFilter;

        public EncoderConfig(int width, int height, int bitRate, EGLContext sharedEglContext, int filter) {
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mEglContext = sharedEglContext;
            mFilter = filter;
        }
    }

    public void startRecording(EncoderConfig config) {
        if (mRecording) {
            Log.w(TAG, "Encoder already started");
            return;
        }
        mRecording = true;
    }

    public void stopRecording() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        if (mMuxer2 != null) {
            try {
                mMuxer2.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "release muxer", e);
            }
        }
    }

    public boolean isRecording() {
        return mRecording;
    }

    /** The renderer's GL context was recreated; the stand-in has no context to share it with. */
    public void updateSharedContext(EGLContext sharedContext) {
    }

    /** The texture the camera frames arrive in; the stand-in reads none. */
    public void setTextureId(int id) {
    }

    /** The filter to record with; the stand-in records no picture. */
    public void changeFilter(int filter) {
    }

    /** A new camera frame is in the texture; the stand-in encodes none. */
    public void frameAvailable(SurfaceTexture surfaceTexture, float[] texMatrix) {
    }
}
