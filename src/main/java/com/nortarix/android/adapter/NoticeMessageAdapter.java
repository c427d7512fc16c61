/*
 * Lists notifications from two sections, recent and earlier, as a single flat ListView. setItems
 * pulls both lists out of a map keyed by the section titles, getItem maps a flat position onto
 * them, and getHeaderTxt puts a section title above the first row of each section. updateView
 * binds a row: the avatar comes asynchronously through UserInfoCacheManager, while like
 * notifications that carry a sense id fetch that sense over HTTP to get its photo. Each async
 * callback writes to the row only if the holder's stored position and the item at that position
 * still match the request.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.viewholder.chat.ChatTxtWithChannelViewHolder;
import com.nortarix.android.widget.AutoEllipsisTextView;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.Map;

public class NoticeMessageAdapter extends BaseAdapter {
    private static final String TAG = NoticeMessageAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Also used as the map key that setItems reads the recent list from.
     */
    public static final String SECTION_LAST  = "近期通知";
    public static final String SECTION_OTHER = "早期通知";
    private static final int AVATAR_IMAGE_WIDTH = 38;
    public static final int AVATAR_IMAGE_WIDTH_OTHER = 48;

    /**
     * Number of rows in the recent section; flat positions below it belong to mLastItems, and
     * position mLastItemCount is the first earlier row.
     */
    private int mLastItemCount = 0;
    private int mOtherItemCount = 0;
    private ArrayList<ChatMessage> mLastItems;
    private ArrayList<ChatMessage> mOtherItems;

    // text width available to the content when no photo is shown
    private int mAvaWidthNoPhoto = -1;
    // text width available to the content when a photo is shown
    private int mAvaWidth = -1;

    public NoticeMessageAdapter(Context context) {
        mContext = context;
    }

    /**
     * A missing section key leaves that list null with a count of 0, so only the other section is
     * shown.
     */
    public void setItems(Map<String, ArrayList<ChatMessage>> items) {
        mLastItems = items.get(SECTION_LAST);
        mOtherItems = items.get(SECTION_OTHER);

        mLastItemCount = mLastItems == null? 0 : mLastItems.size();
        mOtherItemCount = mOtherItems == null? 0 : mOtherItems.size();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLastItemCount + mOtherItemCount;
    }

    @Override
    public ChatMessage getItem(int position) {
        ChatMessage message = null;
        // With 2 recent and 3 earlier items, position 1 is mLastItems[1], position 3 is
        // mOtherItems[1], and 5 or any negative position gives null.
        if (position >= 0) {
            if (position < mLastItemCount) {
                message = mLastItems.get(position);
            } else if ((position - mLastItemCount) <  mOtherItemCount) {
                message = mOtherItems.get(position - mLastItemCount);
            }
        }
        return message;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        // Also covers a recycled view without a holder tag, which is inflated again.
        if (holder == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(SameApplication.getAppContext())
                    .inflate(R.layout.notice_listview_item, parent, false);
            holder.avatarNiv = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.notice_user_avatar_niv);
            holder.avatarNiv.setDefaultImageResId(R.drawable.placeholder_avatar);
            holder.headTv = (TextView) convertView.findViewById(R.id.notice_header);
            holder.contentTv = (AutoEllipsisTextView) convertView.findViewById(R.id.notice_content_tv);
            holder.timeBottomTv = (TextView) convertView.findViewById(R.id.notice_time_bottom);
            holder.picNiv = (NetworkImageView) convertView.findViewById(R.id.notice_pic_image);
            convertView.setTag(holder);
        }
        updateView(position, holder);
        return convertView;
    }

    private void updateView(final int position, final ViewHolder holder) {
        LogUtils.d(TAG, "updateView:" + position);
        long timeBegin = System.currentTimeMillis();

        final ChatMessage item = getItem(position);
        // Stored before any async work starts, so callbacks can tell whether the row was rebound
        // to another position in the meantime.
        holder.position = position;
        if (item != null) {
            String header = getHeaderTxt(position);
            if (StringUtils.isEmpty(header)) {
                holder.headTv.setVisibility(View.GONE);
            } else {
                holder.headTv.setVisibility(View.VISIBLE);
                holder.headTv.setText(header);
            }

            updateUser(position, holder);

            String time = item.time <= 0 ? "" : StringUtils.formatTime(mContext, item.time, "yyyy-MM-dd");
            holder.timeBottomTv.setText(time);

            // TYPE_LIKE with a sense id in media: load the sense to get its photo
            if (item.isTypeLike() && item.hasSenseId()) {
                long senseId = item.media.getSense().getId();
                final String content = item.getContactDisplayStr();
                // Draws the text without a photo first, so the row is complete while the sense
                // request is running.
                updatePhotoAndContent(holder, null, content);
                // The request is keyed by the position string, so cancelling first drops the
                // earlier request for a row that is bound again.
                SameApplication.getInstance().mHttp.stopKeyedRequest("" + position);
                SameApplication.getInstance().mHttp.withKeyedRequest("" + position, -1)
                        .getDTO(String.format("/sense/%s", senseId), ChannelSenseDto.class,
                                new HttpAPI.Listener<ChannelSenseDto>() {
                                    @Override
                                    public void onSuccess(ChannelSenseDto result, String message) {
                                        super.onSuccess(result, message);
                                        // A destroyed sense leaves the row without a photo.
                                        if (result.destroyed != 1) {
                                            ChatMessage currentItem = getItem(position); // get item based on position
                                            // The photo is applied only if the holder still shows
                                            // this position and the item there still points at the
                                            // same sense id as the result.
                                            if (holder.position == position && currentItem != null
                                                    && currentItem.isTypeLike() && currentItem.hasSenseId()
                                                    && result.id.equals(String.valueOf(currentItem.media.getSense().getId()))) {
                                                String photo = ChatTxtWithChannelViewHolder.getSensePhoto(result);
                                                if (StringUtils.isNotEmpty(photo)) {
                                                    updatePhotoAndContent(holder, photo, content);
                                                }
                                            }

                                        }
                                    }
                                });
            } else {
                updatePhotoAndContent(holder, item.getUILKey(), item.getContactDisplayStr());
            }


            timeBegin = System.currentTimeMillis() - timeBegin;
            LogUtils.d(TAG, "post time :" + timeBegin);
        }
    }

    private void updateUser(final int position, final ViewHolder holder) {
        ChatMessage item = getItem(position);
        final NetworkImageView userNiv = holder.avatarNiv;
        // Clears the image first, so a recycled row does not show the previous user's avatar while
        // the lookup runs.
        userNiv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
        UserInfoCacheManager.getInstance().getCacheOrLoadIfNotExist(item.fuid, new HttpAPI.Listener<UserInfo>() {
            @Override
            public void onSuccess(final UserInfo result, String message) {
                super.onSuccess(result, message);
                ChatMessage currentItem = getItem(position);
                // Applies the avatar and click target only if the row is still bound to this
                // position and still belongs to the loaded user.
                if (holder.position == position && currentItem != null
                        && currentItem.fuid == result.getUserId()) {
                    userNiv.setImageUrl(ImageUtils.formateImageUrl(result.avatar, DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH),
                                    DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH))
                            , VolleyTool.getInstance(mContext).getmImageLoader());
                    // The click opens UserInfoActivity with the loaded user's id and name as
                    // string extras.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            Intent i = new Intent(mContext, UserInfoActivity.class);
                            i.putExtra("user_id", result.getUserId() + "");
                            i.putExtra("user_name", result.username);
                            mContext.startActivity(i);
                        }
                    };
                    userNiv.setOnClickListener(clickListener);
                }
            }
        });
    }

    private String getHeaderTxt(int pos) {
        // Position 0 is titled recent when that section has rows; the row at index mLastItemCount
        // is titled earlier, so with no recent items position 0 gets the earlier title instead.
        if (mLastItemCount > 0 && pos == 0) {
            return SECTION_LAST;
        } else if (mLastItemCount == pos) {
            return SECTION_OTHER;
        }
        return null;
    }

    private void updatePhotoAndContent(ViewHolder holder, String photo, String content) {
        // Resets the placeholder to none so that no default image shows while a photo loads.
        holder.picNiv.setDefaultImageResId(0);

        if (mAvaWidthNoPhoto < 0) {
            initAvaWidth();
        }

        int lastLineWidth = 0;
        if (StringUtils.isEmpty(photo)) {
            holder.picNiv.setVisibility(View.GONE);
            lastLineWidth = mAvaWidthNoPhoto;
        }  else {
            holder.picNiv.setImageUrl(ImageUtils.formateImageUrl(photo, DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH_OTHER),
                            DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH_OTHER))
                    , VolleyTool.getInstance(mContext).getmImageLoader());
            holder.picNiv.setVisibility(View.VISIBLE);
            lastLineWidth = mAvaWidth;
        }


        // The photo changes how much text width is left: rows without a photo get the wider
        // budget.
        holder.contentTv.setAutoTextInListView(content, lastLineWidth);

    }


    /**
     * Subtracts 83 dp from the screen width for a line without a photo and 54 dp more for a line
     * with one, then allows two lines minus 65 dp. If the screen is 1080 px and those sizes come
     * to 249, 162 and 195 px, the budgets are 831*2-195 = 1467 without a photo and 669*2-195 =
     * 1143 with one.
     */
    private void initAvaWidth() {
        int lineWidthNoPhone = DisplayUtils.getScreenWidth(mContext) - DisplayUtils.dip2px(mContext, 83);
        int lineWidth = lineWidthNoPhone - DisplayUtils.dip2px(mContext, 54);
        int timeTvWidth = DisplayUtils.dip2px(mContext, 65);

        mAvaWidthNoPhoto = lineWidthNoPhone * 2 - timeTvWidth;
        mAvaWidth = lineWidth * 2 - timeTvWidth;

    }

    private static class ViewHolder {
        TextView headTv;
        RoundedCornerNetworkImageView avatarNiv;
        AutoEllipsisTextView contentTv;
        TextView timeBottomTv;
        NetworkImageView picNiv;
        /**
         * -1 marks a holder that has not been bound to any position yet.
         */
        int position = -1;
    }

}
