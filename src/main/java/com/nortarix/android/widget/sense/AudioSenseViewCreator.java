/*
 * Binds audio rows: a waveform view, a duration label and a play button, all filled from
 * holder.data.media.sound. configNewViewHolder looks up the three views once for each new row,
 * after the base setup. Each updateView call runs doUpdateView before the base binding. The play
 * button and the like action both turn the bound row into a PlayItemBean: the button uses it to
 * request playback through MediaPlaybackCenter, and a successful base like uses it to like the
 * media.
 */
package com.nortarix.android.widget.sense;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.AudioVisualizerView;
import com.nortarix.android.widget.music.MusicCoverPlayImgView;

public class AudioSenseViewCreator extends CommonSenseViewCreator {
    /**
     * Returns 11, the cate value that CommonSenseViewCreatorGroup.newCreator maps to this creator.
     */
    @Override
    protected int getClassCate() {
        return 11;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_audio;
    }

    @Override
    protected void configNewViewHolder(final ViewHolder holder, FrameLayout convertView) {
        super.configNewViewHolder(holder, convertView);

        holder.audioAvv = (AudioVisualizerView) convertView.findViewById(R.id.channel_info_audio_avv);
        holder.audioDurationTv = (TextView) convertView.findViewById(R.id.channel_info_audio_duration_tv);
        holder.audioPlayIv = (MusicCoverPlayImgView) convertView.findViewById(R.id.channel_info_audio_play_iv);
    }

    /**
     * Requires holder.data, with media.sound and its waveform and meta, to be non-null, since the
     * first statement reads through all of them.
     */
    private void doUpdateView(final int position, final ViewHolder holder) {
        holder.audioAvv.setWaveformData(formatWaveform(holder.data.media.sound.waveform.samples), holder.data.media.sound.meta.duration, holder.data.media.sound.meta.sample_rate);

        // A new theme is built on every bind, and every color except the first horizontal line is
        // read from resources.
        AudioVisualizerView.PaintTheme theme = new AudioVisualizerView.PaintTheme();
        theme.mBgColor = mContext.getResources().getColor(R.color.transparent);
        theme.mPlayedTopColor = mContext.getResources().getColor(R.color.audio_sense_wave_played_top);
        theme.mUnplayTopColor = mContext.getResources().getColor(R.color.audio_sense_wave_unplay_top);
        theme.mPlayedBottomColor = mContext.getResources().getColor(R.color.audio_sense_wave_played_bottom);
        theme.mUnplayBottomColor = mContext.getResources().getColor(R.color.audio_sense_wave_unplay_bottom);
        theme.mVerticalLineColor = mContext.getResources().getColor(R.color.audio_sense_vertical_line);
        theme.mHorzontalLine = -1;
        theme.mHorizontalLine2 = mContext.getResources().getColor(R.color.audio_sense_bg);
        holder.audioAvv.setWaveformTheme(theme);

        // The listener reads holder.data when it is clicked, not when it is bound, so after the
        // holder is rebound it plays the row now shown. The null checks cover a holder whose data
        // has no sound.
        holder.audioPlayIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                if (holder.data == null || holder.data.media == null || holder.data.media.sound == null) {
                    return;
                }
                PlayItemBean playItem = PlayItemBean.playItemWithSenseItem(holder.data);
                MediaPlaybackCenter.getInstance().requestPlayOneSense(playItem);
            }
        });

        holder.audioDurationTv.setText(StringUtils.formatDuaration((int)holder.data.media.sound.meta.duration));

        // Both ids stay 0 when missing. A present id must parse as a decimal long, or Long.valueOf
        // throws NumberFormatException.
        long senseId = 0;
        if(!StringUtils.isEmpty(holder.data.id)){
            senseId = Long.valueOf(holder.data.id);
        }
        long soundId = 0;
        if(holder.data.media!=null && holder.data.media.sound != null)
            soundId = Long.valueOf(holder.data.media.sound.id);
        holder.audioAvv.setPlayItemInfo(senseId, soundId);
        holder.audioPlayIv.setPlayItemInfo(senseId,0);
    }

    @Override
    protected void updateView(int position, ViewHolder holder) {
        doUpdateView(position, holder);
        super.updateView(position, holder);
    }

    /**
     * Splits the comma-separated samples into doubles and turns empty entries into 0, so "0.5,,1"
     * gives [0.5, 0.0, 1.0]. String.split drops trailing empty entries, so "1,2," gives two
     * values, and an empty string gives [0.0].
     */
    private double[] formatWaveform(String data){
        String[] dataStr = data.split(",");
        double[] waveDouble = new double[dataStr.length];

        for(int i=0;i<dataStr.length;i++){
            waveDouble[i] = StringUtils.isEmpty(dataStr[i])?0:Double.valueOf(dataStr[i]);
        }
        return waveDouble;
    }

    /**
     * Wraps the caller's listener, which may be null. On success it forwards the call, then calls
     * ensureIfNeedShowFirstMusicLikeDialog and sends MyMediaUtils.likeMedia with a play item built
     * from holder.data at that moment. A failure is only forwarded.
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
}
