/*
 * Shows past morning cards as a cover image with date and time, marking the card whose id matches
 * the currently playing id. setCurPlayItem stores that id and redraws so the highlight moves to
 * the matching row. Tapping a cover starts the play-music screen with the card's fields packed
 * into a Bundle, together with a fixed channel id and an auto-play flag set to false.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.MorningCardPlayMusicActivity;
import com.nortarix.android.bean.MorningCardHistoryItemDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class MorningCardHistoryAdapter extends BaseAdapter {

    private static final String TAG = MorningCardHistoryAdapter.class.getSimpleName();
    private Context mContext;

    private List<MorningCardHistoryItemDto> mDatas;


    /**
     * Null until setCurPlayItem is called; getView compares each item's id against it.
     */
    private String mCurPlayId;

    public MorningCardHistoryAdapter(Context c, List<MorningCardHistoryItemDto> data) {
        super();
        mContext = c;
        mDatas = data;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setData(List<MorningCardHistoryItemDto> data) {
        mDatas = data;
        notifyDataSetChanged();
    }

    public void setCurPlayItem(String musicId) {
        LogUtils.i(TAG, "setCurPlayItem to " + musicId);
        mCurPlayId = musicId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? 0 : (Serializable) mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_morning_card_list_item, null);
            holder.mCoverNiv = (NetworkImageView) convertView.findViewById(R.id.morning_card_cover_niv);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.morning_card_time_tv);
            holder.mDate = (TextView) convertView.findViewById(R.id.morning_card_date_tv);
            holder.mHighlightIv = (ImageView) convertView.findViewById(R.id.item_choose_high_light_iv);
            convertView.setTag(holder);
        }
        final MorningCardHistoryItemDto item = mDatas.get(position);
        if (item != null) {
            // An item with a null or empty id is never highlighted, whatever mCurPlayId holds.
            if (!TextUtils.isEmpty(item.getId()) && item.getId().equals(mCurPlayId)) {
                holder.mHighlightIv.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the highlight's layout space, so rows keep the same layout
                // whether or not they are highlighted.
                holder.mHighlightIv.setVisibility(View.INVISIBLE);
            }
            holder.mCoverNiv.setImageUrl(item.getCover(), VolleyTool.getInstance(mContext).getmImageLoader());
            // Each bind sets a new listener, replacing the one a recycled row had for its earlier
            // item, so a tap always plays the item captured here.
            holder.mCoverNiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the click to the instrumentation agent's event trace before building
                    // the intent.
                    NBSEventTrace.onClickEvent(view);
                    // Click to play the morning card.
                    final Intent playMusicIntent = new Intent(mContext, MorningCardPlayMusicActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putString("author", item.getAuthor());
                    bundle.putString("title", item.getTitle());
                    bundle.putString("cover", item.getCover());
                    bundle.putString("music_id", item.getId());
                    bundle.putString("album_name", item.getAlbum_name());
                    bundle.putString("src", item.getSrc());
                    bundle.putString("sense_id",item.getSense_id());
                    // punch_id is read straight from the field and passed as a long, unlike the
                    // string values around it.
                    bundle.putLong("punch_id", item.punch_id);
                    // Every card opened from this list carries the same fixed channel id string.
                    bundle.putString("channel_id", "1702");
                    bundle.putString("created_at", item.getCreated_at());
                    bundle.putBoolean("is_auto_play", false);
                    playMusicIntent.putExtras(bundle);
                    mContext.startActivity(playMusicIntent);
                }
            });
            // created_at is formatted twice from the same string, once as a date and once as a
            // time of day.
            holder.mDate.setText(StringUtils.formatDate(item.getCreated_at(), "yyyy-MM-dd"));
            holder.mTimeTv.setText(StringUtils.formatDate(item.getCreated_at(), "HH:mm:ss"));
        }
        return convertView;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        NetworkImageView mCoverNiv;
        ImageView mHighlightIv;
        TextView mTimeTv;
        TextView mDate;
    }
}
