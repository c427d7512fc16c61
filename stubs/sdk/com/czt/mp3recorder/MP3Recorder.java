// Stand-in for the MP3Recorder library (microphone to MP3 through the LAME encoder): hears no
// sound. While it records and is not paused, it writes silent MP3 frames (44.1 kHz mono, 32 kbit/s)
// for the time that passes, and hands each silent buffer (volume 0) to the buffer listener from its
// own thread, as the microphone reads would.
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3Recorder {

    private static final String TAG = MP3Recorder.class.getSimpleName();

    public interface OnBufferReadListener {
        void onBufferRead(AudioRecord recorder, short[] buffer, int length);
    }

    private static final int SAMPLING_RATE = 44100;
    /** Largest amplitude of a 16-bit sample. */
    private static final int MAX_VOLUME = Short.MAX_VALUE;
    private static final int SAMPLES_PER_FRAME = 1152;
    /** 144 * 32000 / 44100, without padding. */
    private static final int FRAME_BYTES = 104;
    private static final long READ_INTERVAL_MS = 100;

    private final File mFile;
    private volatile boolean mRecording;
    private volatile boolean mPausing;
    private volatile OnBufferReadListener mListener;
    private Thread mThread;

    public MP3Recorder(File file) {
        mFile = file;
    }

    public void start() throws IOException {
        if (mRecording) {
            return;
        }
        final OutputStream out = new FileOutputStream(mFile);
        mRecording = true;
        mPausing = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(out);
            }
        }, TAG);
        mThread.start();
    }

    public void stop() {
        mRecording = false;
        mPausing = false;
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    public void pause() {
        if (mRecording) {
            mPausing = true;
        }
    }

    public void resume() {
        mPausing = false;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public boolean isPausing() {
        return mPausing;
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    public int getSamplijgRate() {
        return SAMPLING_RATE;
    }

    public void setOnBufferReadListener(OnBufferReadListener listener) {
        mListener = listener;
    }

    private void record(OutputStream out) {
        byte[] frame = silentFrame();
        double pendingSamples = 0;
        long last = System.nanoTime();
        try {
            while (mRecording) {
                Thread.sleep(READ_INTERVAL_MS);
                long now = System.nanoTime();
                if (!mPausing) {
                    pendingSamples += (now - last) * SAMPLING_RATE / 1e9;
                }
                last = now;
                int frames = (int) (pendingSamples / SAMPLES_PER_FRAME);
                if (frames == 0) {
                    continue;
                }
                pendingSamples -= frames * SAMPLES_PER_FRAME;
                for (int i = 0; i < frames; i++) {
                    out.write(frame);
                }
                OnBufferReadListener listener = mListener;
                if (listener != null) {
                    int length = frames * SAMPLES_PER_FRAME;
                    listener.onBufferRead(null, new short[length], length);
                }
            }
        } catch (InterruptedException e) {
            // stop() ends the recording
        } catch (IOException e) {
            Log.e(TAG, "write " + mFile, e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "close " + mFile, e);
            }
        }
    }

    /**
     * One MPEG-1 Layer III frame that decodes to 1152 samples of silence: the header (no CRC,
     * 32 kbit/s, 44.1 kHz, mono), then side information and data all zero.
     */
    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x10;
        frame[3] = (byte) 0xC0;
        return frame;
    }
}
