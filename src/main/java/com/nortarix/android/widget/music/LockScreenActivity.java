/*
 * Shows a player screen over the lock screen with the track title, artist, time and date,
 * play/pause and next buttons, and an unlock button that finishes the activity. The title and
 * artist first come from the launching intent's "title" and "author" extras, and later from
 * playback events. The activity is subscribed to the event bus only between onStart and onStop, so
 * its three event handlers update the views only while it is visible. Each handler reads its state
 * from the shared playback center.
 */
package com.nortarix.android.widget.music;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class LockScreenActivity extends BaseActivity implements View.OnClickListener {

	private TextView mUnlockTv;
	private ImageView mPlayIv, mNextOneIv;
	private TextView mMusicNameTv, mMusicAuthorTv;
	private TextView mNotifyTv;
	private TextView mTimeTv;
	private TextView mDateTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window type and flags are set before super.onCreate and setContentView.
		// FLAG_SHOW_WHEN_LOCKED lets the window appear above the keyguard, and
		// FLAG_DISMISS_KEYGUARD dismisses a non-secure keyguard.
		getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_screen);
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void initUI() {
		mUnlockTv = (TextView) findViewById(R.id.screen_unlock_tv);
		mUnlockTv.setOnClickListener(this);
		mPlayIv = (ImageView) findViewById(R.id.screen_play_iv);
		mPlayIv.setOnClickListener(this);
		mNextOneIv = (ImageView) findViewById(R.id.screen_next_iv);
		mNextOneIv.setOnClickListener(this);

		// get intent add
		String musicName = getIntent().getStringExtra("title");
		String musicAuthor = getIntent().getStringExtra("author");
		mMusicNameTv = (TextView) findViewById(R.id.screen_music_name_tv);
		// Empty extras leave the layout's default text in place.
		if (!TextUtils.isEmpty(musicName)) {
			mMusicNameTv.setText(musicName);
		}
		mMusicAuthorTv = (TextView) findViewById(R.id.screen_music_author_tv);
		if (!TextUtils.isEmpty(musicAuthor)) {
			mMusicAuthorTv.setText(musicAuthor);
		}
		mNotifyTv = (TextView) findViewById(R.id.screen_music_notify_tv);
		mTimeTv = (TextView) findViewById(R.id.screen_time_tv);
		mDateTv = (TextView) findViewById(R.id.screen_date_tv);
		updateTime();
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// The click is reported to the tracing hook before the ID switch. IDs that are not listed
		// fall through with no action.
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.screen_play_iv:
			MediaPlaybackCenter.getInstance().resumeOrPauseCurrentPlay();
			break;
		case R.id.screen_next_iv:
			MediaPlaybackCenter.getInstance().next();
			break;
		case R.id.screen_unlock_tv:
			finish();
			break;
		}
	}
	
	private void updateTime() {
		// The current time is passed as epoch seconds in a decimal string, with a pattern whose
		// underscore splits the result in two. The part before the underscore is the date with
		// weekday, and the part after it is hours and minutes.
		String time_date = StringUtils.formatDate("" + System.currentTimeMillis() / 1000, "yyyy/MM/dd EE_HH:mm", Locale.getDefault());
		int index = time_date.indexOf('_');
		String time = time_date.substring(index + 1);
		String date = time_date.substring(0, index);
		if (mTimeTv != null) {
			mTimeTv.setText(time);
		}
		if (mDateTv != null) {
			mDateTv.setText(date);
		}
	}

	private void updateScreenNotify(String notify) {
		if (mNotifyTv != null) {
			// An empty notice hides the view. A non-empty one only sets the text, so it does not
			// make a hidden view visible again.
			if (!TextUtils.isEmpty(notify)) {
				mNotifyTv.setText(notify);
			} else {
				mNotifyTv.setVisibility(View.GONE);
			}
		}
	}

	public void onEventMainThread(PlaybackService.PlayingModeChangedEvent event) {
		// The next button shows only when a service is bound and its play list has more than one
		// item.
		if (MediaPlaybackCenter.getInstance().getService() != null) {
			if (MediaPlaybackCenter.getInstance().getService().getPlayList()
					.hasMultiItems()) {
				mNextOneIv.setVisibility(View.VISIBLE);
			} else {
				mNextOneIv.setVisibility(View.GONE);
			}
		} else {
			mNextOneIv.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
		// When nothing is playing, both labels are cleared instead of keeping the values from the
		// intent.
		if (MediaPlaybackCenter.getInstance().nowPlayingItem() != null) {
			mMusicNameTv.setText(MediaPlaybackCenter.getInstance()
					.nowPlayingItem().title);
			mMusicAuthorTv.setText(MediaPlaybackCenter.getInstance()
					.nowPlayingItem().artist_name);
		} else {
			mMusicNameTv.setText("");
			mMusicAuthorTv.setText("");
		}
	}

	public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
		if (MediaPlaybackCenter.getInstance().getService() != null) {
			if (MediaPlaybackCenter.getInstance().getService().isPlaying()) {
				mPlayIv.setImageResource(R.drawable.music_bar_pause_btn);
			} else {
				mPlayIv.setImageResource(R.drawable.music_bar_play_btn);
			}
		} else {
			mPlayIv.setImageResource(R.drawable.music_bar_play_btn);
		}
	}

}
