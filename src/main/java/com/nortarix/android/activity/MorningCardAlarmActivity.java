/*
 * Shows a full-screen wake-up alarm with a clock that ticks every 500 ms, a blinking separator,
 * the weekday and a song cover, then stops the alarm and records a check-in. One second after
 * creation the phone vibrates three times, 2 s apart, while the morning song is fetched over
 * Wi-Fi. Whichever finishes last starts playback: the fetched song, or a looping built-in alarm
 * when there is no song. The two paths share mSong and mCurrentVibrateTime. Check-in stops the
 * alarm, posts a punch, loads the check-in data and opens the play-music screen. All timed work
 * runs on mTimerHandler, and onDestroy removes it.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.ChannelMusicInfoDto;
import com.nortarix.android.bean.MorningAlarmDto;
import com.nortarix.android.bean.MorningCardCheckInDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.PunchCreateResult;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MorningCardAlarmActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MorningCardAlarmActivity.class.getSimpleName();
    /**
     * Created with the activity, so it posts to the main looper; all three runnables re-post
     * themselves on it.
     */
    private Handler mTimerHandler = new Handler();
    private TextView mCurrentTimeTv;
    private TextView mWeekdayTv;
    private TextView mSemiTv;
    /**
     * Re-posts itself every 500 ms, so each tick flips the separator and one full blink takes a
     * second.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateCurrentTimeViews();
            mTimerHandler.postDelayed(mUpdateTimeTask, 500);
        }
    };
    private NetworkImageView mMusicCoverNiv;
    /**
     * Stays null until a fetch returns a song; mVibrateTask uses it to choose between playing the
     * song and fetching again.
     */
    private MorningAlarmDto.MorningAlarmSongDto mSong;

    /**
     * Reaching 3 ends the vibration phase; the fetch callbacks test the same value to decide
     * whether they start playback themselves.
     */
    private int mCurrentVibrateTime = 0;
    private Runnable mVibrateTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.i(TAG, "现在震动了有： " + mCurrentVibrateTime);
            // Posted at 1000 ms, it vibrates at 1 s, 3 s and 5 s (count 1, 2, 3); the run at 7 s
            // finds 3 and stops re-posting.
            if (mCurrentVibrateTime >= 3) {
                mTimerHandler.removeCallbacks(mVibrateTask);
                if (mSong == null) {
                    // The first fetch gave no song, so fetch again; because the count is now 3,
                    // that fetch's callbacks play the song or start the default alarm.
                    fetchMorningSong();
                } else {
                    playSong(mSong);
                }
            } else {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                mCurrentVibrateTime++;
                mTimerHandler.postDelayed(mVibrateTask, 2000);
            }
        }
    };
    /**
     * Once started, it repeats every 2000 ms with sound and a 1 s vibration, and check-in or
     * onDestroy stops it.
     */
    private Runnable mDefaultAlarmTask = new Runnable() {
        @Override
        public void run() {
            MediaPlayWorker.getInstance().playAudioSource(R.raw.checkin_alarm);
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
            mTimerHandler.postDelayed(mDefaultAlarmTask, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morning_card_alarm);
        initUI();
        // The fetch starts at once so the song can arrive during the vibrations; it is then only
        // stored and played when they end.
        fetchMorningSong();
        mTimerHandler.postDelayed(mUpdateTimeTask, 500);
        mTimerHandler.postDelayed(mVibrateTask, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without these removals the self-posting runnables would keep vibrating and touching
        // views after the activity is gone.
        mTimerHandler.removeCallbacks(mUpdateTimeTask);
        mTimerHandler.removeCallbacks(mVibrateTask);
        mTimerHandler.removeCallbacks(mDefaultAlarmTask);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.alarm_close_btn:
                // The posted vibration and alarm tasks are removed by onDestroy once finish takes
                // effect.
                MediaPlaybackCenter.getInstance().stopPlaying();
                finish();
                break;
            case R.id.checkin_btn:
                // Both repeating tasks are removed before playback stops so neither restarts sound
                // or vibration after check-in; the clock keeps ticking.
                mTimerHandler.removeCallbacks(mVibrateTask);
                mTimerHandler.removeCallbacks(mDefaultAlarmTask);
                MediaPlaybackCenter.getInstance().stopPlaying();
                doOldPunch();
                break;
        }
    }

    private void initUI() {
        mMusicCoverNiv = (NetworkImageView) findViewById(R.id.music_cover_niv);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Makes the cover square by setting its height to the screen width.
        mMusicCoverNiv.getLayoutParams().height = screenWidth;
        mCurrentTimeTv = (TextView) findViewById(R.id.alarm_time_tv);
        findViewById(R.id.alarm_close_btn).setOnClickListener(this);
        findViewById(R.id.checkin_btn).setOnClickListener(this);
        mWeekdayTv = (TextView) findViewById(R.id.weekday_tv);
        // Formatted once in US English, so the weekday is not updated if the screen stays open
        // past midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        Date d = new Date();
        String dayOfTheWeek = sdf.format(d);
        mWeekdayTv.setText(dayOfTheWeek);
        mSemiTv = (TextView) findViewById(R.id.semi_tv);
    }

    private void fetchMorningSong() {
        // Only requests on Wi-Fi. Otherwise the default alarm starts only if the vibrations are
        // done; on the first call the count is 0, so nothing starts and mVibrateTask later calls
        // again.
        if (NetworkUtils.isNetworkAvaliable(this) && NetworkUtils.isWifi(this)) {
            mHttp.getDTO("/last/morning/song", MorningAlarmDto.class, new HttpAPI.Listener<MorningAlarmDto>() {
                @Override
                public void onSuccess(MorningAlarmDto result, String message) {
                    super.onSuccess(result, message);
                    // A response without a song leaves mSong null and falls back to the default
                    // alarm once the vibrations have ended.
                    if (result.song != null) {
                        updateMuiscViews(result.song);
                        mSong = result.song;
                        // While vibrations are still running the song is only stored; mVibrateTask
                        // plays it when they end.
                        if (mCurrentVibrateTime >= 3) {
                            playSong(result.song);
                        }
                    } else if (mCurrentVibrateTime >= 3) {
                        playDefaultSong();
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    if (mCurrentVibrateTime >= 3) {
                        playDefaultSong();
                    }
                }
            });
        } else {
            if (mCurrentVibrateTime >= 3) {
                playDefaultSong();
            }
        }
    }

    private void updateMuiscViews(MorningAlarmDto.MorningAlarmSongDto song) {
        if (song.cover != null && mMusicCoverNiv != null) {
            mMusicCoverNiv.setImageUrl(song.cover, VolleyTool.getInstance(this).getmImageLoader());
        }
    }

    private void playSong(MorningAlarmDto.MorningAlarmSongDto song) {
        PlayItemBean item = new PlayItemBean();
        // Same channel id as the punch request in doOldPunch.
        item.channelId = 1702L;
        item.source_url = song.src;
        item.title = song.title;
        item.artist_name = song.author;
        item.album_art_url = song.cover;
        item.id = song.id;
        item.refrence_url = SameUrlHandler.getSameChannelUriString(item.channelId);
        MediaPlaybackCenter.getInstance().stopAndPlayItem(item);
    }

    private void playDefaultSong() {
        // The first alarm sound comes 1 s later, then every 2 s until check-in or onDestroy.
        mTimerHandler.postDelayed(mDefaultAlarmTask, 1000);
    }

    private void updateCurrentTimeViews() {
        Calendar c = Calendar.getInstance();
        // 24-hour time with a space, e.g. 07:05 becomes "07 05"; mSemiTv is shown and hidden over
        // that gap.
        SimpleDateFormat df = new SimpleDateFormat("HH mm");
        String formattedDate = df.format(c.getTime());
        mCurrentTimeTv.setText("" + formattedDate);
        // Alternates on each 500 ms tick; since the flag starts false, the first tick hides
        // mSemiTv.
        if (mBlinkFlag) {
            mSemiTv.setVisibility(View.VISIBLE);
            mBlinkFlag = false;
        } else {
            mSemiTv.setVisibility(View.INVISIBLE);
            mBlinkFlag = true;
        }
    }

    private boolean mBlinkFlag = false;

    private void doOldPunch() {
        MediaPlayWorker.getInstance().playAudioSource(R.raw.checkin_start);
        // The r value is a random int from 0 to 999999999, so each punch request has a different
        // URL.
        mHttp.postDTOTransparent(String.format("/channel/%s/punch?r=%s", 1702L, (int) (Math.random() * 1000000000)), null,
                PunchCreateResult.class, new HttpAPI.Listener<PunchCreateResult>() {
                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        // No retry; the check-in button stays usable.
                        MediaPlayWorker.getInstance().playAudioSource(R.raw.checkin_error);
                    }

                    @Override
                    public void onSuccess(final PunchCreateResult punchResult, String message) {
                        super.onSuccess(punchResult, message);
                        MediaPlayWorker.getInstance().playAudioSource(R.raw.checkin_end);
                        // This request handles only success, so a failed check-in fetch just
                        // leaves the user on this screen.
                        mHttp.getDTO("/checkin", MorningCardCheckInDto.class, new HttpAPI.Listener<MorningCardCheckInDto>() {
                            @Override
                            public void onSuccess(final MorningCardCheckInDto data, String message) {
                                super.onSuccess(data, message);

                                ChannelMusicInfoDto result = data.getMedia().getMusic();
                                Intent playMusicIntent = new Intent(getActivity(), MorningCardPlayMusicActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("author", result.getAuthor());
                                bundle.putString("title", result.getTitle());
                                bundle.putString("desc", data.getTxt());
                                bundle.putString("cover", result.getCover());
                                bundle.putString("music_id", result.getId());
                                bundle.putString("album_name", result.getAlbum_name());
                                bundle.putString("src", result.getSrc());
                                bundle.putString("sense_id", data.getId());
                                // Uses 0 when the punch result has no sense.
                                bundle.putLong("punch_id", punchResult.sense == null ? 0 : punchResult.sense.punch_id);
                                bundle.putString("channel_id", "1702");
                                // Prefers the punch time and falls back to the check-in data's
                                // time when the punch has none.
                                bundle.putString("created_at", punchResult.sense != null && !TextUtils.isEmpty(punchResult.sense.created_at) ? punchResult.sense.created_at : data.getCreated_at());
                                playMusicIntent.putExtra("is_from_alarm", true);
                                playMusicIntent.putExtras(bundle);
                                startActivity(playMusicIntent);
                            }

                        });
                    }
                });
    }
}
