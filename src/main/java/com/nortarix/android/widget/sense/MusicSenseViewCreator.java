package com.nortarix.android.widget.sense;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelMusicInfoDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.music.MusicCoverPlayImgView;

import java.util.List;

public class MusicSenseViewCreator extends CommonSenseViewCreator {
    static final String TAG = "MusicSenseViewCreator";

    /**
     * Returns 3, the cate value that CommonSenseViewCreatorGroup.newCreator maps to this creator.
     */
    @Override
    protected int getClassCate() {
        return 3;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_music;
    }

    @Override
    protected void configNewViewHolder(final ViewHolder holder, FrameLayout convertView) {
        super.configNewViewHolder(holder, convertView);

        holder.authorTv = (TextView) convertView.findViewById(R.id.author);
        holder.songTv = (TextView) convertView.findViewById(R.id.song);
        holder.playBtn = (MusicCoverPlayImgView) convertView.findViewById(R.id.play_btn);

        // Reads holder.data when the holder is created, so data must already be set here;
        // updateView sets the same ids again on every bind.
        long senseId = 0;
        if(!StringUtils.isEmpty(holder.data.id)){
            senseId = Long.valueOf(holder.data.id);
        }

        // musicId stays 0 unless a music id is present. Both ids must parse as decimal longs, or
        // Long.valueOf throws NumberFormatException.
        long musicId = 0;
        if(holder.data!=null && holder.data.media != null && holder.data.media.getMusic() != null && !StringUtils.isEmpty(holder.data.media.getMusic().getId()))
            musicId = Long.valueOf(holder.data.media.getMusic().getId());
        holder.playBtn.setPlayItemInfo(senseId, musicId);
        holder.songPhotoNiv = (NetworkImageView) convertView.findViewById(R.id.song_photo);
        holder.musicInfoLl = (LinearLayout) convertView.findViewById(R.id.music_info_ll);
        holder.musicCopyRightIv = (NetworkImageView) convertView.findViewById(R.id.music_copyright_iv);
    }

    @Override
    protected void updateView(int position, final ViewHolder holder) {
        super.updateView(position, holder);

        // Rows without media or music stop after the base binding, which leaves the cover, texts,
        // listeners and divider as they were.
        if (holder.data.media == null) {
            return;
        }else if(holder.data.media.getMusic() == null){
            return;
        }

        final ChannelMusicInfoDto music = holder.data.media.getMusic();
        // SONG_COVER_WIDTH dp in pixels, used for a square cover request. At density 3.0 this
        // is formateImageUrl(cover, 450, 450).
        int width = DisplayUtils.dip2px(mContext,SONG_COVER_WIDTH);

        if (music != null && !TextUtils.isEmpty(music.getCover())) {
            String songPhotoUrl = ImageUtils.formateImageUrl(music.getCover(),width,width);
            holder.songPhotoNiv.setImageUrl(songPhotoUrl,
                    VolleyTool.getInstance(mContext).getmImageLoader());
        } else {
            holder.songPhotoNiv.setImageUrl(null,
                    VolleyTool.getInstance(mContext).getmImageLoader());
        }

        // Recomputed on each bind, because the holder may now show a different row than the one it
        // was created for.
        long senseId = 0;
        if(!StringUtils.isEmpty(holder.data.id)){
            senseId = Long.valueOf(holder.data.id);
        }
        long musicId = 0;
        if(holder.data!=null && holder.data.media != null && holder.data.media.getMusic() != null && !StringUtils.isEmpty(holder.data.media.getMusic().getId()))
            musicId = Long.valueOf(holder.data.media.getMusic().getId());
        holder.playBtn.setPlayItemInfo(senseId, musicId);
        holder.authorTv.setText(music.getAuthor());
        holder.songTv.setText(music.getTitle());
        // The badge URL comes from server config and loads through the application-wide image
        // loader rather than the one for mContext.
        holder.musicCopyRightIv.setImageUrl(ServerConfigUtils.getMusicCopyrightUrl(),
                VolleyTool.getInstance(SameApplication.sameApp).getmImageLoader());

        // The listener reads holder.data when clicked, so a rebound holder plays the row it now
        // shows.
        holder.songPhotoNiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);

                // Playing requires a logged-in user on the channel page
                if (mContext instanceof ChannelInfoActivity) {
                    // A false return ends the tap without starting playback.
                    boolean isLogin = NotLoginUtils.gotoRegister((ChannelInfoActivity) mContext);
                    if (!isLogin) {
                        return;
                    }
                }

                PlayItemBean item = PlayItemBean.playItemWithSenseItem(holder.data);
                MediaPlaybackCenter.getInstance().requestPlayOneSense(item);
            }
        });

        // Shows a one-button dialog. The button copies the author and title joined by " - " to the
        // clipboard, for example "A - B", and confirms with a toast.
        holder.musicInfoLl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogUtils.showDialog(mContext,"复制歌曲信息", "",
                        new DialogUtils.DialogButton[]{new DialogUtils.DialogButton(){
                            @Override
                            public String getTitle() {
                                return mContext.getString(R.string.dialog_title_confirm_ok);
                            }

                            @Override
                            public void onClick(Dialog dialog) {
                                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                cmb.setText(music.getAuthor() + " - " + music.getTitle());

                                Toast.makeText(mContext, R.string.copy_txt_success,Toast.LENGTH_SHORT).show();
                            }
                        }});
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        if (holder.divideLineIv != null)
            holder.divideLineIv.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the caller's listener, which may be null. On success the caller's listener runs first,
     * then ensureIfNeedShowFirstMusicLikeDialog, then a like request built from holder.data at
     * that moment. A failure is only forwarded.
     */
    @Override
    protected void updateBottomBarViews(final ViewHolder holder, final SenseActionView.LoveActionListener listener, View.OnClickListener shareLitener) {
        super.updateBottomBarViews(holder, new SenseActionView.LoveActionListener() {
            @Override
            public void onSuccess() {
                if(listener != null)
                    listener.onSuccess();

                ensureIfNeedShowFirstMusicLikeDialog();
                MyMediaUtils.likeMedia(mHttp, PlayItemBean.playItemWithSenseItem(holder.data), null);
            }

            @Override
            public void onFail() {
                if(listener != null)
                    listener.onFail();
            }
        }, shareLitener);
    }

    /**
     * Adds no buttons of its own and returns the base list unchanged.
     */
    @Override
    protected List<DialogUtils.DialogButton> getMoreButtons(ViewHolder holder) {
        return super.getMoreButtons(holder);
    }
}
