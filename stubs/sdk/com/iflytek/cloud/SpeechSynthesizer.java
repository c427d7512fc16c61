// Stand-in for the iFlytek speech (text-to-speech) SDK: speaks nothing. Each text is reported
// through the listener as begun at once and completed after the time it takes to say (a quarter of
// a second a character), on the main thread; empty text is reported as an error. Sends nothing.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class SpeechSynthesizer {

    /** Error code for a request without text. */
    private static final int ERROR_EMPTY_TEXT = 1;
    private static final long MS_PER_CHARACTER = 250;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechSynthesizer();
    }

    /**
     * Voice, speed, volume and engine change nothing when nothing is spoken.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        if (TextUtils.isEmpty(text)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(new SpeechError("没有要合成的文本"));
                }
            });
            return ERROR_EMPTY_TEXT;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakProgress(100, 0, text.length());
                listener.onCompleted(null);
            }
        }, MS_PER_CHARACTER * text.length());
        return 0;
    }
}
