/*
 * Builds a sticker from a downloaded or a local image, lets the user lay text over it and hold a
 * button to record a short voice clip, and hands the results back to the caller. onCreate picks
 * the image source from the intent extras, and a local image is decoded whole and then cropped by
 * cropBitmap. The touch listener drives startRecording and stopRecording, which share mRecorder,
 * mRecordingFile and mRecordStartTime; onPause also ends any recording. done puts the thumbnail,
 * and for a local image the full photo, into the bitmap cache under keys that share one timestamp,
 * then finishes with RESULT_OK.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.sticker.DrawVoiceBitmapUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.CallBackNetworkImageView;
import com.nortarix.android.widget.imageview.DrawTextNetworkImageView;

import java.io.File;

/**
 * 做一个表情：图片来自本地（"sticker" 是文件的 Uri，"cropInfo" 是裁剪区域 l_t_w_h）
 * 或者网络（"sticker_url"），可以配一句话、按住录一段语音。
 * 完成时返回 "bitmap"（本地图片放进图片缓存的 key "bitmapcache:..."，网络图片就是网址）、
 * "thumb"（缩略图的缓存 key）、"txt"、"amr_path"（没录音为 null）、"crop_info"
 */
public class StickerCreateActivity extends BaseActivity {

    private static final String TAG = StickerCreateActivity.class.getSimpleName();

    /** 缩略图边长 */
    private static final int THUMB_SIZE = 300;
    /**
     * The "txt" result keeps at most this many characters; done cuts longer trimmed text down to
     * the first 30.
     */
    private static final int MAX_TXT_LENGTH = 30;
    /**
     * Clips shorter than this many milliseconds are thrown away in stopRecording.
     */
    private static final int MIN_AUDIO_DURATION = 1000;
    /**
     * Passed to MediaRecorder.setMaxDuration, so capture stops at 10 s. stopRecording also uses it
     * to cap the seconds it shows: a 12500 ms hold is shown as 10.
     */
    private static final int MAX_AUDIO_DURATION = 10 * 1000;

    private DrawTextNetworkImageView mStickerNiv;
    private EditText mTxtEt;
    private TextView mRecordTv;

    /**
     * This is non-empty only for a network sticker. done uses it both as the "bitmap" result and
     * as the test that selects the network branch.
     */
    private String mStickerUrl;
    /**
     * Stays null for network images, so "crop_info" is null in that case.
     */
    private String mCropInfo;
    /** 本地图片的整图 */
    private Bitmap mPhotoBitmap;
    /** 表情显示的那一块（本地图片按 cropInfo 裁过） */
    private Bitmap mStickerBitmap;

    /**
     * Non-null only while a recording runs. releaseRecorder sets it back to null, and that is how
     * stopRecording knows there is nothing to stop.
     */
    private MediaRecorder mRecorder;
    private File mRecordingFile;
    private long mRecordStartTime;
    /**
     * Path of the last accepted clip, or null until a clip is accepted. A retry that is too short
     * leaves it pointing at the earlier clip.
     */
    private String mAmrPath;

    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_sticker_create);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_create);

        mStickerNiv = (DrawTextNetworkImageView) findViewById(R.id.sticker_create_niv);
        ViewGroup.LayoutParams lp = mStickerNiv.getLayoutParams();
        // Makes the preview square by setting its height to the screen width in pixels.
        lp.height = getResources().getDisplayMetrics().widthPixels;
        mStickerNiv.setLayoutParams(lp);
        mStickerNiv.setDefaultImageResId(R.drawable.placeholder_img);

        mTxtEt = (EditText) findViewById(R.id.sticker_create_txt_et);
        mTxtEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setMessage 不接受空文字，清空时用一个空格把原来的字盖掉
                String txt = s.toString().trim();
                mStickerNiv.setMessage(TextUtils.isEmpty(txt) ? " " : txt);
            }
        });

        mRecordTv = (TextView) findViewById(R.id.sticker_create_record_tv);
        mRecordTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MOVE is ignored, so sliding a finger off the button keeps recording until
                // the finger is lifted or the gesture is cancelled.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording();
                        break;
                }
                // Returning true consumes ACTION_DOWN, so this view goes on to receive the up or
                // cancel event that stops the recording.
                return true;
            }
        });

        TextView doneTv = getBaseRightTextView();
        // The right-hand title view may be missing; the screen then has no done button.
        if (doneTv != null) {
            doneTv.setVisibility(View.VISIBLE);
            doneTv.setText(R.string.tv_image_filter_choose_done);
            doneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    done();
                }
            });
        }

        mStickerUrl = getIntent().getStringExtra("sticker_url");
        String sticker = getIntent().getStringExtra("sticker");
        // The URL wins: when both extras are present, the local file is ignored.
        if (StringUtils.isNotEmpty(mStickerUrl)) {
            mStickerNiv.setOnResponseListener(new CallBackNetworkImageView.OnResponseListener() {
                @Override
                public void onSuccess(String url, Bitmap bitmap) {
                    // mStickerBitmap stays null until the download succeeds, so done does nothing
                    // before that or after a failed download.
                    mStickerBitmap = bitmap;
                    mStickerNiv.setImageBitmap(bitmap);
                }

                @Override
                public void onFailed(String url, int defaultResId) {
                    mStickerNiv.setImageResource(defaultResId);
                    ToastUtil.showToast(getActivity(), getString(R.string.label_download_fail), Toast.LENGTH_SHORT);
                }
            });
            mStickerNiv.setImageUrl(mStickerUrl, VolleyTool.getInstance(this).getmImageLoader());
        } else if (StringUtils.isNotEmpty(sticker)) {
            mCropInfo = getIntent().getStringExtra("cropInfo");
            // "sticker" is a URI string, and only its path part is used to decode the file.
            String path = Uri.parse(sticker).getPath();
            mPhotoBitmap = ImageUtils.decodeBitmapFromFile(path, ImageUtils.getBitmapInfo(path), true);
            // If the file cannot be decoded, the activity closes after a toast instead of showing
            // an empty sticker.
            if (mPhotoBitmap == null) {
                ToastUtil.showToast(this, getString(R.string.toast_sticker_image_error), Toast.LENGTH_SHORT);
                finish();
                return;
            }
            mStickerBitmap = cropBitmap(mPhotoBitmap, mCropInfo);
            mStickerNiv.setLocalImageBitmap(mStickerBitmap);
        } else {
            // With neither extra there is nothing to edit, so the activity closes without calling
            // setResult.
            finish();
        }
    }

    /**
     * 按 "l_t_w_h"（像素）从整图里取出一块，格式不对或者超出图片时用整图
     */
    static Bitmap cropBitmap(Bitmap bitmap, String cropInfo) {
        if (TextUtils.isEmpty(cropInfo)) {
            return bitmap;
        }
        String[] parts = cropInfo.split("_");
        if (parts.length != 4) {
            return bitmap;
        }
        try {
            // left and top are clamped to 0, but right and bottom come from the unclamped values
            // plus the size and are then cut to the image bounds. Example: on a 400x300 image,
            // "-50_20_200_500" gives left 0, top 20, right 150 and bottom 300, which is a 150x280
            // piece.
            int left = Math.max(0, Integer.parseInt(parts[0]));
            int top = Math.max(0, Integer.parseInt(parts[1]));
            int right = Math.min(bitmap.getWidth(), Integer.parseInt(parts[0]) + Integer.parseInt(parts[2]));
            int bottom = Math.min(bitmap.getHeight(), Integer.parseInt(parts[1]) + Integer.parseInt(parts[3]));
            Rect rect = new Rect(left, top, right, bottom);
            // An area lying outside the image gives a width or height of zero or less. For
            // example, "500_0_100_100" on a 400-wide image gives left 500 and right 400, so the
            // whole image is returned.
            if (rect.width() <= 0 || rect.height() <= 0) {
                return bitmap;
            }
            return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        } catch (NumberFormatException e) {
            LogUtils.e(TAG, "cropInfo: " + cropInfo, e);
            return bitmap;
        }
    }

    private void startRecording() {
        // Releases any leftover recorder first, so only one MediaRecorder holds the microphone at
        // a time.
        releaseRecorder();
        // If there is no cache directory, mRecorder stays null, so the stopRecording that follows
        // the finger lift returns at once.
        if (SameApplication.cacheDir == null) {
            ToastUtil.showToast(this, getString(R.string.toast_sd_card_not_mounted), Toast.LENGTH_SHORT);
            return;
        }
        // The timestamped name gives each attempt its own file, so a new attempt never overwrites
        // the clip that mAmrPath already points to.
        mRecordingFile = new File(SameApplication.cacheDir, "sticker_audio_" + System.currentTimeMillis() + ".amr");
        try {
            mRecorder = new MediaRecorder();
            // These calls follow the order MediaRecorder requires: audio source, output format,
            // encoder, output file, then prepare before start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mRecordingFile.getAbsolutePath());
            mRecorder.setMaxDuration(MAX_AUDIO_DURATION);
            mRecorder.prepare();
            mRecorder.start();
            // elapsedRealtime is monotonic, so the measured length is not affected by changes to
            // the wall clock.
            mRecordStartTime = SystemClock.elapsedRealtime();
            mRecordTv.setText(R.string.tv_sticker_record_release);
        } catch (Exception e) {
            LogUtils.e(TAG, "startRecording", e);
            // Any setup failure releases the recorder, which leaves mRecorder null, so the later
            // stopRecording does nothing.
            releaseRecorder();
            ToastUtil.showToast(this, getString(R.string.toast_sticker_record_failed), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 不到1秒的录音不要；录好的替换上一次的
     */
    private void stopRecording() {
        // Also covers a finger lift after a failed start, and onPause when nothing is recording.
        if (mRecorder == null) {
            return;
        }
        // The time is taken before stop, so the time spent stopping is not counted.
        long duration = SystemClock.elapsedRealtime() - mRecordStartTime;
        boolean ok = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example on a very quick tap. That case is handled like a clip that is too short.
            mRecorder.stop();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "stopRecording", e);
            ok = false;
        }
        releaseRecorder();
        // Example: a 700 ms hold is under the 1000 ms minimum and its file is deleted; a 3400 ms
        // hold is kept and shown as 3 seconds, because integer division truncates.
        if (ok && duration >= MIN_AUDIO_DURATION) {
            mAmrPath = mRecordingFile.getAbsolutePath();
            mRecordTv.setText(getString(R.string.tv_sticker_record_done, Math.min(duration, MAX_AUDIO_DURATION) / 1000));
        } else {
            mRecordingFile.delete();
            // The button text goes back to the first prompt if no clip was ever accepted, and
            // otherwise to the "record again" prompt. The earlier clip stays as the result.
            mRecordTv.setText(StringUtils.isEmpty(mAmrPath) ? getString(R.string.tv_sticker_record_press)
                    : getString(R.string.tv_sticker_record_again));
            ToastUtil.showToast(this, getString(R.string.toast_sticker_record_too_short), Toast.LENGTH_SHORT);
        }
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    void done() {
        // Nothing can be saved while a network image has not loaded.
        if (mStickerBitmap == null) {
            return;
        }
        // One timestamp is used for both cache keys, so the thumbnail and the photo of one sticker
        // share the same suffix.
        long now = System.currentTimeMillis();
        String thumbKey = "bitmapcache:sticker_thumb_" + now;
        // The thumbnail is drawn from mStickerBitmap, which is the cropped piece, not the whole
        // photo.
        VolleyTool.getInstance(this).getBitmapCache().putBitmap(thumbKey,
                DrawVoiceBitmapUtils.drawBitmap(mStickerBitmap, THUMB_SIZE, THUMB_SIZE));
        String bitmapKey;
        if (StringUtils.isNotEmpty(mStickerUrl)) {
            bitmapKey = mStickerUrl;
        } else {
            bitmapKey = "bitmapcache:sticker_photo_" + now;
            // For a local image the uncropped photo is cached; the crop is not applied to it here
            // and is returned separately as "crop_info".
            VolleyTool.getInstance(this).getBitmapCache().putBitmap(bitmapKey, mPhotoBitmap);
        }
        // The text is trimmed before the 30-character cut, so leading and trailing spaces do not
        // count toward the limit.
        String txt = mTxtEt.getText().toString().trim();
        if (txt.length() > MAX_TXT_LENGTH) {
            txt = txt.substring(0, MAX_TXT_LENGTH);
        }

        Intent data = new Intent();
        data.putExtra("bitmap", bitmapKey);
        data.putExtra("thumb", thumbKey);
        data.putExtra("txt", txt);
        data.putExtra("amr_path", mAmrPath);
        data.putExtra("crop_info", mCropInfo);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while the button is held ends the recording the same way a finger
        // lift does, and a clip that is too short is dropped.
        stopRecording();
    }
}
