/*
 * Records an MP3 clip with a press-to-toggle button, draws its live volume waveform, lets the user
 * replay it, and returns the file path, a waveform JSON file and metadata as the activity result.
 * The recorder delivers PCM buffers to onBufferRead, which turns each one into an RMS level and
 * posts it to the visualizer view. That view's accumulated time is the clock behind the minimum
 * and maximum checks, the on-screen timer and the metadata duration. Pausing and resuming detach
 * and reattach the buffer listener, so the waveform only grows while audio is being captured.
 * done() stops the recorder but keeps the wave data so it can sample it, while stopRecording()
 * wipes both and runs only when the user discards.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.nortarix.android.R;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.SenseAudioMetaDto;
import com.nortarix.android.bean.SenseAudioWaveformDto;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.FileUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NotificationUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.AudioRecordVisualizerView;

import java.io.File;
import java.io.IOException;

public class AudioRecordActivity extends BaseActivity
	implements View.OnTouchListener, MP3Recorder.OnBufferReadListener {
	static String TAG = "AudioRecordActivity";
	/**
	 * Both limits are in milliseconds; onCreate overwrites these defaults with the intent extras,
	 * which are given in seconds.
	 */
	int mMaxDuration = 900 * 1000;
	int mMinDuration = 1 * 1000;

	private ImageView mRecordIv;
	private ImageView mPlayIv;
	private TextView mStopTv;
	private AudioRecordVisualizerView mAudioArvv;
	private TextView mDurationTv;
	private TextView mTipsTv;

	private MP3Recorder mRecorder;
	/**
	 * The file name is fixed inside the external cache directory, so every session writes to the
	 * same path.
	 */
	private File mRecordFile;
	@Override
	protected String getBaseTitle() {
		return "录音";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are whole seconds, so a min_duration of 1 becomes 1000 ms and the default
		// max_duration of 900 becomes 900000 ms (15 minutes).
		mMinDuration = getIntent().getIntExtra("min_duration", 1) * 1000;
		mMaxDuration = getIntent().getIntExtra("max_duration", 900) * 1000;
		setContentView(R.layout.activity_audio_record);

		initRecorder();
		if (mRecorder == null) {
			// no external storage: the activity is already finishing
			return;
		}
		initUI();
		MediaPlaybackCenter.getInstance().stopPlaying();
	}

	/**
	 * Assumes the action bar has a custom view holding these ids; it recolours the bar background
	 * and the back label and hides the divider.
	 */
	void handleActionBar() {
		ActionBar actionBar = getActionBar();
		View mAbContentView = actionBar.getCustomView();
		View mAbRootView = mAbContentView.findViewById(R.id.ab_root);
		mAbRootView.setBackgroundColor(getResources().getColor(R.color.audio_activity_top_bg));
		View divideLine = mAbContentView.findViewById(R.id.ab_divide_line);
		divideLine.setVisibility(View.INVISIBLE);
		TextView leftTv = ((TextView) mAbContentView.findViewById(R.id.action_bar_left_tv));
		leftTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_back_bg, 0, 0, 0);
		leftTv.setTextColor(getResources().getColor(R.color.white));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only an active, unpaused recording is paused, and the user is notified because capture
		// stops while the activity is in the background.
		if (mRecorder != null && mRecorder.isRecording() && !mRecorder.isPausing()) {
			pauseRecording();
			NotificationUtils.showMessageNotify(AudioRecordActivity.this, "注意咯", "same已经切到后台，录音暂停");
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before stop() so that no further buffers reach views of a
		// destroyed activity.
		if (mRecorder != null && mRecorder.isRecording()) {
			mRecorder.setOnBufferReadListener(null);
			mRecorder.stop();
		}
	}

	private void initRecorder() {
		if (getExternalCacheDir() == null) {
			ToastUtil.showToast(this, "未发现外部存储设备，无法生成录音文件", Toast.LENGTH_SHORT);
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			// Reached only when the external cache directory exists; otherwise mRecorder stays
			// null and onCreate returns before building the UI.
			mRecordFile = new File(getExternalCacheDir().getAbsolutePath(), "same_audio_test.mp3");
			mRecorder = new MP3Recorder(mRecordFile);
			mRecorder.setOnBufferReadListener(this);
		}
	}

	void done() {
		// Too short a take leaves the recorder untouched, so the user can resume and try again.
		if (mAudioArvv.getTotalRecordedTime() < mMinDuration) {
			ToastUtil.showToast(getActivity(), String.format("录音最短时间是%d秒哦", mMinDuration / 1000), Toast.LENGTH_SHORT);
		} else {
			if (mAudioArvv.isPlaying()) {
				mAudioArvv.stopAudio();
			}

			// Only the recorder is stopped: stopRecording() would also clear the wave data read below.
			if (mRecorder.isRecording()) {
				mRecorder.stop();
			}
			Intent data = new Intent();
			data.putExtra("audio_path", mRecordFile.getAbsolutePath());
			double recordedWaveformSamplingRate;
			// Longer takes get a coarser waveform rate: a 3-minute take (180000 ms) fails the
			// first test and passes the second, giving 0.2.
			if (mAudioArvv.getTotalRecordedTime() < 60 * 1000) {
				recordedWaveformSamplingRate = 0.1;
			} else if (mAudioArvv.getTotalRecordedTime() < 4 * 60 * 1000) {
				recordedWaveformSamplingRate = 0.2;
			} else if (mAudioArvv.getTotalRecordedTime() < 8 * 60 * 1000) {
				recordedWaveformSamplingRate = 0.4;
			} else {
				recordedWaveformSamplingRate = 0.8;
			}
			try {
				SenseAudioWaveformDto waveformDto = new SenseAudioWaveformDto();
				waveformDto.samples = mAudioArvv.getWaveformSamples(recordedWaveformSamplingRate);
				// The waveform JSON goes to a file in the default temp directory and only its path
				// is put in the result, instead of placing the sample array itself in the intent.
				File waveFormTmpFile = File.createTempFile("current", "waveform");
				FileUtils.writeTextFile(waveFormTmpFile, GsonHelper.getGson().toJson(waveformDto, SenseAudioWaveformDto.class));
				data.putExtra("waveform", waveFormTmpFile.getAbsolutePath());
			} catch (IOException e) {
				LogUtils.e(TAG, "error writing waveform file", e);
				ToastUtil.showToast(this, "录音出错，可能是没有空间了", Toast.LENGTH_LONG);
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}

			SenseAudioMetaDto metaDto = new SenseAudioMetaDto();
			// Duration is sent in seconds as a double (for example 12345 ms becomes 12.345), and
			// record_dt is the current epoch time in seconds.
			metaDto.duration = mAudioArvv.getTotalRecordedTime() / 1000.0;
			metaDto.sample_rate = recordedWaveformSamplingRate;
			metaDto.record_dt = System.currentTimeMillis() / 1000.0;

			data.putExtra("meta", GsonHelper.getGson().toJson(metaDto, SenseAudioMetaDto.class));
			data.putExtra("record_at", metaDto.record_dt);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private void initUI() {
		handleActionBar();
		// The back label follows the same rule as onBackPressed: it asks for confirmation while
		// recording, otherwise it cancels at once.
		getBaseLeftTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecorder.isRecording()) {
					showIfNeedStopRecordingDialog();
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});

		mDurationTv = (TextView)findViewById(R.id.audio_record_duration_tv);
		mTipsTv = (TextView)findViewById(R.id.audio_record_tips_tv);
		mTipsTv.setVisibility(View.VISIBLE);

		// With the default 900000 ms this shows "00:00 / 15:00".
		mDurationTv.setText(String.format("00:00 / %02d:%02d", mMaxDuration/1000/60, mMaxDuration/1000%60));
		// The hint is chosen by length: under 60 s it shows seconds, a whole number of minutes
		// shows minutes, and otherwise it shows m:ss, so 90 s appears as 1:30.
		if (mMaxDuration < 60*1000) {
			mTipsTv.setText(String.format("最长可录制%d秒", mMaxDuration/1000));
		} else {
			if ((mMaxDuration/1000) % 60 == 0) {
				mTipsTv.setText(String.format("最长可录制%d分钟", mMaxDuration/1000/60));
			} else {
				mTipsTv.setText(String.format("最长可录制%d:%02d", mMaxDuration/1000/60, mMaxDuration/1000%60));
			}
		}
		mAudioArvv = (AudioRecordVisualizerView)findViewById(R.id.audio_activity_avv);
		// The visualizer takes its time base from the recorder, so the durations it reports depend
		// on the recorder's rate.
		mAudioArvv.setSamplingRate(mRecorder.getSamplijgRate());
		AudioRecordVisualizerView.PaintTheme theme = new AudioRecordVisualizerView.PaintTheme();
		theme.mBgColor = Color.TRANSPARENT;
		theme.mPlayedTopColor = getResources().getColor(R.color.audio_sense_wave_played_top);
		theme.mPlayedBottomColor = getResources().getColor(R.color.audio_sense_wave_played_bottom);
		theme.mUnplayTopColor = getResources().getColor(R.color.audio_sense_wave_played_top);
		theme.mUnplayBottomColor = getResources().getColor(R.color.audio_sense_wave_played_bottom);
		theme.mLineColor = Color.WHITE;
		theme.mStaffTextColor = Color.WHITE;
		theme.mStaffLineColor = getResources().getColor(R.color.audio_sense_staff_line);
		theme.mVerticalLineColor = getResources().getColor(R.color.audio_sense_vertical_line);
		theme.mHorzontalLine = Color.WHITE;
		theme.mHorizontalLine2 = getResources().getColor(R.color.audio_sense_bg);
		mAudioArvv.setPaintTheme(theme);

		mRecordIv = (ImageView)findViewById(R.id.audio_record_iv);
		mRecordIv.setOnTouchListener(this);

		mPlayIv = (ImageView)findViewById(R.id.audio_record_play_iv);
		mPlayIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAudioArvv.getCurrentStatus() == AudioRecordVisualizerView.STATUS_NONE) {
					ToastUtil.showToast(getActivity(), "当前并没有录音", Toast.LENGTH_SHORT);;
				} else if (mAudioArvv.isRecording()) {
					ToastUtil.showToast(getActivity(), "现在还在录音哦", Toast.LENGTH_SHORT);
				} else if (mAudioArvv.isAudioPlayStatus()) {
					boolean isPlay = mAudioArvv.toggleAudioPlay();
					updatePlayButtonIcon(isPlay);
				} else {
					// Playback resumes from the visualizer's scroll cursor; the values are
					// captured as finals for the callback below.
					final int currentPos = (int)mAudioArvv.getCurrentScrollPosition();
					final int totalRecordTime = (int)mAudioArvv.getTotalRecordedTime();
					MediaPlayWorker.getInstance().playLocalAudio(mRecordFile.getAbsolutePath(),
							new MediaPlayWorker.OnPlayBackListener() {
						@Override
						public void onStartPlay(MediaPlayer player) {
							// When the cursor sits at the very end of the take, no seek is made,
							// so playback restarts from the beginning.
							if (currentPos != totalRecordTime) {
								player.seekTo(currentPos);
							}
							mAudioArvv.playAudio(MediaPlayWorker.getInstance().getMediaPlayer());
							updatePlayButtonIcon(true);
						}

						@Override
						public void onStopPlay(MediaPlayer player) {
							mAudioArvv.stopAudio();
							updatePlayButtonIcon(false);
						}
					});
				}
			}
		});
		mStopTv = (TextView)findViewById(R.id.audio_record_stop_tv);
		mStopTv.setTextColor(getResources().getColor(R.color.audio_unstart_text));
		mStopTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
	}

	private void updatePlayButtonIcon(boolean isPlaying) {
		if (isPlaying) {
			mPlayIv.setImageResource(R.drawable.pause_audio);
		} else {
			mPlayIv.setImageResource(R.drawable.play);
		}
	}

	@Override
	public void onBackPressed() {
		if (mRecorder.isRecording()) {
			showIfNeedStopRecordingDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN on the record button is acted on and consumed; every other event falls
		// through and returns false.
		if (v.getId() == R.id.audio_record_iv && (event.getAction() == MotionEvent.ACTION_DOWN)) {
			// A take that is actively playing blocks recording; if playback is merely paused, it
			// is stopped first so recording can go on.
			if (mAudioArvv.isAudioPlayStatus()) {
				if (mAudioArvv.isPlaying()) {
					ToastUtil.showToast(getActivity(), "播放音频的时候禁止录音", Toast.LENGTH_SHORT);
					return true;
				} else {
					mAudioArvv.stopAudio();
				}
			}
			// One button cycles the states: start when idle, resume when paused, pause when
			// capturing.
			if (!mRecorder.isRecording()) {
				startRecording();
			} else {
				if (mRecorder.isPausing()) {
					resumeRecording();
				} else {
					pauseRecording();
				}
			}
			return true;
		}
		return false;
	}

	private void pauseRecording() {
		mRecordIv.setImageResource(R.drawable.record_btn);
		mRecorder.pause();
		// Detaching the listener means buffers read while paused never reach onBufferRead, so
		// neither the waveform nor the time grows.
		mRecorder.setOnBufferReadListener(null);
		mAudioArvv.setIsRecording(false);
	}

	private void resumeRecording() {
		mRecordIv.setImageResource(R.drawable.recording_btn);
		mRecorder.resume();
		// The listener is reattached so that waveform updates and the time count continue after
		// resuming.
		mRecorder.setOnBufferReadListener(this);
		mAudioArvv.setIsRecording(true);
		ToastUtil.showToast(this, "继续录音", Toast.LENGTH_SHORT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void startRecording() {
		try {
			// If start() throws, the method returns before any UI change, leaving the screen in
			// its idle state.
			mRecorder.start();
			mRecorder.setOnBufferReadListener(this);
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showToast(getActivity(), "启动录音失败...", Toast.LENGTH_SHORT);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(getActivity(), "启动录音失败...", Toast.LENGTH_SHORT);
			LogUtils.e(TAG, "startRecording() exception: "+e.getMessage(), e);
			return;
		}
		// The stop label turns white as a sign that done() can now be used, and the tips text is
		// hidden for the rest of the session.
		mAudioArvv.setIsRecording(true);
		ToastUtil.showToast(this, "启动录音", Toast.LENGTH_SHORT);
		mStopTv.setTextColor(getResources().getColor(R.color.white));
		mPlayIv.setImageResource(R.drawable.play);
		mRecordIv.setImageResource(R.drawable.recording_btn);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mTipsTv.setVisibility(View.GONE);
	}

	private void stopRecording() {
		mRecorder.stop();
		mRecorder.setOnBufferReadListener(null);
		mAudioArvv.setIsRecording(false);
		mAudioArvv.stopAudio();
		updatePlayButtonIcon(false);
		// Clearing the wave data also resets the visualizer's recorded time, which is why done()
		// avoids this method.
		mAudioArvv.clearWaveData();
		mRecordIv.setImageResource(R.drawable.record_btn);
		mDurationTv.setText(StringUtils.formatDuaration(0) + " / "
				+ StringUtils.formatDuaration(mMaxDuration / 1000));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onBufferRead(AudioRecord recorder, short[] shortBuffer, final int length) {
		Log.i("shit", "onBUfferRead, mMaxDuration = "+mMaxDuration);
		// The limit is measured with the visualizer's total time, and the buffer that hits it is
		// dropped rather than drawn.
		if ((int)mAudioArvv.getTotalRecordedTime() >= mMaxDuration) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pauseRecording();
					// Removing the touch listener stops the record button from resuming once the
					// limit is reached; the single dialog button's click does nothing.
					mRecordIv.setOnTouchListener(null);
					mRecordIv.setImageResource(R.drawable.record_btn);
					mRecorder.setOnBufferReadListener(null);
					DialogUtils.showDialog(getActivity(),
							true, true,
							"注意",
							"当前录音已达到最大时长",
							new DialogUtils.DialogButton[] {
									new DialogUtils.DialogButton() {
										@Override
										public void onClick(Dialog dialog) {

										}
										@Override
										public String getTitle() {
											return "确定";
										}
									}
							});
				}
			});
		} else {
			// The level is computed on the calling thread, while every view update is posted
			// through runOnUiThread so it runs on the UI thread; a NaN level is drawn as 0.
			final Double newData = calculateRealVolume(shortBuffer, length);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAudioArvv.addWaveData(newData.isNaN() ? 0 : newData, length);
					// The label shows whole seconds plus a tenths digit: 12345 ms gives 12 seconds
					// and the digit 3.
					int recordedSecond = (int) (mAudioArvv.getTotalRecordedTime() / 1000);
					int recordedMilliSecond = (int)(mAudioArvv.getTotalRecordedTime() % 1000);
					// The label stops updating once the seconds reach the limit, so it never shows
					// a value beyond the maximum.
					if (recordedSecond < (mMaxDuration / 1000)) {
						if (mDurationTv != null) {
							mDurationTv.setText(StringUtils.formatDuaration(recordedSecond)
									+ "." + (recordedMilliSecond/100) + " / "
									+ StringUtils.formatDuaration(mMaxDuration / 1000));
						}
					}
				}
			});
		}
	}

	private double calculateRealVolume(short[] buffer, int readSize) {
		long sum = 0;
		for(int i = 0; i < readSize; i++) {
			// Each square is an int product of at most 32768², which fits in an int, and the
			// running total is kept in a long.
			sum += buffer[i] * buffer[i];
		}
		if(readSize > 0) {
			// The mean of the squares is taken with long division before being widened to double;
			// its square root (the RMS) is then divided by the recorder's maximum volume to give
			// the level.
			double amplitude = sum / readSize;
			return  Math.sqrt(Math.abs(amplitude)) / mRecorder.getMaxVolume();
		}
		return 0;
	}

	private void showIfNeedStopRecordingDialog() {
		DialogUtils.showDialog(getActivity(),
				true, false, "注意",
				"当前还在录音中，你是否要放弃这次录音呢",
				new DialogUtils.DialogButton[]{
						new DialogUtils.DialogButton() {
							@Override
							public void onClick(Dialog dialog) {
								// Discarding stops and clears everything before cancelling; the
								// other button only closes the dialog and leaves the recording
								// state unchanged.
								stopRecording();
								setResult(Activity.RESULT_CANCELED);
								finish();
							}

							@Override
							public String getTitle() {
								return "放弃本次录音";
							}
						},
						new DialogUtils.DialogButton() {
							@Override
							public void onClick(Dialog dialog) {
								//do nothing, user cancel stop recording to continue
							}

							@Override
							public String getTitle() {
								return "继续录音";
							}
						}
				});
	}
}
