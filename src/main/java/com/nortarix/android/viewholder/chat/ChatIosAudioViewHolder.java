/*
 * Extends the voice bubble with a sticker look. After the parent binds the background, long press
 * and tap playback, this class sizes and fills the bubble from a sticker template, puts the
 * message text in the duration field and resets the microphone to the small still icon. Templates
 * come from a static list of default sticker groups, reloaded on each construction and searched by
 * id.
 */
package com.nortarix.android.viewholder.chat;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.StickerDto;
import com.nortarix.android.bean.StickerGroupDto;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.StickerUtils;
import com.nortarix.android.widget.imageview.TextImageView;

import java.util.List;

public class ChatIosAudioViewHolder extends ChatAudioViewHolder {
    private static List<StickerGroupDto> mLocalStickerGroups;

    public ChatIosAudioViewHolder(ChatViewHolderFactory factory, int itemViewType, View convertView) {
        super(factory, itemViewType, convertView);
        // This private initParams is separate from the parent's. The parent's runs inside super,
        // and then this one loads the sticker groups.
        initParams();
    }

    @Override
    protected int getImageCornerRadius() {
        return 20;
    }

    @Override
    public BaseChatViewHolder handleItem(final int position, final ChatMessage entity) {
        super.handleItem(position, entity);
        final TextImageView stickerCbNiv = (TextImageView) getView(R.id.chat_msg_fiv);
        final TextView stickerDurTv = (TextView) getView(R.id.audio_duration_tv);
        final ImageView stickerMicIv = (ImageView) getView(R.id.audio_mic_iv);

        // With no matching template, the bubble keeps whatever size and image the layout already
        // gives it.
        StickerDto stickerInfo = getStickerInfo(entity.media.getSticker_template_id());
        if (stickerInfo != null) {
            String picUrl = stickerInfo.getThumb();
            String bubbleSize = stickerInfo.getBubble_size();
            if (!TextUtils.isEmpty(bubbleSize)) {
                // bubble_size holds the width and height in dp, joined by an underscore. For
                // example, 120_80 gives 120 dp wide and 80 dp high, each converted to pixels. A
                // non-numeric part makes Integer.valueOf throw NumberFormatException, and fewer
                // than two parts leaves the size untouched.
                String sizes[] = bubbleSize.split("_");
                if (sizes.length >= 2) {
                    ViewGroup.LayoutParams layoutParams = stickerCbNiv.getLayoutParams();
                    layoutParams.width = DisplayUtils.dip2px(mContext, Integer.valueOf(sizes[0]));
                    layoutParams.height = DisplayUtils.dip2px(mContext, Integer.valueOf(sizes[1]));
                }
            }

            if (picUrl != null && picUrl.contains("http://")) {
                stickerCbNiv.displayImage(picUrl, mDisplayImageOptions, null);
            }
        }
        stickerDurTv.setText(entity.media.getTxt());
        // Set after the parent bind, so each binding starts with the small still icon: blue for
        // the local user's messages and gray for others.
        stickerMicIv.setImageResource(mLocalUserId == entity.fuid ? R.drawable.mic_blue_little :
            R.drawable.mic_gray_little);

        return this;
    }

    private void initParams() {
        mLocalStickerGroups = StickerUtils.getDefaultStickerGroups(mContext);
    }

    /**
     * Searches every group in turn and compares stickerId, as text, with each sticker's id; the
     * first match is returned. Returns null when no groups are loaded or no id matches.
     */
    private StickerDto getStickerInfo(Long stickerId) {
        if (mLocalStickerGroups != null && mLocalStickerGroups.size() > 0) {
            for (StickerGroupDto dto : mLocalStickerGroups) {
                List<StickerDto> results = dto.getResults();
                if (results != null && results.size() > 0) {
                    for (StickerDto info : results) {
                        if (("" + stickerId).equals(info.getId())) {
                            return info;
                        }
                    }
                }
            }
        }
        return null;
    }
}
