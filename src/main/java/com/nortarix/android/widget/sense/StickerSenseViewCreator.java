/*
 * Builds list items for sticker senses (category 8): a screen-width square image with overlay text
 * and, when the sticker has an http audio url, tap-to-play audio. Audio state is static and shared
 * by every item: one MediaPlayWorker, obtained on the first tap, and a map of in-flight downloads
 * keyed by url. A tap plays the cached file when it exists and is not already the worker's current
 * url. Otherwise, if no download for that url is pending, the tap queues one and also calls play
 * right away; when the download finishes, it plays only if that url is still current and nothing
 * is playing. Playback callbacks switch the item's icon between stop and play.
 */
package com.nortarix.android.widget.sense;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.SameFileRequest;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.DrawTextNetworkImageView;

import java.io.File;
import java.util.HashMap;

/**
 * 创建图片。声音贴纸
 *
 */
public class StickerSenseViewCreator extends CommonSenseViewCreator {
    private final static String TAG = StickerSenseViewCreator.class.getSimpleName();
    /**
     * Shared by all sticker items and taken from MediaPlayWorker.getInstance on the first tap, so
     * stopPlayAudio does nothing until some sticker has been tapped.
     */
    private static MediaPlayWorker mAudioWorker;
    /**
     * Maps an audio url to its pending download. An entry is added when the request is queued and
     * removed on success or error, so at most one download per url is in flight.
     */
    private static HashMap<String, SameFileRequest> mAudioTasks = new HashMap<String, SameFileRequest>();

    /**
     * 检查语音贴纸文件是否存在
     */
    private static boolean isAudioFileExists(String audioUrl) {
        if (TextUtils.isEmpty(audioUrl)) {
            return false;
        }
        // The local path is derived from the url by SameFileRequest, so an existing file means
        // this url was downloaded before.
        File audioFile = new File(SameFileRequest.getFilePath(audioUrl));
        return audioFile.exists();
    }

    public static void stopPlayAudio() {
        // Stops only an active playback; if there is no worker or it is idle, nothing happens.
        if (mAudioWorker != null && mAudioWorker.isPlaying()) {
            mAudioWorker.stopPlay();
        }
    }

    @Override
    protected int getClassCate() {
        // Category code this creator serves.
        return 8;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_sticker;
    }

    @Override
    protected void configNewViewHolder(ViewHolder vh, FrameLayout laycontent) {
        // Adds nothing to the parent's holder setup.
        super.configNewViewHolder(vh, laycontent);
    }

    @Override
    protected void updateView(int position, final ViewHolder vh) {
        final DrawTextNetworkImageView mStickerIv = (DrawTextNetworkImageView) vh.convertView.findViewById(R.id.sticker_niv);
        final ImageView mStickerIconIv = (ImageView) vh.convertView.findViewById(R.id.play_audio_iv);
        // Reset to the play icon on every bind because item views are reused across positions.
        mStickerIconIv.setImageResource(R.drawable.channe_audio_play);
        // Spacing is 0dp, so the square's side equals the full screen width in pixels.
        int spacepx = DisplayUtils.dip2px(mContext, 0);
        int width = mContext.getResources().getDisplayMetrics().widthPixels
                        - spacepx;

        ViewGroup.LayoutParams layoutParam = null;
        // Forces a square of screen width. Any exception here is printed and binding continues
        // with the image's existing size.
        try {
            layoutParam = mStickerIv.getLayoutParams();
            layoutParam.width = width;
            layoutParam.height = width;
            mStickerIv.setMaxWidth(width);
            mStickerIv.setMaxHeight(width);
            mStickerIv.setAdjustViewBounds(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mStickerIv.setDefaultImageResId(R.drawable.placeholder_img);
        // The photo is requested at the same width × width as the view.
        String formatUrl = ImageUtils.formateImageUrl(vh.data.media.getSticker().getPhoto(), width, width);
        mStickerIv.setMessage(vh.data.media.getSticker().getText());
        mStickerIv.setImageUrl(formatUrl, VolleyTool.getInstance(mContext).getmImageLoader());

        final String audioUrl = vh.data.media.getSticker().getAudio();
        if (!TextUtils.isEmpty(audioUrl) && StringUtils.isHttpUrl(audioUrl)) {
            mStickerIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    if (mAudioWorker == null) {
                        mAudioWorker = MediaPlayWorker.getInstance();
                    }

                    // Direct play needs three things: the url is not the worker's current one and
                    // the file is already on disk. A repeat tap on the current url falls through
                    // to the download branch.
                    if (!TextUtils.isEmpty(audioUrl) && !audioUrl.equals(mAudioWorker.getCurrentUrl())
                                    && isAudioFileExists(audioUrl)) {
                        mAudioWorker.playStickerAudio(audioUrl, new MediaPlayWorker.OnPlayBackListener() {
                            @Override
                            public void onStartPlay(MediaPlayer mp) {
                                mStickerIconIv.setImageResource(R.drawable.channe_audio_stop);
                            }

                            @Override
                            public void onStopPlay(MediaPlayer mp) {
                                mStickerIconIv.setImageResource(R.drawable.channe_audio_play);
                            }
                        });

                    } else if (mAudioTasks.get(audioUrl) == null) {
                        SameFileRequest request = new SameFileRequest(audioUrl, new Response.Listener<File>() {
                            @Override
                            public void onResponse(File response) {
                                // The pending entry is cleared first, so a later tap can start a
                                // new download if needed.
                                if (mAudioTasks.containsKey(audioUrl)) {
                                    mAudioTasks.remove(audioUrl);
                                }

                                // Plays only while this url is still the worker's current one and
                                // nothing is playing, so a tap on another sticker during the
                                // download takes precedence.
                                if (!TextUtils.isEmpty(audioUrl) && audioUrl.equals(mAudioWorker.getCurrentUrl()) && !mAudioWorker.isPlaying()) {
                                    mAudioWorker.playStickerAudio(audioUrl, new MediaPlayWorker.OnPlayBackListener() {
                                        @Override
                                        public void onStartPlay(MediaPlayer mp) {
                                            mStickerIconIv.setImageResource(R.drawable.channe_audio_stop);
                                        }

                                        @Override
                                        public void onStopPlay(MediaPlayer mp) {
                                            mStickerIconIv.setImageResource(R.drawable.channe_audio_play);
                                        }
                                    });
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed download frees the url so the next tap retries it.
                                mAudioTasks.remove(audioUrl);
                            }
                        });
                        // The request is queued before it is recorded; while the entry exists,
                        // later taps on this url reach neither branch.
                        mHttp.addRequest(request);
                        mAudioTasks.put(audioUrl, request);

                        //开始播放一次
                        mAudioWorker.playStickerAudio(audioUrl, new MediaPlayWorker.OnPlayBackListener() {
                            @Override
                            public void onStartPlay(MediaPlayer mp) {
                                mStickerIconIv.setImageResource(R.drawable.channe_audio_stop);
                            }

                            @Override
                            public void onStopPlay(MediaPlayer mp) {
                                mStickerIconIv.setImageResource(R.drawable.channe_audio_play);
                            }
                        });
                    }

                }
            });
        } else {
            mStickerIv.setOnClickListener(null);
        }
        // Parent binding runs after the sticker-specific setup.
        super.updateView(position, vh);
    }
}
