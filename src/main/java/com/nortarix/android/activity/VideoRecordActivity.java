/*
 * Records a short square video and returns the merged file to the caller. The posting config from
 * the intent, or a 1 to 10 second default, decides which cameras and filters are offered and the
 * allowed length. startRecording hands a video and audio file pair to the camera controller and
 * starts a 100 ms ticker that updates the progress and stops at the maximum. stopRecording either
 * throws away a clip that is too short or, after a short wait, starts MergeTask. MergeTask uses
 * mux to join both files into one mp4 and savePreview to write a JPEG of its first frame, then
 * finishes with RESULT_OK.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.grafika.CameraController;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelPostingConfigDto;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.utils.DownloadUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍视频：正方形的相机预览（grafika 的 CameraController），可以切换前后镜头和滤镜，
 * 点一下开始、再点一下停止，到最长时间自动停止。视频和声音分别录成两个文件，
 * 停止后合成一个 mp4，取第一帧做预览图。返回 "video_path"、"video_preview_image_path"、
 * "video_record_at"（开始录制的毫秒时间）、"video_duration"（毫秒）
 */
public class VideoRecordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = VideoRecordActivity.class.getSimpleName();

    /**
     * updateFilterText uses each constant's value as an index into the video_filter_names string
     * array, so that array must have an entry at every value listed here.
     */
    private static final int[] ALL_FILTERS = new int[]{
            CameraController.FILTER_NONE, CameraController.FILTER_BLACK_WHITE,
            CameraController.FILTER_BLUR, CameraController.FILTER_SHARPEN,
            CameraController.FILTER_EDGE_DETECT, CameraController.FILTER_EMBOSS};

    /**
     * 停止录制后等渲染线程停下视频编码、写完视频文件的时间
     */
    private static final long ENCODER_STOP_DELAY = 500;
    /**
     * Ticker interval in milliseconds for the progress bar and the timer text.
     */
    private static final long TICK = 100;

    private GLSurfaceView mPreviewGlsv;
    private ProgressBar mRecordPb;
    private TextView mTimeTv;
    private ImageView mRecordIv;
    private TextView mSwitchTv;
    private TextView mFilterTv;
    private ProgressDialog mProcessingDlg;

    private CameraController mController;
    private ChannelPostingConfigDto mPosting;
    /**
     * Set in onCreate and changed only by the switch button; onResume applies it to the controller
     * again.
     */
    private boolean mFrontCamera;
    /**
     * Never empty, because getAllowedFilters returns either one filter or all of them, so index 0
     * is always valid.
     */
    private int[] mFilters;
    private int mFilterIndex = 0;

    /**
     * first is the video file and second is the audio file. Both sit in the temp directory and
     * share one timestamp.
     */
    private Pair<File, File> mRecordFiles;
    /**
     * Wall-clock start time in milliseconds. It is returned as "video_record_at" and used in the
     * merged file names.
     */
    private long mRecordAt;
    private final Handler mHandler = new Handler();

    /**
     * Runs on the main thread through mHandler and stops scheduling itself once the controller is
     * no longer recording.
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (!mController.isRecording()) {
                return;
            }
            long time = mController.getRecordingTime();
            mRecordPb.setProgress((int) time);
            // Dividing by 1000f shows fractional seconds, so 2350 ms becomes 2.35 before
            // formatting.
            mTimeTv.setText(getString(R.string.tv_video_record_time, time / 1000f));
            // The maximum is compared in milliseconds as a long. With the default maximum of 10,
            // the recording stops at the first tick at or after 10000 ms.
            if (time >= mPosting.max_duration * 1000L) {
                stopRecording();
            } else {
                mHandler.postDelayed(this, TICK);
            }
        }
    };

    public static void startRecord(Fragment fragment, int requestCode, ChannelPostingConfigDto posting) {
        Intent i = new Intent(fragment.getActivity(), VideoRecordActivity.class);
        // The config is read back with getSerializableExtra, so it travels in the intent as a
        // Serializable.
        i.putExtra("posting", posting);
        fragment.startActivityForResult(i, requestCode);
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_video_record);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);

        mPosting = (ChannelPostingConfigDto) getIntent().getSerializableExtra("posting");
        if (mPosting == null) {
            // Without a config, recordings must last between 1 and 10 seconds.
            mPosting = new ChannelPostingConfigDto();
            mPosting.min_duration = 1;
            mPosting.max_duration = 10;
        }
        // The front camera is forced when the back camera is not allowed. Otherwise the front
        // camera is used only if the config asks for it at the start and does not forbid it.
        mFrontCamera = mPosting.no_back_camera
                || (mPosting.getInitiallyFrontCamera() && !mPosting.no_front_camera);
        mFilters = getAllowedFilters(mPosting.filter);

        mPreviewGlsv = (GLSurfaceView) findViewById(R.id.video_record_glsv);
        ViewGroup.LayoutParams lp = mPreviewGlsv.getLayoutParams();
        lp.height = getResources().getDisplayMetrics().widthPixels;
        mPreviewGlsv.setLayoutParams(lp);
        mRecordPb = (ProgressBar) findViewById(R.id.video_record_pb);
        // Progress is measured in milliseconds, the same unit the ticker passes to setProgress.
        mRecordPb.setMax(mPosting.max_duration * 1000);
        mTimeTv = (TextView) findViewById(R.id.video_record_time_tv);
        mRecordIv = (ImageView) findViewById(R.id.video_record_iv);
        mRecordIv.setOnClickListener(this);
        mSwitchTv = (TextView) findViewById(R.id.video_record_switch_tv);
        mSwitchTv.setOnClickListener(this);
        // The switch is hidden when either camera is not allowed, since only one camera could then
        // be used.
        mSwitchTv.setVisibility(mPosting.no_front_camera || mPosting.no_back_camera ? View.GONE : View.VISIBLE);
        mFilterTv = (TextView) findViewById(R.id.video_record_filter_tv);
        mFilterTv.setOnClickListener(this);
        // The filter button is hidden when filters are turned off or when only one filter is
        // allowed, which is the case for "mono" and "raw".
        mFilterTv.setVisibility(mPosting.no_filter || mFilters.length < 2 ? View.GONE : View.VISIBLE);

        mController = new CameraController(mPreviewGlsv, ServerConfigUtils.getCurrentConfig().getVideoSettings());
        // Starts with the first allowed filter, which is FILTER_NONE for the full list.
        mController.setFilter(mFilters[mFilterIndex]);
        updateFilterText();
        MediaPlaybackCenter.getInstance().stopPlaying();
    }

    /**
     * "mono" 只有黑白，"raw" 只有原图，其他（"*" 或不填）全部滤镜
     */
    static int[] getAllowedFilters(String filter) {
        if (ChannelPostingConfigDto.FILTER_BW.equals(filter)) {
            return new int[]{CameraController.FILTER_BLACK_WHITE};
        } else if (ChannelPostingConfigDto.FILTER_RAW.equals(filter)) {
            return new int[]{CameraController.FILTER_NONE};
        }
        return ALL_FILTERS;
    }

    private void updateFilterText() {
        String[] names = getResources().getStringArray(R.array.video_filter_names);
        mFilterTv.setText(names[mFilters[mFilterIndex]]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setNeedCamera 换了镜头时自己会重新打开相机
        if (mController.isNeedFrontCamera() != mFrontCamera) {
            mController.setNeedCamera(mFrontCamera);
        } else {
            mController.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 切到后台时正在录的视频不要了
        if (mController.isRecording()) {
            mHandler.removeCallbacks(mTicker);
            mController.stopRecording();
            // The unfinished files are deleted and the UI is reset, so coming back shows a fresh
            // start.
            deleteRecordFiles();
            resetRecordUI();
        }
        // pause runs in every case, after any recording has been stopped.
        mController.pause();
    }

    @Override
    protected void onDestroy() {
        // Removes both the ticker and a merge that is still waiting out ENCODER_STOP_DELAY, so
        // MergeTask is never started after destruction.
        mHandler.removeCallbacksAndMessages(null);
        mController.destory();
        mController.cleanup();
        // Dismisses the processing dialog so its window does not outlive the activity.
        if (mProcessingDlg != null && mProcessingDlg.isShowing()) {
            mProcessingDlg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.video_record_iv:
                if (mController.isRecording()) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            case R.id.video_record_switch_tv:
                // The camera cannot be switched during a recording; startRecording also disables
                // the switch button.
                if (!mController.isRecording()) {
                    mFrontCamera = !mFrontCamera;
                    mController.setNeedCamera(mFrontCamera);
                }
                break;
            case R.id.video_record_filter_tv:
                // Example: with six filters, index 5 wraps to 0; with a single filter the index
                // stays 0.
                mFilterIndex = (mFilterIndex + 1) % mFilters.length;
                mController.setFilter(mFilters[mFilterIndex]);
                updateFilterText();
                break;
        }
    }

    private void startRecording() {
        File dir = DownloadUtils.getVideoRecordTempDir(this);
        long now = System.currentTimeMillis();
        mRecordFiles = new Pair<File, File>(new File(dir, "video_" + now + ".mp4"), new File(dir, "audio_" + now + ".m4a"));
        mController.startRecording(mRecordFiles);
        // The controller may fail to start. In that case the UI stays idle and no ticker is
        // scheduled.
        if (!mController.isRecording()) {
            return;
        }
        mRecordAt = now;
        mRecordIv.setImageResource(R.drawable.recording_btn);
        mSwitchTv.setEnabled(false);
        // Keeps the screen on until resetRecordUI clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.postDelayed(mTicker, TICK);
    }

    private void stopRecording() {
        mHandler.removeCallbacks(mTicker);
        // The time is read before stopping and capped at the maximum, because the ticker can
        // overshoot by up to one tick. For example, 10080 ms with a 10-second maximum is reported
        // as 10000.
        final int duration = (int) Math.min(mController.getRecordingTime(), mPosting.max_duration * 1000L);
        mController.stopRecording();
        // Example: with a minimum of 1, a 600 ms clip is discarded, and the toast names the
        // minimum in seconds.
        if (duration < mPosting.min_duration * 1000) {
            ToastUtil.showToast(this, getString(R.string.toast_video_record_too_short, mPosting.min_duration), Toast.LENGTH_SHORT);
            deleteRecordFiles();
            resetRecordUI();
            return;
        }
        // The dialog is indeterminate and cannot be cancelled, so it blocks further taps until
        // MergeTask dismisses it.
        mProcessingDlg = ProgressDialog.show(this, null, getString(R.string.tv_video_record_processing), true, false);
        // This is a fixed wait for the video file to be finished, not a signal from the encoder.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task gets the values captured at stop time and keeps its own copies of them.
                new MergeTask(mRecordFiles, mRecordAt, duration).execute();
            }
        }, ENCODER_STOP_DELAY);
    }

    private void resetRecordUI() {
        mRecordIv.setImageResource(R.drawable.record_btn);
        mRecordPb.setProgress(0);
        mTimeTv.setText("");
        mSwitchTv.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void deleteRecordFiles() {
        if (mRecordFiles != null) {
            mRecordFiles.first.delete();
            mRecordFiles.second.delete();
        }
    }

    /**
     * 把视频文件和声音文件合成一个 mp4，再取第一帧存成预览图
     */
    private class MergeTask extends AsyncTask<Void, Void, Boolean> {
        private final Pair<File, File> mSources;
        private final long mRecordAtMs;
        private final int mDuration;
        /**
         * Written next to the sources and named after the start time, for example record_<ms>.mp4,
         * with a matching .jpg for the preview.
         */
        private final File mOutFile;
        /**
         * Not final because it is set to null when no preview could be written;
         * "video_preview_image_path" is then null.
         */
        private File mPreviewFile;

        MergeTask(Pair<File, File> sources, long recordAt, int duration) {
            mSources = sources;
            mRecordAtMs = recordAt;
            mDuration = duration;
            File dir = sources.first.getParentFile();
            mOutFile = new File(dir, "record_" + recordAt + ".mp4");
            mPreviewFile = new File(dir, "record_" + recordAt + ".jpg");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // When mux returns false, the task reports failure and the source files are not
                // deleted.
                if (!mux(new File[]{mSources.first, mSources.second}, mOutFile)) {
                    return false;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "mux", e);
                // After an exception the partial output is deleted, and the sources are kept.
                mOutFile.delete();
                return false;
            }
            // A missing preview does not make the task fail.
            if (!savePreview(mOutFile, mPreviewFile)) {
                mPreviewFile = null;
            }
            // The sources are deleted only after a successful merge.
            mSources.first.delete();
            mSources.second.delete();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The dialog is dismissed before the finishing check, so it is closed even when no
            // result is delivered.
            if (mProcessingDlg != null && mProcessingDlg.isShowing()) {
                mProcessingDlg.dismiss();
            }
            if (isFinishing()) {
                return;
            }
            if (!ok) {
                ToastUtil.showToast(getActivity(), getString(R.string.toast_video_record_failed), Toast.LENGTH_SHORT);
                // After a failure the UI is reset so the user can record again.
                resetRecordUI();
                return;
            }
            Intent data = new Intent();
            data.putExtra("video_path", mOutFile.getAbsolutePath());
            data.putExtra("video_preview_image_path", mPreviewFile == null ? null : mPreviewFile.getAbsolutePath());
            data.putExtra("video_record_at", mRecordAtMs);
            data.putExtra("video_duration", mDuration);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * 把几个文件里的音视频轨道原样写进一个 mp4，没有一个轨道时返回 false
     */
    static boolean mux(File[] sources, File out) throws Exception {
        // These are parallel lists: trackMaps entry e maps extractor e's track indexes to the
        // muxer's track indexes.
        List<MediaExtractor> extractors = new ArrayList<MediaExtractor>();
        List<SparseIntArray> trackMaps = new ArrayList<SparseIntArray>();
        // The muxer is released in finally on every path, including the early return of false.
        MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            int trackCount = 0;
            for (File source : sources) {
                // Missing or empty files are skipped, so for example a merge with no audio file
                // still writes the video alone.
                if (!source.exists() || source.length() == 0) {
                    continue;
                }
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(source.getAbsolutePath());
                } catch (Exception e) {
                    LogUtils.e(TAG, "no media in " + source, e);
                    extractor.release();
                    continue;
                }
                SparseIntArray trackMap = new SparseIntArray();
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    // Only audio and video tracks are copied. All matching tracks are selected, so
                    // readSampleData walks through them in one pass.
                    if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                        extractor.selectTrack(i);
                        trackMap.put(i, muxer.addTrack(format));
                        trackCount++;
                    }
                }
                extractors.add(extractor);
                trackMaps.add(trackMap);
            }
            // muxer.start is called only after every track has been added, as MediaMuxer requires;
            // with no tracks it is never started.
            if (trackCount == 0) {
                return false;
            }
            muxer.start();
            // Each sample must fit in this 1 MiB buffer.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Sources are copied one after another: every sample of the first file, then every
            // sample of the second.
            for (int e = 0; e < extractors.size(); e++) {
                MediaExtractor extractor = extractors.get(e);
                SparseIntArray trackMap = trackMaps.get(e);
                while (true) {
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        break;
                    }
                    // Turns the extractor's sync flag into the codec's key-frame flag, so the
                    // muxer marks sync samples.
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    // The offset is 0 because readSampleData writes at offset 0; the sample
                    // timestamps are copied unchanged.
                    info.set(0, size, extractor.getSampleTime(), flags);
                    // The extractor's track index is looked up in trackMap to find the matching
                    // muxer track.
                    muxer.writeSampleData(trackMap.get(extractor.getSampleTrackIndex()), buffer, info);
                    extractor.advance();
                }
            }
            muxer.stop();
            return true;
        } finally {
            for (MediaExtractor extractor : extractors) {
                extractor.release();
            }
            muxer.release();
        }
    }

    private static boolean savePreview(File video, File preview) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileOutputStream fos = null;
        try {
            retriever.setDataSource(video.getAbsolutePath());
            // Asks for the frame at time 0 microseconds.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return false;
            }
            fos = new FileOutputStream(preview);
            // Compresses at JPEG quality 90, and the result of compress becomes the return value.
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (Exception e) {
            LogUtils.e(TAG, "savePreview", e);
            return false;
        } finally {
            // Release and close share one try, so a failure in either is only logged.
            try {
                retriever.release();
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "savePreview", e);
            }
        }
    }
}
