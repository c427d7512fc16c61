/*
 * Binds a chat message that carries a voice clip: it picks the bubble background, opens an action
 * menu on long press and plays the clip on tap. All instances share one static player worker and
 * one static map of pending downloads keyed by audio url, so a clip is fetched once even when
 * several bubbles ask for it. On tap, a clip already on disk is played at once. Otherwise a
 * download is queued and recorded in the map, playback is requested, and the map entry is dropped
 * when the download succeeds or fails. Playback callbacks swap the microphone icon between an
 * animated drawable and a still one.
 */
package com.nortarix.android.viewholder.chat;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.constants.VoiceModeConstants;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.SameFileRequest;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.UILUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatAudioViewHolder extends BaseChatViewHolder {
    /**
     * Pending downloads by url, shared by every holder. An entry means a fetch is still running,
     * so another tap on the same url queues nothing. Click handlers add entries and the network
     * listeners remove them.
     */
    private static HashMap<String, SameFileRequest> mAudioTasks = new HashMap<String, SameFileRequest>();
    /**
     * Shared player, reassigned from the singleton each time a holder is built. Taps read its
     * current url to tell whether this clip is already the one it holds.
     */
    private static MediaPlayWorker mAudioWorker;

    /**
     * Read once when the holder is created. It is compared with a message's sender id to choose
     * blue icons for the local user's messages and gray icons for others.
     */
    protected long mLocalUserId = LocalUserInfoUtils.getSharedInstance().getUserId();
    protected View mChatMsgTime;
    private Drawable mChatMsgOriginalDrawable;
    private SharedPreferences mSharedPrefs;

    public ChatAudioViewHolder(ChatViewHolderFactory factory, int itemViewType, View itemView) {
        super(factory, itemViewType, itemView);
        initParams();
        mChatMsgTime = getView(R.id.chat_msg_time);
        // The background captured here is put back on every binding that does not need the deep
        // blue highlight.
        mChatMsgOriginalDrawable = mChatMsgTime.getBackground();
    }

    @Override
    protected BitmapProcessor getImagePostProcessor() {
        return UILUtils.getSquareBitmapProcessor();
    }

    @Override
    public BaseChatViewHolder handleItem(final int position, final ChatMessage entity) {
        super.handleItem(position, entity);
        // Status 3 on a non-chatroom message gets the deep blue bubble. Every other binding
        // restores the original drawable, because otherwise the view would keep whatever
        // background an earlier message set.
        if (entity.status == 3 && !entity.isChatroom()) {
            mChatMsgTime.setBackgroundResource(R.drawable.chat_txt_msg_deepblue_bg);
        } else {
            // just to make sure update the view properly.
            mChatMsgTime.setBackgroundDrawable(mChatMsgOriginalDrawable);
        }
        final ImageView stickerMicIv = (ImageView) getView(R.id.audio_mic_iv);
        // 声音气泡长按的效果
        mChatMsgTime.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // isSticker is passed as false, and isMySelf is true when the sender id equals the
                // local user id.
                boolean isMySelf = mLocalUserId == entity.fuid ? true : false;
                showStickerActionDialog(entity, false, isMySelf);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        // 声音气泡点击的效果
        mChatMsgTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	NBSEventTrace.onClickEvent(v);
                final String audioUrl = entity.media.getAudio();
                // The clip plays directly only when its url is non-empty, differs from the
                // worker's current url, and has a file at the path SameFileRequest derives from
                // the url. Every other case falls to the download branch, which does nothing while
                // a request for that url is still in the map.
                if (!TextUtils.isEmpty(audioUrl) && !audioUrl.equals(mAudioWorker.getCurrentUrl())
                        && isAudioFileExists(audioUrl)) {
                    // 播放原始音乐
                    mAudioWorker.playStickerAudio(audioUrl, new MediaPlayWorker.OnPlayBackListener() {
                        @Override
                        public void onStartPlay(MediaPlayer mp) {
                            // Op 3, a message with no text, or one with a sticker image uses the
                            // big microphone; all others use the little one. The same test is
                            // repeated in every callback so the start and stop icons keep the same
                            // size.
                            if (entity.op == 3 || (TextUtils.isEmpty(entity.media.getTxt()) 
                                    || !TextUtils.isEmpty(entity.media.getSticker_img_url()))) {
                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.anim_microphone_big :
                                    R.drawable.anim_microphone_big_gray);
                            } else {
                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.anim_microphone_little :
                                    R.drawable.anim_microphone_little_gray);
                            }
                            // The cast holds because the drawable was just set to an animated
                            // microphone resource.
                            AnimationDrawable ad = (AnimationDrawable) stickerMicIv.getDrawable();
                            ad.start();
                        }

                        @Override
                        public void onStopPlay(MediaPlayer mp) {
                            // The type check is needed because at stop the view may already hold a
                            // still icon instead of the animation set at start.
                            if (stickerMicIv.getDrawable() instanceof AnimationDrawable) {
                                AnimationDrawable ad1 = (AnimationDrawable) stickerMicIv.getDrawable();
                                ad1.stop();
                            }
                            if (entity.op == 3 || (TextUtils.isEmpty(entity.media.getTxt()) 
                                    || !TextUtils.isEmpty(entity.media.getSticker_img_url()))) {
                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_big :
                                    R.drawable.mic_gray_big);
                            } else {
                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_little :
                                    R.drawable.mic_gray_little);
                            }
                        }
                    });
                } else if (mAudioTasks.get(audioUrl) == null) {
                    // 非同步下载语音文件
                    SameFileRequest request = new SameFileRequest(audioUrl, new Response.Listener<File>() {

                        @Override
                        public void onResponse(File response) {
                            if (mAudioTasks == null) {
                                return;
                            }
                            // The entry is dropped as soon as the file arrives, so a later tap
                            // finds the file on disk and takes the direct play path.
                            if (mAudioTasks.containsKey(audioUrl)) {
                                mAudioTasks.remove(audioUrl);
                            }
                            // Playback starts only if the worker still holds this url and is idle.
                            // A clip the user has since moved away from is therefore not started
                            // when its download lands.
                            if (!TextUtils.isEmpty(audioUrl) && audioUrl.equals(mAudioWorker.getCurrentUrl())
                                    && !mAudioWorker.isPlaying()) {
                                mAudioWorker.playStickerAudio(audioUrl, new MediaPlayWorker.OnPlayBackListener() {
                                    @Override
                                    public void onStartPlay(MediaPlayer mp) {
                                        if (entity.op == 3 || (TextUtils.isEmpty(entity.media.getTxt()) 
                                                || !TextUtils.isEmpty(entity.media.getSticker_img_url()))) {
                                            if (stickerMicIv != null) {
                                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.anim_microphone_big :
                                                    R.drawable.anim_microphone_big_gray);
                                            }
                                        } else {
                                            if (stickerMicIv != null) {
                                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.anim_microphone_little :
                                                    R.drawable.anim_microphone_little_gray);
                                            }
                                        }
                                        if (stickerMicIv != null) {
                                            AnimationDrawable ad = (AnimationDrawable) stickerMicIv.getDrawable();
                                            ad.start();
                                        }
                                    }

                                    @Override
                                    public void onStopPlay(MediaPlayer mp) {
                                        if (stickerMicIv.getDrawable() instanceof AnimationDrawable) {
                                            AnimationDrawable ad1 = (AnimationDrawable) stickerMicIv.getDrawable();
                                            ad1.stop();
                                        }
                                        if (entity.op == 3 || (TextUtils.isEmpty(entity.media.getTxt()) 
                                                || !TextUtils.isEmpty(entity.media.getSticker_img_url()))) {
                                            stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_big:R.drawable.mic_gray_big);                                                      
                                        } else {
                                            stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_little:R.drawable.mic_gray_little);
                                        }
                                    }
                                });
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // forget the failed download so that the next click tries again
                            if (mAudioTasks != null) {
                                mAudioTasks.remove(audioUrl);
                            }
                        }
                    });
                    // The request is queued and then recorded in the map, both on the click. The
                    // success and error listeners remove the entry later.
                    HttpAPI.addRequest(request, audioUrl);
                    mAudioTasks.put(audioUrl, request);

                    // Playback is requested right after queuing. The success listener asks again
                    // once the file is saved, but only if the worker is still on this url and not
                    // playing.
                    mAudioWorker.playStickerAudio(audioUrl, new MediaPlayWorker.OnPlayBackListener() {
                        @Override
                        public void onStartPlay(MediaPlayer mp) {
                            if (entity.op == 3 || (TextUtils.isEmpty(entity.media.getTxt()) 
                                    || !TextUtils.isEmpty(entity.media.getSticker_img_url()))) {
                                if (stickerMicIv != null) {
                                    stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.anim_microphone_big : R.drawable.anim_microphone_big_gray);
                                }
                            } else {
                                if (stickerMicIv != null) {
                                    stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.anim_microphone_little : R.drawable.anim_microphone_little_gray);
                                }
                            }
                            if (stickerMicIv != null) {
                                AnimationDrawable ad = (AnimationDrawable) stickerMicIv.getDrawable();
                                ad.start();
                            }
                        }

                        @Override
                        public void onStopPlay(MediaPlayer mp) {
                            if (stickerMicIv.getDrawable() instanceof AnimationDrawable) {
                                AnimationDrawable ad1 = (AnimationDrawable) stickerMicIv.getDrawable();
                                ad1.stop();
                            }
                            if (entity.op == 3 || (TextUtils.isEmpty(entity.media.getTxt()) 
                                    || !TextUtils.isEmpty(entity.media.getSticker_img_url()))) {
                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_big:R.drawable.mic_gray_big);
                            } else {
                                stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_little:R.drawable.mic_gray_little);
                            }

                        }
                    });
                }
            }
        });

        return this;
    }

    /**
     * Called from the constructor. It sets the shared worker again on each construction and loads
     * the preferences that hold the voice mode.
     */
    private void initParams() {
        mSharedPrefs = PreferencesUtils.getPrefs(mContext);
        mAudioWorker = MediaPlayWorker.getInstance();
    }

    /**
     * Builds the long-press menu. A report entry appears for messages not sent by the local user,
     * and it opens the report dialog only when the context is a ChatMsgActivity. A voice-mode
     * toggle stored under key_voice_mode appears for type 7.
     */
    protected void showStickerActionDialog(ChatMessage entity, boolean isSticker, boolean isMySelf) {
        final int op = entity.op;
        final int type = entity.type;

        List<DialogUtils.DialogButton> dialogButtons = new ArrayList<DialogUtils.DialogButton>();

        if (!isMyselfChatMsg()) {
            dialogButtons.add(new DialogUtils.DialogButton() {

                @Override
                public String getTitle() {
                    return mContext.getString(R.string.tv_chat_report);
                }

                @Override
                public void onClick(Dialog dialog) {
                    if (mContext instanceof ChatMsgActivity) {
                        mContext.showReportDialog();

                    }
                }
            });
        }
        if (7 == type) {
            dialogButtons.add(new DialogUtils.DialogButton() {

                @Override
                public String getTitle() {
                    // A missing key counts as NORMAL_MODE. The title names the mode to switch to:
                    // NORMAL_MODE shows the call option and picking it stores CALL_MODE, while
                    // CALL_MODE shows the normal option and picking it stores NORMAL_MODE.
                    int voiceMode = mSharedPrefs.getInt("key_voice_mode", VoiceModeConstants.NORMAL_MODE);
                    return voiceMode == VoiceModeConstants.NORMAL_MODE ? mContext
                            .getString(R.string.voice_mode_call) : mContext.getString(R.string.voice_mode_normal);
                }

                @Override
                public void onClick(Dialog dialog) {
                    // The title is computed again here, which reads the stored mode again.
                    // Matching it against the two mode strings decides which mode to write, and
                    // commit writes it synchronously.
                    String voiceMode = getTitle();
                    if (mContext.getString(R.string.voice_mode_call).equals(voiceMode)) {
                        mSharedPrefs.edit()
                                .putInt("key_voice_mode", VoiceModeConstants.CALL_MODE)
                                .commit();
                    } else if (mContext.getString(R.string.voice_mode_normal).equals(voiceMode)) {
                        mSharedPrefs.edit()
                                .putInt("key_voice_mode", VoiceModeConstants.NORMAL_MODE)
                                .commit();
                    }
                }
            });
        }
        // The button array is empty for the local user's own message when its type is not 7.
        DialogUtils.showDialog(mContext, mContext.getString(R.string.tv_chat_sticker_dialog_title), null,
                dialogButtons.toArray(new DialogUtils.DialogButton[0]));
    }

    /**
     * A null or empty url counts as not downloaded. Otherwise the method checks the cache file
     * path that SameFileRequest builds from the url.
     */
    private static boolean isAudioFileExists(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        File file = new File(SameFileRequest.getFilePath(url));
        return file.exists();
    }

    @Override
    protected int getDefaultPaddingTop(ChatMsgActivity mContext, ChatMessage entity, ChatMessage beforeEntity) {
        // The int cast truncates the pixel dimension toward zero.
        return (int) mContext.getResources().getDimension(R.dimen.chat_voice_padding_top);
    }
}
