/*
 * Records audio to a file through Android's MediaRecorder while temporarily pausing the app's own
 * playback, and reports progress through a listener. startRecording configures and prepares the
 * recorder, then starts a one-thread scheduled executor whose task posts to a main-thread Handler
 * every tick interval; there the elapsed counter advances and onTick receives the recorder's max
 * amplitude. Recorder error and info events are forwarded to the same listener. stopRecording
 * stops the recorder, shuts the executor down and resumes playback, and does nothing unless a
 * recording is running.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.nortarix.android.service.music.MediaPlaybackCenter;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EZMediaRecorder {

    private static final String TAG = EZMediaRecorder.class.getSimpleName();

    private MediaRecorder mRecorder;
    private Handler mMainHandler;
    private EZMediaRecodingListener mListener;
    private boolean mIsRecording;
    /**
     * Elapsed time counted from ticks rather than measured: reset to 0 on start and advanced by
     * mTickInterval on the main thread, so with a 50 ms interval it reads 1000 after 20 ticks.
     */
    private int mCurrentMillisecond;
    /**
     * Replaced by a new executor on every startTick and shut down in stopRecording.
     */
    ScheduledThreadPoolExecutor mExecutor = null;

    private MediaRecorder.OnErrorListener mOnErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (mListener != null) {
                mListener.onError(what, extra);
            }
        }
    };

    private MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (mListener != null) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    mListener.onReachingMaxDuration();
                } else {
                    mListener.onError(what, extra);
                }
            }
        }
    };
    /**
     * Default only; each startRecording overwrites it with its tickInterval argument.
     */
    private int mTickInterval = 50;

    public EZMediaRecorder(Context context) {
        // Tick callbacks are posted through this main-looper handler, so the counter and the
        // listener are touched only on the main thread.
        mMainHandler = new Handler(context.getMainLooper());
    }

    public boolean startRecording(int audioSource, int outputFormat, int audioEncoder, String outputPath, int tickInterval, int maxDuration, EZMediaRecodingListener listener) {
        // Playback is resumed again in the IOException branch below and in stopRecording.
        MediaPlaybackCenter.getInstance().temporarilyPausePlayback();
        mTickInterval = tickInterval;
        mCurrentMillisecond = 0;
        mListener = listener;
        // An existing recorder is reset back to its idle state so the setters below can be called
        // again.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        } else {
            mRecorder.reset();
        }
        // MediaRecorder needs the source set before the format, and the format before the encoder
        // and output file.
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(outputFormat);
        mRecorder.setAudioEncoder(audioEncoder);
        mRecorder.setOutputFile(outputPath);

        mRecorder.setOnErrorListener(mOnErrorListener);
        mRecorder.setOnInfoListener(mOnInfoListener);
        // A maxDuration of 0 or less sets no limit; when a limit is reached, the recorder reports
        // it through the info listener.
        if (maxDuration > 0) {
            mRecorder.setMaxDuration(maxDuration);
        }
        try {
            mRecorder.prepare();
            // Ticks posted while mIsRecording is false are ignored on the main thread, and the
            // first tick fires only after one full interval.
            startTick();
            mIsRecording = true;
            mRecorder.start();
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "prepare audio recorder failed: " + e.toString());
            mIsRecording = false;
            MediaPlaybackCenter.getInstance().resumeTempPlayback();
            return false;
        }
    }

    public void stopRecording() {
        if (mIsRecording) {
            mIsRecording = false;
            try {
                mRecorder.stop();
            } catch (Exception e) {
                mRecorder.release();
                mRecorder = null;
            }
            if (mExecutor != null) {
                // shutdownNow stops further scheduling; runnables already posted to the handler
                // still run but see mIsRecording false.
                mExecutor.shutdownNow();
            }
            MediaPlaybackCenter.getInstance().resumeTempPlayback();
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public int getCurrentMillisecond() {
        return mCurrentMillisecond;
    }

    public interface EZMediaRecodingListener {
        void onTick(int millisecond, int maxAmplitude);
        void onReachingMaxDuration();
        void onError(int what, int extra);

    }

    private void startTick() {
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // Runs at a fixed rate, first after one interval, then every mTickInterval milliseconds.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsRecording) {
                                mCurrentMillisecond += mTickInterval;
                                mListener.onTick(mCurrentMillisecond, mRecorder.getMaxAmplitude());
                            }
                        }
                    });
                }
            }
        }, mTickInterval, mTickInterval, TimeUnit.MILLISECONDS);
    }
}
