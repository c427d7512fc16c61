/*
 * Renders a radio channel's queue of song sessions, each with the requesting and receiving users'
 * avatars, an estimated play time in HH:mm, a tip line naming both users and, optionally, the song
 * name. The owner supplies sessions through setData, toggles song names with setShowSongName and
 * marks the playing session with setCurrentPlayingSession; the last two do not call
 * notifyDataSetChanged, so they show only at the next redraw. Avatar taps go through
 * handleUserAvatarClickEvent, which shows a toast for users of type "mobile" and otherwise offers
 * a dialog to request a song for that user on mChannelId or open their profile.
 */
package com.nortarix.android.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.RadioSelectSongActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.bean.RadioSessionDto;
import com.nortarix.android.bean.RadioUserDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.List;

public class RadioSongsAdapter extends BaseAdapter {

    private Context mContext;
    private List<RadioSessionDto> mSessions;
    private LayoutInflater mInflater;
    /**
     * Off by default; when false, both the song name and the padding view that goes with it are
     * hidden.
     */
    private boolean mShowSongName = false;
    /**
     * Channel id passed on to song selection when a song is requested for a tapped user.
     */
    private long mChannelId;
    /**
     * Avatar side in dp, converted to pixels on every bind.
     */
    private static final int WIDTH_USER_AVATAR = 33;
    /**
     * The session now playing; its row shows when it started rather than when it will start. It is
     * matched by id, so a different object with the same id still counts.
     */
    private RadioSessionDto mCurrentSess;

    public RadioSongsAdapter(Context c, List<RadioSessionDto> data, long channelId) {
        mContext = c;
        mSessions = data;
        mChannelId = channelId;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setData(List<RadioSessionDto> data) {
        mSessions = data;
        notifyDataSetChanged();
    }

    public void setShowSongName(boolean showSongName) {
        // Only stores the flag; rows change after the next setData or notifyDataSetChanged.
        mShowSongName = showSongName;
    }

    public void setCurrentPlayingSession(RadioSessionDto sess) {
        // Only stores the session; rows change after the next setData or notifyDataSetChanged.
        mCurrentSess = sess;
    }

    @Override
    public int getCount() {
        return mSessions == null ? 0 : mSessions.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list yields null here, matching getCount returning 0.
        return mSessions == null ? null : mSessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (null != convertView) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_radio_user_song, null);
            holder.mySongEstimatedTimeTv = (TextView) convertView.findViewById(R.id.radio_song_estimated_time_tv);
            holder.mySongFromUserNiv = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.radio_song_from_user_niv);
            holder.myPaddingV = convertView.findViewById(R.id.radio_padding_v);
            holder.mySongTipsTv = (TextView) convertView.findViewById(R.id.radio_song_tips_tv);
            holder.mySongNameTv = (TextView) convertView.findViewById(R.id.radio_song_name_tv);
            holder.mySongToUserNiv = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.radio_song_to_user_niv);
            convertView.setTag(holder);
        }

        final RadioSessionDto item = mSessions.get(position);

        if (item != null) {
            // Both avatars request an image sized to the same pixel square, derived from
            // WIDTH_USER_AVATAR for the current density.
            holder.mySongFromUserNiv.setImageUrl(ImageUtils.formateImageUrl(
                    item.from_user.avatar_url,
                    DisplayUtils.dip2px(mContext, WIDTH_USER_AVATAR),
                    DisplayUtils.dip2px(mContext, WIDTH_USER_AVATAR)),
                    VolleyTool.getInstance(mContext).getmImageLoader());

            // Listeners are replaced on each bind and capture the final item, so a recycled row
            // always reports the users of the session it currently shows.
            holder.mySongFromUserNiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    handleUserAvatarClickEvent(item.from_user);
                }
            });

            holder.mySongToUserNiv.setImageUrl(ImageUtils.formateImageUrl(
                    item.to_user.avatar_url,
                    DisplayUtils.dip2px(mContext, WIDTH_USER_AVATAR),
                    DisplayUtils.dip2px(mContext, WIDTH_USER_AVATAR)),
                    VolleyTool.getInstance(mContext).getmImageLoader());

            holder.mySongToUserNiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    handleUserAvatarClickEvent(item.to_user);
                }
            });

            // For the playing session the time is now minus its offset in seconds, which gives its
            // start, e.g. now 10,000 s with offset 90 gives 9,910 s.
            if (null != mCurrentSess && mCurrentSess.id.equals(item.id)) {
                holder.mySongEstimatedTimeTv.
                        setText(
                                StringUtils.formatDate
                                        (
                                                String.valueOf
                                                        (System.currentTimeMillis() / 1000 - mCurrentSess.offset),
                                                "HH:mm"
                                        )
                        );
            } else {
                // Queued sessions show now plus start_in, so a start_in of 300 puts the estimate
                // five minutes ahead.
                holder.mySongEstimatedTimeTv.
                        setText(
                                StringUtils.formatDate
                                        (
                                                String.valueOf
                                                        (System.currentTimeMillis() / 1000 + item.start_in),
                                                "HH:mm"
                                        )
                        );
            }

            // The padding view is shown and hidden together with the song name.
            if (mShowSongName) {
                holder.mySongNameTv.setVisibility(View.VISIBLE);
                holder.mySongNameTv.setText(item.song.name);
                holder.myPaddingV.setVisibility(View.VISIBLE);
            } else {
                holder.mySongNameTv.setVisibility(View.GONE);
                holder.myPaddingV.setVisibility(View.GONE);
            }
            // The tip line is built from the requesting user's name followed by the receiving
            // user's name.
            holder.mySongTipsTv.setText(item.from_user.name + " 为 " + item.to_user.name + " 点歌");
        }

        return convertView;
    }

    private void handleUserAvatarClickEvent(final RadioUserDto userDto) {
        // A null user is ignored; a user whose type is "mobile" only gets a toast, and every other
        // type gets the two-button dialog.
        if (null == userDto) {return;}
        if ("mobile".equals(userDto.type)) {
            ToastUtil.showToast(mContext, "这是个手机用户", Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showDialog(
                    mContext,
                    "想为这位用户做什么呢",
                    null,
                    new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {

                        @Override
                        public String getTitle() {
                            return "为TA点歌";
                        }

                        @Override
                        public void onClick(final Dialog dialog) {
                            // Opens song selection for this user on the adapter's channel; the
                            // dialog argument is not used here.
                            RadioSelectSongActivity.startWithUser(
                                    mContext,
                                    userDto,
                                    mChannelId
                            );
                        }
                    }, new DialogUtils.DialogButton() {

                        @Override
                        public String getTitle() {
                            return "查看个人主页";
                        }

                        @Override
                        public void onClick(final Dialog dialog) {
                            // The profile screen takes the user id as a string.
                            UserInfoActivity.startActivity(
                                    mContext,
                                    String.valueOf(userDto.id)
                            );
                        }
                    }}
            );
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {

        TextView mySongEstimatedTimeTv;

        RoundedCornerNetworkImageView mySongFromUserNiv;

        View myPaddingV;

        TextView mySongTipsTv;

        TextView mySongNameTv;

        RoundedCornerNetworkImageView mySongToUserNiv;
    }
}
