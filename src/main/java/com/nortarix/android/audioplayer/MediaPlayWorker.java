/*
 * Plays short audio clips through one shared MediaPlayer (sticker or cached files, local
 * recordings and remote http streams), plus SoundPool effects and iFlytek text-to-speech. Starting
 * a clip means reset, setDataSource, prepareAsync, then start inside onPrepared, with start and
 * stop reported to a single OnPlayBackListener that is told to stop before each replacement.
 * Background music in MediaPlaybackCenter is paused for file clips and resumed on completion or
 * stop, stopped outright for network clips, and turned down to 0.1 while speech plays. mUrl
 * remembers the loaded source, so repeating a sticker url while it plays stops it, and repeating
 * the current network url does nothing. The preference "key_voice_mode" picks fixed earpiece
 * output (0) or proximity-driven switching between earpiece and speaker (1).
 */
package com.nortarix.android.audioplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.http.SameFileRequest;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Also acts as the SynthesizerListener for its own speech calls, so synthesis callbacks keep
 * mIsSpeaking and the background-music volume in step.
 */
public class MediaPlayWorker implements SynthesizerListener {

    private static final String TAG = MediaPlayWorker.class.getSimpleName();

    /**
     * Created with no Looper argument, so it posts to the Looper of whichever thread first calls
     * getInstance; the delayed SoundPool plays run there.
     */
    private Handler mHandler = new Handler();
    public static final int AUDIO_TYPE_UNKNOW = 100;
    public static final int AUDIO_TYPE_STICKER = 101; // 贴纸或者缤纷的音频
    public static final int AUDIO_TYPE_LOCAL_FILE = 102; // 录音
    public static final int AUDIO_TYPE_NETWORK = 103; // 远程音频

    private Context mContext;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MediaPlayWorker mSinger;
    private MediaPlayer mPlayer;
    /**
     * Source of the current clip; cleared by stopPlay (only while playing), resetPlayer,
     * playLocalAudio and network completion.
     */
    private String mUrl;
    private OnPlayBackListener mListener;
    /**
     * Static record of which clip kind last set up the player; the sticker path reinstalls its own
     * completion listener only when this differs from AUDIO_TYPE_STICKER.
     */
    private static int mCurAudioType = AUDIO_TYPE_UNKNOW;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager = null;
    private SensorManager mSensorManager = null;
    private Sensor mProximiny = null;
    private float mSensorDistance;
    /**
     * 0 means earpiece only and 1 means switch by proximity; defaults to 1 and is re-read from
     * preferences before each sticker play.
     */
    private int mVoiceModeValue;
    /**
     * File that the proximity listener reloads and restarts when the phone comes close.
     */
    private String mAudioFilePath;
    private SharedPreferences mSharedPrefs;
    private SensorEventListener mSensorListener;
    //----------讯飞语音播报----------
    private static SpeechSynthesizer mTts;
    /**
     * Gate for speakSpeechSynthesizer: new text is dropped while this is true.
     */
    private boolean mIsSpeaking = false;

    ////////////////////////////
    // 语音合成回调监听。
    @Override
    public void onSpeakBegin() {
        LogUtils.i(TAG,"SynthesizerListener onSpeakBegin");
        // Marks speech as active and turns any playing background music down to 0.1 so the voice
        // is heard over it.
        mIsSpeaking = true;
        EventBus.getDefault().post(new SpeakingStateChangedEvent());
        if( MediaPlaybackCenter.getInstance().getService() != null && MediaPlaybackCenter.getInstance().getService().isPlaying()){
            MediaPlaybackCenter.getInstance().getService().setVolume(0.1f,false);
        }

    }

    @Override
    public void onBufferProgress(int i, int i1, int i2, String s) {
        LogUtils.i(TAG,"SynthesizerListener onBufferProgress");
    }

    @Override
    public void onSpeakPaused() {
        // A pause counts as not speaking, so a new speak call is accepted and full volume comes
        // back.
        mIsSpeaking = false;
        EventBus.getDefault().post(new SpeakingStateChangedEvent());
        LogUtils.i(TAG,"SynthesizerListener onSpeakPaused");
        if( MediaPlaybackCenter.getInstance().getService() != null && MediaPlaybackCenter.getInstance().getService().isPlaying()){
            MediaPlaybackCenter.getInstance().getService().setVolume(1.0f,false);
        }

    }

    @Override
    public void onSpeakResumed() {
        mIsSpeaking = true;
        EventBus.getDefault().post(new SpeakingStateChangedEvent());
        LogUtils.i(TAG,"SynthesizerListener onSpeakResumed");
    }

    @Override
    public void onSpeakProgress(int currentPlayTime, int totalPlayTime, int totalBufferTime) {
        // 合成进度
    }

    @Override
    public void onCompleted(SpeechError speechError) {

        LogUtils.i(TAG,"SynthesizerListener onComplete");
        // Runs whether or not speechError is set, so the flag is always cleared and the volume
        // restored to 1.0 at the end of synthesis.
        mIsSpeaking = false;
        EventBus.getDefault().post(new SpeakingStateChangedEvent());

        if( MediaPlaybackCenter.getInstance().getService() != null && MediaPlaybackCenter.getInstance().getService().isPlaying()){
            MediaPlaybackCenter.getInstance().getService().setVolume(1.0f,false);
        }
    }
    /**
     * Carries no data; subscribers read isSpeakingSpeech to learn the new state.
     */
    public static class SpeakingStateChangedEvent {

    }

    ////////////////////////////



    private MediaPlayWorker(Context context) {
        // getInstance passes SameApplication.sameApp here, so the stored context is the
        // application one.
        mContext = context;
        this.mPlayer = new MediaPlayer();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mSharedPrefs = PreferencesUtils.getPrefs(context);
        mVoiceModeValue = mSharedPrefs.getInt("key_voice_mode", 1);

        //获取距离感应器
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mProximiny  = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        //设置听筒模式
        if (mVoiceModeValue == 0) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setRouting(AudioManager.MODE_NORMAL,
                    AudioManager.ROUTE_EARPIECE,AudioManager.ROUTE_ALL);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        //根据远近切换播放模式
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // For a proximity sensor, values[0] is the measured distance.
                mSensorDistance = event.values[0];

                // Far is taken to mean a reading exactly equal to getMaximumRange; anything
                // smaller counts as near. With a range of 5.0, a reading of 5.0 picks the speaker
                // and 0.0 picks the earpiece.
                if (mSensorDistance == mProximiny.getMaximumRange()) { //远离时使用扬声器播放，否则使用听筒播放
                    mAudioManager.setSpeakerphoneOn(true);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setRouting(AudioManager.MODE_NORMAL,
                            AudioManager.ROUTE_EARPIECE,AudioManager.ROUTE_ALL);
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    try {
                        // Reset, reload and restart from the beginning, because a routing change
                        // does not reach a clip that is already playing.
                        if (mPlayer.isPlaying()) { //如果播放器在播放，则需要停止播放然后重新开始，否则重新播放模式不生效
                            mPlayer.reset();
                        }
                        mPlayer.setDataSource(mAudioFilePath);
                        mPlayer.prepare();//播放准备
                        mPlayer.start(); // 开始播放
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        // SoundPool
        mSoundPool = new SoundPool(13, AudioManager.STREAM_MUSIC, 0);
    }

    public static MediaPlayWorker getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the inner check stops two threads from both constructing it.
        if (mSinger == null) {
            synchronized (MediaPlayWorker.class) {
                if (mSinger == null) {
                    mSinger = new MediaPlayWorker(SameApplication.sameApp);
                }
            }
        }
        return mSinger;
    }

    public boolean isPlaying() {
        boolean playing = false;
        try {
            // Exceptions from isPlaying, for example in a bad player state, are swallowed and
            // reported as not playing.
            playing = this.mPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playing;
    }

    public void stopPlay() {
        try {
            // Does nothing when the player is idle, so mUrl is cleared only if a clip was actually
            // playing.
            if (this.mPlayer.isPlaying()) {
                this.mPlayer.stop();
                this.mUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unconditional, so after this every play method treats any url as new.
     */
    public void resetPlayer() {
        // 手动强制重置
        mPlayer.reset();
        mUrl = null;
    }

    public String getCurrentUrl() {
        return this.mUrl;
    }

    public boolean isCurrentPlaying(String src) {
        // An empty or null src never matches, even when mUrl is null.
        return !TextUtils.isEmpty(src) && src.equals(this.mUrl);
    }

    /**
     * 播放贴纸的音频, 如果在播放中, 则停止
     *
     * @param url
     */
    public void playStickerAudio(String url) {
        playStickerAudio(url, null);
    }

    /**
     * Same url while it is playing stops playback; anything else loads and plays the file cached
     * for that url.
     */
    public void playStickerAudio(String url, OnPlayBackListener listener) {
        if (!TextUtils.isEmpty(url)) {
            LogUtils.i(TAG, "playStickerAudio: " + url);
            // playLocalAudio and playNetworkAudio install their own completion listeners, so
            // switching back to stickers has to put this one back.
            if (mCurAudioType != AUDIO_TYPE_STICKER) { // 如果当前的音频类型不一样, 需要重设监听
                mCurAudioType = AUDIO_TYPE_STICKER;

                this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Reset on completion so the next play can call setDataSource on an idle
                        // player.
                        mPlayer.reset();
                        if (mListener != null) {
                            mListener.onStopPlay(mp);
                        }

                        // 加载结束提示音
                        mSoundPool.load(mContext, R.raw.play_completed, 1);
                        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool _soundPool, final int sampleId, int status) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSoundPool.play(sampleId, 1, 1, 0, 0, 1f);
                                    }
                                }, 510); //播放结束_结束声等0.51秒
                            }
                        });

                        MediaPlaybackCenter.getInstance().resumeTempPlayback();
                        try {// 声音播放结束,则取消监听
                            // Sticker plays register the sensor only in mode 1, so only then is
                            // there a listener to remove.
                            mVoiceModeValue = mSharedPrefs.getInt("key_voice_mode", 1);
                            if (mVoiceModeValue == 1) {
                                mSensorManager.unregisterListener(mSensorListener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Toggle: the clip must be the current url and still be playing; a finished clip falls
            // through and plays again.
            if (!TextUtils.isEmpty(this.mUrl) && this.mUrl.equals(url)
                    && this.mPlayer.isPlaying()) {// 如果已经在播放, 则停止播放
                try {
                    this.mPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mSensorManager.unregisterListener(mSensorListener);
                // Undo the temporary pause made when this clip started.
                MediaPlaybackCenter.getInstance().resumeTempPlayback();
                if (mListener != null) { // 在外界点击停止播放的时候, 告诉一下
                    mListener.onStopPlay(mPlayer);
                }
            } else { // 播放该url的音频
                // The url is mapped to a local file path by SameFileRequest; if that file is
                // missing nothing plays, yet mUrl is still set below.
                File audioFile = new File(SameFileRequest.getFilePath(url));
                if (audioFile.exists()) {
                    try {
                        MediaPlaybackCenter.getInstance().temporarilyPausePlayback();
                        this.mPlayer.reset();

                        // The outgoing listener hears a stop before it is replaced, even when
                        // nothing was playing.
                        if (this.mListener != null) {
                            this.mListener.onStopPlay(this.mPlayer);
                        }

                        mAudioFilePath = audioFile.getAbsolutePath();
                        this.mPlayer.setDataSource(mAudioFilePath);
                        // The new listener is stored before preparation so the onPrepared callback
                        // reports to it.
                        this.mListener = listener;
                        this.mPlayer.prepareAsync();

                        //准备完成后开始播放
                        this.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                try {
                                    mPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Called after start, so the listener sees a player already
                                // playing.
                                if (mListener != null) {
                                    mListener.onStartPlay(mPlayer);
                                }
                            }
                        });

                        try {//获取播放模式 && 注册距离感应
                            mVoiceModeValue = mSharedPrefs.getInt("key_voice_mode", 1);
                            // Mode 0 forces earpiece routing; mode 1 registers the proximity
                            // listener, which is removed on completion or toggle-stop.
                            if (mVoiceModeValue == 0) {//设置听筒模式
                                mAudioManager.setSpeakerphoneOn(false);
                                mAudioManager.setRouting(AudioManager.MODE_NORMAL,
                                        AudioManager.ROUTE_EARPIECE,AudioManager.ROUTE_ALL);
                                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                            } else if (mVoiceModeValue == 1) {//根据距离感应切换
                                mSensorManager.registerListener(mSensorListener, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Recorded so the next call with the same url can toggle playback off.
                this.mUrl = url;
            }
        }
    }

    /**
     * 播放本地录入的音频, 如果在播放中, 则重新播放
     *
     * @param audioFilePath
     * @param listener
     */
    public void playLocalAudio(String audioFilePath, OnPlayBackListener listener) {
        // No toggle here: a second call with the same path restarts the recording from the
        // beginning.
        if (!TextUtils.isEmpty(audioFilePath)) {
            if (mCurAudioType != AUDIO_TYPE_LOCAL_FILE) {
                mCurAudioType = AUDIO_TYPE_LOCAL_FILE;
            }
            if (this.mListener != null) { // 停止监听
                this.mListener.onStopPlay(this.mPlayer);
            }
            // The old listener is told to stop and replaced even when the new file turns out to be
            // missing.
            this.mListener = listener;
            File audioFile = new File(audioFilePath);
            if (audioFile.exists()) {
                try {
                    // Background playback is paused only when the file exists.
                    MediaPlaybackCenter.getInstance().temporarilyPausePlayback();
                    this.mPlayer.reset();
                    this.mPlayer.setDataSource(audioFile.getAbsolutePath());
                    this.mPlayer.prepareAsync();
                    this.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            if (mListener != null) {
                                mListener.onStartPlay(mPlayer);
                            }
                            mPlayer.start();
                        }
                    });
                    this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Completion resets the player, resumes background music and notifies;
                            // it leaves the proximity listener and mUrl as they are.
                            mPlayer.reset();
                            MediaPlaybackCenter.getInstance().resumeTempPlayback();
                            if (mListener != null) {
                                mListener.onStopPlay(mp);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Local clips are not tracked by url, so isCurrentPlaying stays false and a following
            // sticker call with the old url starts it again.
            mUrl = null;
        }
    }

    public void playNetworkAudio(String url, OnPlayBackListener listener) {
        // Only urls that StringUtils.isHttpUrl accepts are streamed; others are ignored.
        if (!TextUtils.isEmpty(url) && StringUtils.isHttpUrl(url)) {
            // Asking for the url already loaded does nothing: no restart and no listener swap.
            if (!url.equals(this.mUrl)) {
                // Background music is stopped rather than paused, so no completion path resumes
                // it.
                MediaPlaybackCenter.getInstance().stopPlaying();
                mCurAudioType = AUDIO_TYPE_NETWORK;
                if (this.mListener != null) {
                    this.mListener.onStopPlay(this.mPlayer);
                }
                this.mListener = listener;
                Uri uri = Uri.parse(url);

                try {
                    this.mPlayer.reset();
                    // Streams from the parsed Uri through the context; no local cache file is
                    // used.
                    this.mPlayer.setDataSource(this.mContext, uri);
                    this.mPlayer.prepareAsync();
                    this.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mPlayer.start();
                            if (mListener != null) {
                                mListener.onStartPlay(mPlayer);
                            }
                        }
                    });
                    this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mPlayer.reset();
                            // Cleared on completion so the same url can be played again later.
                            mUrl = null;
                            if (mListener != null) {
                                mListener.onStopPlay(mp);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set even if setup threw, which then blocks a retry of this url until mUrl
                // changes.
                this.mUrl = url;
            }
        }
    }

    public void playAudioSource(int sourceId) {
        // Plays the sound as soon as it is loaded.
        playAudioSource(sourceId, 0);
    }

    public void playAudioSource(final int sourceId, final long delayed) {
        // 加载音频资源
        mSoundPool.load(mContext, sourceId, 1);
        // Replaces any load-complete listener, including the one set by sticker completion.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, final int sampleId, int status) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Full left and right volume, priority 0, no loop, normal rate.
                        mSoundPool.play(sampleId, 1, 1, 0, 0, 1f);
                    }
                }, delayed);
            }
        });
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    /**
     * The listener replaces any earlier seek listener; position is in milliseconds.
     */
    public void seekAudio(int position, MediaPlayer.OnSeekCompleteListener listener) {
        if (this.mPlayer != null) {
            mPlayer.setOnSeekCompleteListener(listener);
            mPlayer.seekTo(position);
        }
    }

    /**
     * 音频播放接口
     */
    public interface OnPlayBackListener {
        /**
         * Called once the clip is prepared and started.
         */
        public void onStartPlay(MediaPlayer mp);

        /**
         * Called on completion, on a toggle stop, and when another play call replaces this
         * listener.
         */
        public void onStopPlay(MediaPlayer mp);
    }

    //------------讯飞播报实现------------

    private void initSpeechSynthesizer() {
        //1.创建SpeechSynthesizer对象
        mTts = SpeechSynthesizer.createSynthesizer(mContext, null);

        //2.合成参数设置
        mTts.setParameter("voice_name", "vixf");
        // Parameters go as strings; synthesis runs on the cloud engine.
        mTts.setParameter("speed", "60");
        mTts.setParameter("volume", "100");
        mTts.setParameter("engine_type", "cloud");
    }

    public void speakSpeechSynthesizer(String speakWords) {
        // mTts is static, so the synthesizer is built once and reused.
        if (mTts == null) {
            initSpeechSynthesizer();
        }

        // While speaking, the new text is logged and dropped rather than queued or interrupting.
        if (!mIsSpeaking) {
            LogUtils.i(TAG, "讯飞语音要播放： " + speakWords);
            //3.开始合成
            mTts.startSpeaking(speakWords, this);
        } else {
            LogUtils.i(TAG, "讯飞语音已经在说话了，不播报：" + speakWords);
        }
    }

    public boolean isSpeakingSpeech(){
        // Reflects the synthesis callbacks above: true from begin or resume until pause or
        // completion.
        return mIsSpeaking;
    }

}
