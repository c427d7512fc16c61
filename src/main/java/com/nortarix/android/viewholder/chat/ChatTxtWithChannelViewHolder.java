/*
 * Binds a chat message that carries text plus an attached card to a recycled list row, then fills
 * the card according to the message type. handleItem first resets the card views with
 * clearReuseData. It then cancels any earlier request keyed to this holder and starts the one the
 * type calls for: sense types fetch a ChannelSenseDto rendered by handleSenseData, channel types
 * fetch a ChannelDetailDto rendered by handleChannelData, and link messages fill the card locally
 * from the message's link data. Replies are applied only while the holder still shows the message
 * whose id was captured at bind time. The static getSenseTitle and getSensePhoto choose the card's
 * caption and image by a fixed fallback order over the sense's fields.
 */
package com.nortarix.android.viewholder.chat;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.SenseDetailInfoAvtivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.adapter.ChatMsgViewAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelMediaInfoDto;
import com.nortarix.android.bean.ChannelMovieInfoDto;
import com.nortarix.android.bean.ChannelMusicInfoDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChannelStickerInfoDto;
import com.nortarix.android.bean.ChannelVideoInfoDto;
import com.nortarix.android.bean.NewChannelInfoDetailChannelDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.ProductInfoDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.CustomRoundedCornerNetworkImageView;
import com.nortarix.android.widget.music.MusicCoverPlayImgView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ChatTxtWithChannelViewHolder extends BaseChatViewHolder {
    
    private static final String TAG = ChatTxtWithChannelViewHolder.class.getSimpleName();
    
    /**
     * HTTP helper taken from the holder factory in the constructor. Its keyed requests are tied to
     * this holder's uuid, so a rebind can cancel the fetch started for the previous message.
     */
    private HttpAPI.HttpAPIShortcuts mHttp;
    /**
     * Image request sizes in dp, turned into pixels in showPhoto. The 70dp size is used for
     * ordinary card photos and the 60dp size for channel icons; both are requested as squares.
     */
    public static final int IMAGE_WIDTH_OTHER = 70;
    public static final int IMAGE_WIDTH_ICON = 60;

    public ChatTxtWithChannelViewHolder(ChatViewHolderFactory factory,
            int type, View convertView) {
        super(factory, type, convertView);
        mHttp = getHolderFactory().getHttpShortcuts();
    }

    /**
     * Rebinds every card view on each call because the holder is reused across messages. Order
     * matters here: clearReuseData must run before any branch shows a photo or attaches listeners,
     * and stopKeyedRequest must run before a new fetch so a late reply for the old message is
     * dropped.
     */
    @Override
    public BaseChatViewHolder handleItem(int position,
                        final ChatMessage entity) {
        super.handleItem(position, entity);
        // Messages of type 4 are additionally written to the debug log.
        if(entity.type == 4)
            LogUtils.d("text", entity.toString());
        final CustomRoundedCornerNetworkImageView mediaNiv = (CustomRoundedCornerNetworkImageView) getView(R.id.sense_photo);
        final RelativeLayout mediaNivRl = (RelativeLayout) getView(R.id.sense_photo_rl);
        final TextView mediaContentTv = (TextView) getView(R.id.sense_content);
        final RelativeLayout mediaRl = (RelativeLayout)getView(R.id.sense_layout);
        final ImageView playIv = (ImageView)getView(R.id.play_btn);
        
        // The play button starts hidden and the card pack visible. The sense branch may hide the
        // pack again when there is no sense id, and handleSenseData shows the play button only for
        // music or audio senses.
        playIv.setVisibility(View.GONE);
        getView(R.id.ll_sense_pack).setVisibility(View.VISIBLE);
        getView(R.id.iv_arrow_to_top).setVisibility(View.VISIBLE);

        ((TextView)getView(R.id.click_pic)).setText(entity.type != 12 ? "查看帖子" : "查看链接");
        // Clears the image, caption, click listeners and photo container left over from whichever
        // message this holder showed before.
        clearReuseData();
        final TextView contentTv = (TextView) getView(R.id.tv_chatcontent);
        View chatTopLl = getView(R.id.chat_content_top_rl);
        contentTv.setText(entity.media.getTxt());
        // Colours the top bar; only the current user's own messages are touched.
        updateSenseTitleBackgroundAndTextColor(chatTopLl, contentTv, entity);

        // Returning true consumes the long press even when the text is empty and no dialog
        // appears.
        contentTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!TextUtils.isEmpty(entity.media.getTxt()))
                    showTxtActionDialog(entity);
                return true;
            }
        });

        // Cancels the request this holder started for its previous binding, looked up by the
        // holder's uuid.
        mHttp.stopKeyedRequest(getUuid());
        //type等于12的链接不获取sense信息
        if((entity.type == 2 ||
                entity.type == 14 ||
                entity.type == 4 ||
                (entity.type == 1 
                    && entity.media != null 
                    && entity.media.getSense() != null 
                    && entity.media.getSense().getId() != 0))) {
        	// For type 1 the outer test already guarantees a sense id, so only types 2, 14 and 4
        	// can reach the else branch. There the pack is hidden and the arrow made INVISIBLE,
        	// which keeps its space in the layout, unlike GONE.
        	if(entity.media != null && entity.media.getSense() != null && entity.media.getSense().getId() != 0) {
        		// The reply arrives asynchronously. The callback compares the message id captured
        		// when binding with the holder's current data, so if the row was recycled to
        		// another message in the meantime the result is ignored.
        		mHttp.withKeyedRequest(getUuid(), -1).getDTO(
    		        		String.format("/sense/%s", entity.media.getSense().getId()), ChannelSenseDto.class,
    		                new HttpAPI.Listener<ChannelSenseDto>() {
    		                    @Override
    		                    public void onSuccess(ChannelSenseDto result, final String rawJson) {
    		                        super.onSuccess(result, rawJson);
    		                        if(entity.getMid() == getHolderData().getMid()) {
    		                            handleSenseData(result, ChatTxtWithChannelViewHolder.this);
    		                        }
    		                    }
    		                }
    		        		);
        	} else {
        	    getView(R.id.ll_sense_pack).setVisibility(View.GONE);
        	    getView(R.id.iv_arrow_to_top).setVisibility(View.INVISIBLE);
        	}
        } else if(entity.type == 3 || entity.type == 9) {
        	// Without a channel id no request is sent, and the card stays in its cleared state
        	// with the pack still visible.
        	if(entity.media != null && entity.media.getChannel() != null && entity.media.getChannel().getId() != 0) {
        		mHttp.withKeyedRequest(getUuid(), -1).getDTO(
        				String.format("/channel/%s/detail", entity.media.getChannel().getId()), ChannelDetailDto.class,
    		                new HttpAPI.Listener<ChannelDetailDto>() {
    		                    @Override
    		                    public void onSuccess(ChannelDetailDto result, final String rawJson) {
    		                        super.onSuccess(result, rawJson);
    		                        if(entity.getMid() == getHolderData().getMid()) {
    		                            handleChannelData(result, ChatTxtWithChannelViewHolder.this);
    		                        }
    		                    }
    		                }
    		        		);
        	}
        } else if(entity.type == 12) {
            String linkDesc = "";
            if(entity.linkDto() != null) {
                linkDesc = entity.linkDto().link_desc;
            }
            String linkPoto = "";
            if(entity.linkDto() != null) {
                linkPoto = entity.linkDto().link_thumb;
            }
            if(TextUtils.isEmpty(linkDesc)) {
                if(entity.linkDto() != null && StringUtils.isNotEmpty(entity.linkDto().link_url)) {
                    mediaContentTv.setText(entity.linkDto().link_url);
                } else {
                    mediaContentTv.setText("");
                }
            } else {
                mediaContentTv.setText(linkDesc);
            }
            // The dip2px result is applied as raw pixels; for example, 11dp at density 2.0 becomes 22px.
            mediaContentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(SameApplication.getAppContext(), 11));
            // The thumbnail counts as missing when it is null, empty or the literal text "null";
            // in that case the photo and its container are hidden.
            if(linkPoto != null && !"".equals(linkPoto) && !"null".equals(linkPoto)) {
  
                // Link thumbnails use the ordinary rounded-photo style, not the channel-icon
                // style.
                showPhoto(false, mediaNivRl, mediaNiv, linkPoto);
                
            } else {
                mediaNiv.setVisibility(View.GONE);
                mediaNivRl.setVisibility(View.GONE);
            }
            mediaRl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    NBSEventTrace.onClickEvent(arg0);
                    // A click with no link data or an empty URL does nothing.
                    if(entity.linkDto() == null || TextUtils.isEmpty(entity.linkDto().link_url))
                        return;
                    if(!entity.linkDto().link_url.toLowerCase().startsWith("http:") && !entity.linkDto().link_url.toLowerCase().startsWith("https"))
                        SameUrlHandler.handleUrl(mContext,
                                Uri.parse(entity.linkDto().link_url), false);
                    else {
                        Intent i = new Intent(mContext, WebViewActivity.class);
                        i.putExtra("url", entity.linkDto().link_url);
                        mContext.startActivity(i);
                    }

                }
            });
        }
        return this;
    }

    /**
     * Any null argument skips styling, and messages from other users are left unchanged. For the
     * user's own messages, type 14 with amount above 10 gets the golden bar and white text. For
     * example, amount 11 qualifies, while amount 10 falls back to a transparent bar with blue
     * text.
     */
    private void updateSenseTitleBackgroundAndTextColor(View chatTopLl, TextView contentTv, ChatMessage entity) {
        if(entity ==null || chatTopLl == null || contentTv == null) {
            return;
        }
        if(isMyselfChatMsg()) {
            if(entity.type == 14 && entity.amount > 10) {
                chatTopLl.setBackgroundResource(R.color.chat_msg_golden_like_title_bg);
                contentTv.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                chatTopLl.setBackgroundResource(R.color.transparent);
                contentTv.setTextColor(mContext.getResources().getColor(R.color.text_blue));
            }
        }
    }

    /**
     * Renders a fetched sense into the card; handleItem calls it only after the message id check
     * passes. A destroyed sense (destroyed == 1) shows only the deleted-content string plus a
     * click toast repeating it. The photo and play button then stay as clearReuseData left them.
     */
    public void handleSenseData(final ChannelSenseDto result, BaseChatViewHolder holder) {
        CustomRoundedCornerNetworkImageView mediaNiv = (CustomRoundedCornerNetworkImageView) getView(R.id.sense_photo);
        RelativeLayout mediaNivRl = (RelativeLayout) getView(R.id.sense_photo_rl);
        TextView mediaContentTv = (TextView) getView(R.id.sense_content);
        RelativeLayout mediaRl = (RelativeLayout)getView(R.id.sense_layout);
        MusicCoverPlayImgView playIv = (MusicCoverPlayImgView)getView(R.id.play_btn);
        if(result.destroyed == 1) {//destroyed为1表示scene被删除
            mediaContentTv.setText(getHolderFactory().getContext().getResources().getString(R.string.sense_already_desotyed));
            mediaRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    ToastUtil.showToast(getHolderFactory().getContext(), getHolderFactory().getContext().getResources().getString(R.string.sense_already_desotyed), Toast.LENGTH_SHORT);
                }
            });
        } else {
        	// result.id is a string. If it is not a valid long, Long.valueOf throws
        	// NumberFormatException, as it also does for null. The play view is then keyed by the
        	// sense id stored in the bound message instead.
        	try {
        	    playIv.setPlayItemInfo(Long.valueOf(result.id), 0L);
        	} catch (NumberFormatException e) {
        	    playIv.setPlayItemInfo(getHolderData().media.getSense().getId(), 0L);
        	}
	        mediaContentTv.setText(getSenseTitle(result));
	        mediaContentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(SameApplication.getAppContext(), 11));
	        String sensePhoto = getSensePhoto(result);
	        // Senses posted in a cate 7 channel use the channel-icon style. This matches
	        // getSensePhoto, which returns the channel icon for that cate.
	        boolean isChannelIcon = false;
	        if(result.channel != null && result.channel.getCate() == 7) {
	            isChannelIcon = true;
	        }
	        if(sensePhoto != null && !"".equals(sensePhoto) && !"null".equals(sensePhoto)) {
	            showPhoto(isChannelIcon, mediaNivRl, mediaNiv, sensePhoto);
	        } else {
	            mediaNiv.setVisibility(View.GONE);
	            mediaNivRl.setVisibility(View.GONE);
	        }
	        mediaRl.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                NBSEventTrace.onClickEvent(arg0);
	                // Opens the detail screen by the server's sense id. When result.id is empty,
	                // it falls back to the id stored in the bound message, if the message still
	                // has one.
	                if(StringUtils.isNotEmpty(result.id))
	                    SenseDetailInfoAvtivity.start(getHolderFactory().getContext(), result.id);
	                else
	                    if (getHolderData() != null
	                        && getHolderData().media != null
	                        && getHolderData().media.getSense() != null)
	                        SenseDetailInfoAvtivity.start(getHolderFactory().getContext(), "" + getHolderData().media.getSense().getId());
	            }
	        });
	        // Only senses with a music cover or an audio source get the play overlay. The photo
	        // itself then becomes the play control and hands the sense to MediaPlaybackCenter.
	        // Other senses keep the photo non-clickable, as clearReuseData set it.
	        if(isMusicSense(result) || isAudioSense(result)) {
	            playIv.setVisibility(View.VISIBLE);
	            mediaNiv.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    NBSEventTrace.onClickEvent(view);
	                    MediaPlaybackCenter.getInstance().requestPlayOneSense(PlayItemBean.playItemWithSenseItem(result));
	                }
	            });
	        } else {
	            playIv.setVisibility(View.GONE);
	        }
        }
    }

    /**
     * Music counts as playable only when it has a non-empty cover URL; the audio check below
     * requires a non-empty sound src.
     */
    private boolean isMusicSense(ChannelSenseDto result) {
        return result != null && result.media != null && result.media.getMusic() != null && !TextUtils.isEmpty(result.media.getMusic().getCover());
    }
    
    private boolean isAudioSense(ChannelSenseDto result) {
        return result != null && result.media != null && result.media.sound != null && !TextUtils.isEmpty(result.media.sound.src);
    }

    /**
     * Renders a fetched channel: its name becomes the caption at 14dp, and its icon is drawn in
     * the channel-icon style or hidden when null, empty or "null". A click opens
     * ChannelInfoActivity with channel_id as a long, channel_name, and cate as a string. It then
     * reports an "event_view_channel" analytics event tagged with the adapter's class name.
     */
    private void handleChannelData(final ChannelDetailDto channel, ChatTxtWithChannelViewHolder holder) {
        final CustomRoundedCornerNetworkImageView mediaNiv = (CustomRoundedCornerNetworkImageView) getView(R.id.sense_photo);
        final RelativeLayout mediaNivRl = (RelativeLayout) getView(R.id.sense_photo_rl);
        final TextView mediaContentTv = (TextView) getView(R.id.sense_content);
        final RelativeLayout mediaRl = (RelativeLayout)getView(R.id.sense_layout);
        mediaContentTv.setText(channel.getName());
        mediaContentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(SameApplication.getAppContext(), 14));
        
        final String iconPhoto = channel.getIcon();
        if(iconPhoto != null && !"".equals(iconPhoto) && !"null".equals(iconPhoto)) {
            
            showPhoto(true, mediaNivRl, mediaNiv, iconPhoto);
        } else {
            mediaNiv.setVisibility(View.GONE);
            mediaNivRl.setVisibility(View.GONE);
        }
        mediaRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NBSEventTrace.onClickEvent(arg0);
                Intent i = new Intent(mContext, ChannelInfoActivity.class);
                Bundle bundle = new Bundle();

                bundle.putLong("channel_id", Long.valueOf(channel.getId()));
                bundle.putString("channel_name", channel.getName());
                bundle.putString("cate", ""+channel.getCate());

                i.putExtras(bundle);
                mContext.startActivity(i);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("key_event_activity", ChatMsgViewAdapter.class.getName());
                MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params);
            }
        });
    }

    /**
     * Chooses the card caption. Returns "" for a null sense and a fixed deleted-content text for a
     * destroyed one. The same caption logic is used by handleSenseData for the chat card.
     */
    public static String getSenseTitle(ChannelSenseDto sense) {
        String senseNameTxt = "";
        if(sense != null) {
            if(sense.destroyed == 1) {
                senseNameTxt = "该内容已被删除";
                return senseNameTxt;
            }
            /**
             * 处理打卡带title
             */
            String name = "";
            NewChannelInfoDetailChannelDto channel = sense.channel;
            if (channel != null && channel != null
                    && channel.getCate() != 0) {

                    name = channel.getName();
                // Only a channel with non-zero cate is considered here. Cate 7 with a user returns
                // "<username>在【<channel name>】的打卡记录" at once. Cate 7 without a user continues to
                // the fallbacks below. Any other cate with a user only sets a default "…的表达"
                // caption.
                int cate = channel.getCate();
                if (7 == cate ) {
                    UserInfo user = sense.user;
                    if (user != null) {
                        String userNameTxt = user.getUsername();
                        senseNameTxt = String.format("%s在【%s】的打卡记录", userNameTxt, name);
                        return senseNameTxt;
                    }
                }else {
                    UserInfo user = sense.user;
                    if (user != null) {
                        String userNameTxt = user.getUsername();
                        senseNameTxt = String.format("%s在【%s】的表达", userNameTxt, name);
                    }
                }

            }

            // A non-empty sense.txt replaces that default. Otherwise the first non-empty value
            // among music title, movie title, media channel name, sticker text and product title
            // is returned.
            if(!TextUtils.isEmpty(sense.txt)) {
                senseNameTxt =  sense.txt;
            } else {
                ChannelMediaInfoDto media = sense.media;
                if(media != null) {
                    ChannelMusicInfoDto music = media.getMusic();
                    if(music != null && music.getTitle() != null && !("".equals(music.getTitle()))) {
                        senseNameTxt =  music.getTitle();
                        return senseNameTxt;
                    }
                    ChannelMovieInfoDto movie = media.getMovie();
                    if(movie != null && movie.getTitle() != null && !("".equals(movie.getTitle()))) {
                        senseNameTxt =  movie.getTitle();
                        return senseNameTxt;
                    }
                    NewChannelInfoDetailChannelDto senseChannel = media.getChannel();
                    if(senseChannel != null && senseChannel.getName() != null && !("".equals(senseChannel.getName()))) {
                        senseNameTxt =  senseChannel.getName();
                        return senseNameTxt;
                    }
                    ChannelStickerInfoDto sticker = media.getSticker();
                    if(sticker != null && !("".equals(sticker.getText()))) {
                        senseNameTxt =  sticker.getText();
                        return senseNameTxt;
                    }
                    ProductInfoDto product = media.getProduct();
                    if(product != null && !TextUtils.isEmpty(product.title)) {
                        senseNameTxt =  product.title;
                        return senseNameTxt;
                    }
                }
                // Final fallback for cate 11 with sound metadata: record_dt is treated as seconds
                // and cast to long before multiplying by 1000. For example, 1,500,000,000 becomes
                // 1,500,000,000,000 ms, which int arithmetic could not hold. The result is
                // formatted as "yyyy/MM/dd HH:mm". If nothing matches, the channel-step default or
                // "" remains.
                if(11 == sense.getCate() && sense.media != null && sense.media.sound != null
                        && sense.media.sound.meta != null) {
                    senseNameTxt = StringUtils.formatDate(((long)sense.media.sound.meta.record_dt) * 1000,
                            "yyyy/MM/dd HH:mm");
                }
            }
        }
        return senseNameTxt;
    }

    /**
     * Chooses the card image; returns null for a null or destroyed sense, or when nothing matches.
     * A cate 7 channel returns its icon immediately even if it is null or empty, which
     * handleSenseData then treats as no photo.
     */
    public static String getSensePhoto(ChannelSenseDto sense) {
        String sensePhoto = null;
        if(sense != null) {
            if(sense.destroyed == 1) {
                return sensePhoto;
            }
            /**
             * 打卡频道使用频道图标
             */
            NewChannelInfoDetailChannelDto channel = sense.channel;
            if (channel != null && channel != null
                    && channel.getCate() != 0) {
                int cate = channel.getCate();
                if (7 == cate ) {
                    sensePhoto = channel.getIcon();
                    return sensePhoto;
                }
            }

            // Order: sense.photo, then the music, movie and video covers, then the media channel
            // icon, sticker photo and product picture. The media channel is returned whenever it
            // exists, even with an empty icon, so stickers and products are consulted only when
            // there is no media channel.
            if(!TextUtils.isEmpty(sense.photo)) {
                sensePhoto =  sense.photo;
            } else {
                ChannelMediaInfoDto media = sense.media;
                if(media != null) {
                    ChannelMusicInfoDto music = media.getMusic();
                    if(music != null && music.getCover() != null && !("".equals(music.getCover()))) {
                        sensePhoto =  music.getCover();
                        return sensePhoto;
                    }
                    ChannelMovieInfoDto movie = media.getMovie();
                    if(movie != null && movie.getCover() != null && !("".equals(movie.getCover()))) {
                        sensePhoto =  movie.getCover();
                        return sensePhoto;
                    }
                    ChannelVideoInfoDto video = media.getVideo();
                    if(video != null && !TextUtils.isEmpty(video.getCover())) {
                        sensePhoto =  video.getCover();
                        return sensePhoto;
                    }
                    NewChannelInfoDetailChannelDto senseChannel = media.getChannel();
                    if(senseChannel != null) {
                        sensePhoto =  senseChannel.getIcon();
                        return sensePhoto;
                    }
                    ChannelStickerInfoDto sticker = media.getSticker();
                    if(sticker != null && !TextUtils.isEmpty(sticker.getPhoto())) {
                        sensePhoto =  sticker.getPhoto();
                        return sensePhoto;
                    }
                    ProductInfoDto product = media.getProduct();
                    if(product != null && !TextUtils.isEmpty(product.getPicture())) {
                        sensePhoto =  product.getPicture();
                        return sensePhoto;
                    }
                }
                // Last fallback for cate 11: the posting user's avatar.
                if(11 == sense.getCate() && sense.user != null) {
                    sensePhoto = sense.user.getAvatar();
                }
            }
        }
        return sensePhoto;
    }
    
    /**
     * Resets every card view a previous binding may have changed. setDefaultImageResId(0) removes
     * the default image resource. The photo's listener and clickability are cleared, so only music
     * or audio senses enable them again.
     */
    private void clearReuseData() { 
        NetworkImageView mediaNiv = (NetworkImageView) getView(R.id.sense_photo);
        RelativeLayout mediaNivRl = (RelativeLayout) getView(R.id.sense_photo_rl);
        TextView mediaContentTv = (TextView) getView(R.id.sense_content);
        RelativeLayout mediaRl = (RelativeLayout)getView(R.id.sense_layout);
        ImageView playIv = (ImageView)getView(R.id.play_btn);
        mediaNiv.setDefaultImageResId(0);
        mediaNiv.setOnClickListener(null);
        mediaNiv.setClickable(false);
        mediaNivRl.setVisibility(View.GONE);
        mediaContentTv.setText("");
        mediaRl.setOnClickListener(null);
        playIv.setVisibility(View.GONE);
    }
    
    /**
     * Long-press menu with two buttons. Copy puts the message text on the system clipboard and
     * shows a confirmation toast. Report opens the report dialog only when the context is a
     * ChatMsgActivity; otherwise the button does nothing.
     */
    protected void showTxtActionDialog(final ChatMessage entity) {
        DialogUtils.showDialog(mContext, mContext.getString(R.string.info_txt), null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {

            @Override
            public String getTitle() {
                return mContext.getString(R.string.copy_txt);
            }

            @Override
            public void onClick(Dialog dialog) {
                ClipboardManager cmb = (ClipboardManager) getHolderFactory().getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
                cmb.setText(entity.media.getTxt()); 
                Toast.makeText(getHolderFactory().getContext(), R.string.copy_txt_success, Toast.LENGTH_LONG).show();
            }}, new DialogUtils.DialogButton() {

            @Override
            public String getTitle() {
                return mContext.getString(R.string.tv_chat_report);
            }

            @Override
            public void onClick(Dialog dialog) {
                if(mContext instanceof ChatMsgActivity) {
                    mContext.showReportDialog();
                }
            }}});
    }
    
    /**
     * Makes the photo container and image visible, then loads sensePhoto through the shared Volley
     * image loader. formateImageUrl receives the URL plus a pixel width and height. Channel icons
     * get a white rounded-rectangle container, setCorners(0) and a 60dp square request. Other
     * photos get a transparent container, setCorners(15), a 5dp radius and a 70dp square request.
     */
    private void showPhoto(boolean isChannelIcon, RelativeLayout mediaNivRl,
            CustomRoundedCornerNetworkImageView mediaNiv, String sensePhoto) {
        mediaNivRl.setVisibility(View.VISIBLE);
        mediaNiv.setVisibility(View.VISIBLE);
        if(isChannelIcon) {
            mediaNivRl.setBackgroundResource(R.drawable.shape_rectangle_with_corner_white);
            mediaNiv.setCorners(0);
            mediaNiv.setImageUrl(ImageUtils.formateImageUrl(sensePhoto, DisplayUtils.dip2px(mContext, IMAGE_WIDTH_ICON), DisplayUtils.dip2px(mContext, IMAGE_WIDTH_ICON)), VolleyTool.getInstance(mContext).getmImageLoader());
        } else {
            mediaNivRl.setBackgroundResource(R.color.transparent);
            mediaNiv.setCorners(15);
            mediaNiv.setRectAdius(DisplayUtils.dip2px(mContext, 5));
            mediaNiv.setImageUrl(ImageUtils.formateImageUrl(sensePhoto, DisplayUtils.dip2px(mContext, IMAGE_WIDTH_OTHER), DisplayUtils.dip2px(mContext, IMAGE_WIDTH_OTHER)), VolleyTool.getInstance(mContext).getmImageLoader());
        }
    }

}
