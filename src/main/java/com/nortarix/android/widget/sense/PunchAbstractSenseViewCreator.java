/*
 * Base class for punch cards in a channel list. It binds the shared punch views, fetches a card's
 * punch summary over HTTP, and writes a total, an emoji, a count line and a time from that
 * summary. updateView starts the request for the holder's item and, on success, calls
 * updatePunchData; subclasses extend it to draw a grid or a chart after the shared fields are set.
 * A recycled row view is reused only if it is tagged with the same punch type that getPunchType
 * returns.
 */
package com.nortarix.android.widget.sense;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelCardHistoryActivity;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.PunchDto;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.StringUtils;

import java.util.Locale;

public abstract class PunchAbstractSenseViewCreator extends CommonSenseViewCreator {

    /**
     * View tag key under which setConvertViewAsReuseable records the punch type.
     */
    public static final int KEY_PUNCH_TYPE = R.string.key_view_punch_type;

    /**
     * Counts updateView calls for the life of this creator; nothing here resets it.
     */
    int asyncRequestCount = 0;

    abstract protected int getPunchType();

    @Override
    protected boolean isConvertViewReuseable(View convertView) {
        // A view tagged with a different punch type is rejected, so a row built for one punch
        // layout is not handed to another.
        return super.isConvertViewReuseable(convertView) && convertView.getTag(KEY_PUNCH_TYPE) != null
                && convertView.getTag(KEY_PUNCH_TYPE) == Integer.valueOf(getPunchType());
    }

    protected void setConvertViewAsReuseable(View convertView, CommonSenseViewCreator.ViewHolder holder) {
        super.setConvertViewAsReuseable(convertView, holder);
        convertView.setTag(KEY_PUNCH_TYPE, getPunchType());
    }

    protected void configNewViewHolder(ViewHolder holder, FrameLayout convertView) {
        super.configNewViewHolder(holder, convertView);

        // Any of these lookups may return null in a given layout; the update methods check each
        // text and image view before using it.
        holder.punch_body = convertView.findViewById(R.id.punch_body);
        holder.punch_total_count_tv = (TextView) convertView.findViewById(R.id.punch_total_count_tv);
        holder.punch_count_tv = (TextView) convertView.findViewById(R.id.punch_count_tv);
        holder.punch_scalar_tv = (TextView) convertView.findViewById(R.id.punch_scalar_tv);
        holder.punch_emoji_niv = (NetworkImageView) convertView.findViewById(R.id.punch_emoji_niv);
    }

    @Override
    protected int getClassCate() {
        return 7;
    }

    @Override
    protected void updateView(final int position, final ViewHolder holder) {
        asyncRequestCount ++;

        // Any request still keyed by this holder's uuid is stopped before a new one is issued
        // under the same key.
        mHttp.stopKeyedRequest(holder.uuid);
        // The first three calls pass 0 as the last argument and later calls pass 300; 1000 * 60 is
        // 60000.
        mHttp
                .withKeyedRequest(holder.uuid, 1000 * 60, asyncRequestCount <= 3 ? 0 : 300)
                .getDTO(String.format("/punch/%s", holder.data.id), SensePunchesDto.class, new HttpAPI.Listener<SensePunchesDto>(){
                    @Override
                    public void onSuccess(SensePunchesDto result, String message) {
                        super.onSuccess(result, message);
                        updatePunchData(holder, result);
                    }
                });
        // The base update runs right after the request is queued, so the punch fields fill in only
        // later, from the success callback.
        super.updateView(position, holder);
    }

    protected void updatePunchData(final ViewHolder holder, SensePunchesDto data) {
        ChannelDetailConfigDto config = null;
        if (holder.data != null && holder.data.channel != null) {
            config = holder.data.channel.config;
        }

        if (holder.punch_total_count_tv != null) {
            holder.punch_total_count_tv.setText(Integer.toString(data.total));
            ((View) holder.punch_total_count_tv.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    showPunchHistory(holder);
                }
            });
        }

        if (holder.punch_emoji_niv != null) {
            PunchDto punch = data.getMostRecentPunch();
            boolean hasPunchedToday = false;
            if (punch != null) {
                // A punch counts as today's when its creation time in seconds is at or after
                // today's start timestamp.
                if (punch.created_at >= StringUtils.getTodaysTimestampSeconds()) {
                    hasPunchedToday = true;
                } else {
                    hasPunchedToday = false;
                }
            }

            String[] emojis = null;
            if (config != null && config.emoji != null) {
                // The emoji setting is a comma-separated list. Its first entry is shown after a
                // punch today and its second otherwise. Colons are stripped, so ":smile:" becomes
                // "smile" in the image URL. Fewer than two entries hide the image.
                emojis = config.emoji.split(",");
            }
            if (emojis != null && emojis.length >= 2) {
                holder.punch_emoji_niv.setVisibility(View.VISIBLE);
                String img = String.format("http://static.emoji-cdn.example/emoji/%s.png", ( hasPunchedToday ? emojis[0] : emojis[1] ).replaceAll(":", ""));
                holder.punch_emoji_niv.setImageUrl(img, VolleyTool.getInstance(mContext).getmImageLoader());
            } else {
                holder.punch_emoji_niv.setVisibility(View.INVISIBLE);
            }
        }

        if (holder.punch_count_tv != null) {
            // A missing config counts as limit 0. Limit 0 shows a count with a today or yesterday
            // prefix. Limit 1 shows today, yesterday or an MM/dd date. Larger limits show the
            // count over the limit.
            int limit = config == null ? 0 : config.limit_times;
            PunchDto latestPunch = data == null ? null : data.getMostRecentPunch();
            if (latestPunch == null) {
                holder.punch_count_tv.setText("未打卡");
            } else if (limit == 0) {
                int todays = data == null ? 0 : data.getLastDaysPunchCount();
                String prefix = "";
                if (latestPunch.created_at >= StringUtils.getTodaysTimestampSeconds()) {
                    prefix = "今日";
                } else if (latestPunch.created_at >= StringUtils.getTodaysTimestampSeconds() - 86400) {
                    prefix = "昨日";
                }
                holder.punch_count_tv.setText(String.format("%s已打 %s 次", prefix, todays));
            } else if (limit == 1) {
                if (latestPunch.created_at >= StringUtils.getTodaysTimestampSeconds()) {
                    holder.punch_count_tv.setText("今日已打卡");
                } else if (latestPunch.created_at >= StringUtils.getTodaysTimestampSeconds() - 86400) {
                    holder.punch_count_tv.setText("昨日已打卡");
                } else {
                    String dateStr = StringUtils.formatDate(Long.toString(latestPunch.created_at), "MM/dd");
                    holder.punch_count_tv.setText(String.format("%s 已打卡", dateStr));
                }
            } else {
                int todays = data == null ? 0 : data.getLastDaysPunchCount();
                String prefix = "";
                if (latestPunch.created_at >= StringUtils.getTodaysTimestampSeconds()) {
                    prefix = "今日";
                } else if (latestPunch.created_at >= StringUtils.getTodaysTimestampSeconds() - 86400) {
                    prefix = "昨日";
                }
                holder.punch_count_tv.setText(String.format("%s已打 %s/%s 次", prefix, todays, limit));
            }
        }

        updatePunchDataScalar(holder, data);
    }

    protected void updatePunchDataScalar(ViewHolder holder, SensePunchesDto data) {
        if (holder.punch_scalar_tv != null) {
            PunchDto punch = data.getMostRecentPunch();
            if (punch != null && punch.created_at != 0) {
                // Shows twelve-hour time in the US locale, uppercased, so a punch at 9:05 in the
                // evening reads "09:05 PM". A zero timestamp or no punch clears the text.
                holder.punch_scalar_tv.setText(StringUtils.formatDate(Long.toString(punch.created_at), "hh:mm a", Locale.US).toUpperCase(Locale.ROOT));
            } else {
                holder.punch_scalar_tv.setText("");
            }
        }
    }

    protected void showPunchHistory(ViewHolder holder) {
        // Does nothing unless the item, channel, user and channel config are all present.
        if (holder.data == null || holder.data.channel == null || holder.data.user == null || holder.data.channel.config == null) return;

        ChannelCardHistoryActivity.start(mContext, holder.data.channel.config, holder.data.channel.getId(),
                holder.data.user.getUserId(), holder.data.user.getUsername());
    }


}
