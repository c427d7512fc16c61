/*
 * Holds the body of a chat message received over the socket and converts it into a ChatMessage
 * entity. getChatMessage reads the string type as an integer code from MsgType. It then fills a
 * ChatMsgMediaNew with text, photo, audio, sticker, channel or sense data according to that code.
 * When action_type is set, it uses only the text and the action fields instead. The isb flag
 * decides whether the result is marked as a broadcast.
 */
package com.nortarix.android.service.socket;

import android.text.TextUtils;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatMsgChannel;
import com.nortarix.android.bean.ChatMsgLinkDto;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.bean.ChatMsgSense;
import com.nortarix.android.bean.ChatMsgSticker;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.StringUtils;

import java.io.Serializable;

public class SocketBody implements Serializable {

	private static final long serialVersionUID = -2021296050546017715L;
	private static final String TAG = SocketBody.class.getSimpleName();

	public long	time;			// 时间戳，单位:毫秒
	public long	fuid;			// 消息发送者用户id
	public String	type;		// 消息类型
	public long	tuid;			// 消息接受者用户id
	public String	msg;		// 消息内容，如果是图片，img的url地址
	public String	seq;		// 消息字符串id
	public long	mid;			// 消息id，由后端生成
	public int	op;				// 操作
	public int show;

	// 操作类型，非空时按操作消息处理
	public String action_type;
	public String action_userid;
	/**
	 * Only the value 1 marks a chat room message; isChatroom treats 0 and any other value as not a
	 * chat room.
	 */
	public int chatroom;
	public String sender_name;

	public String sid;

	// 音频
	public SocketBodyAudio audio;

	/**
	 * 贴图
	 */
	public SocketBodySticker sticker;

	public long sense_id;

	public long channel_id;

	// 外链接分享
	public String link_url;
	public String link_desc;
	public String link_thumb;

	/**
	 * Defaults to -1 when not filled in; it is copied unchanged onto the entity.
	 */
	public int is_active = -1;

	public boolean is_notice;

	/**
	 * 0: 默认的（无声音，无震动）
	 * 1 ：(有声音，无震动)
	 * 2 :（有震动，无声音）
	 * 3 : (有声音，有震动)
	 */
	public int notification_show_type;

	public boolean isChatroom() {
		return chatroom == 1;
	}

	/**
	 * Builds the entity field by field and writes nothing back to this body. type must parse as an
	 * integer on every path, because it is parsed again after the branches. A null or non-numeric
	 * type therefore throws NumberFormatException.
	 */
	public ChatMessage getChatMessage(boolean isb) {
		String strMsg = this.msg;
		String strImg = null;

		// 语音
		String aUrl = null;
		String animUrl = null;

		// 贴图
		String stickGroupId = null;
		String stickerId = null;
		String stickerPhoto=null;
		String stickerThumb=null;
		String bubbleSizes = null;

		ChatMessage entity = new ChatMessage();
		// Every converted message is marked as successfully sent.
		entity.status = ChatMessage.MSG_SENT_SUCCESS;

		ChatMsgMediaNew media = new ChatMsgMediaNew();
		// A non-empty action_type makes this an operation message: the raw msg becomes the text
		// and no type-specific media is built.
		if (!StringUtils.isEmpty(action_type)) {
			// 操作类型
			media.setTxt(this.msg);
			entity.actionType = action_type;
			entity.actionUserId = action_userid;
			entity.senderName = sender_name;
		} else {
			int iType = Integer.valueOf(type);
			// For pictures, msg carries the image URL, so it moves to the photo field and the text
			// becomes a localized placeholder string.
			if (MsgType.TYPE_MSG_PIC == iType) {
				strImg = msg;
				strMsg = SameApplication.sameApp.getResources().getString(R.string.pic_string);
			} else if (MsgType.TYPE_MSG_AUDIO == iType) {
				// The literal string "null" is treated like an empty message.
				if (TextUtils.isEmpty(strMsg) || "null".equals(strMsg)) {
					strMsg = "";
				}
				if (audio != null && audio.getAudio() != null) {
					aUrl = audio.getAudio();
					animUrl = audio.getSticker_img_url();
				}
			} else if (MsgType.TYPE_MSG_STICKER == iType) {
				if (TextUtils.isEmpty(strMsg) || "null".equals(strMsg)) {
					strMsg = SameApplication.sameApp.getResources().getString(R.string.sticker_txt);
				}
				if (sticker != null) {
					// Group and id are turned into strings here and parsed back into numbers
					// below; for example, group 3 becomes "3" and then Integer 3.
					stickGroupId = sticker.getGroup() + "";
					stickerId = sticker.getId() + "";
					stickerPhoto=sticker.getPhoto();
					stickerThumb = sticker.getThumb();
					 bubbleSizes= sticker.getBubble_size();
				}
			}
			media.setTxt(strMsg);
			if (strImg != null) {
				media.setPhoto(strImg);
			}
			if (MsgType.TYPE_MSG_AUDIO == iType) {
				// 音频
				media.setAudio(aUrl);
				media.setSticker_img_url(animUrl);
			} else if (MsgType.TYPE_MSG_STICKER == iType) {
				// 贴图
				if (StringUtils.isNotEmpty(stickerId)) {
					ChatMsgSticker cms = new ChatMsgSticker();
					cms.setId(Long.valueOf(stickerId));
					if (StringUtils.isNotEmpty(stickGroupId)) {
						cms.setGroup(Integer.valueOf(stickGroupId));
					}
					cms.setPhoto(stickerPhoto);
					cms.setThumb(stickerThumb);
					cms.setBubble_size(bubbleSizes);
					media.setSticker(cms);
				}
			}else if (MsgType.TYPE_MSG_SHARE_CHANNEL == iType) {
				// 分享秒杀
				ChatMsgChannel msCh = new ChatMsgChannel();
				// The channel is attached only for a positive id.
				if (channel_id >0) {
					msCh.setId(channel_id);
					media.setChannel(msCh);
				}
				
			}

			// sid must be numeric when present, otherwise Long.valueOf throws.
			if (!TextUtils.isEmpty(sid)) {
				ChatMsgSense cms = new ChatMsgSense();
				cms.setId(Long.valueOf(sid));
				media.setSense(cms);
			}

			//分享分析的id
			if( sense_id >0){
				ChatMsgSense cms = new ChatMsgSense();
				cms.setId(Long.valueOf(sense_id));
				media.setSense(cms);
			}

		}
		entity.media = media;
		entity.time = time;
		entity.fuid = fuid;
		// For broadcasts the receiver id is not copied and keeps the ChatMessage default.
		if(!isb)
		entity.tuid = tuid;
		entity.setMid(mid);
		entity.seq = seq;
		entity.type = Integer.valueOf(type);
		entity.op = op;
		entity.chatroom = chatroom;
		entity.isBroadcast = isb;

		// 链接
		ChatMsgLinkDto linkDto=new ChatMsgLinkDto(link_url, link_desc, link_thumb);
		entity.media.link=linkDto;

		//通知
		entity.notification_show_type = notification_show_type;

		entity.is_active = is_active;
		entity.is_notice = is_notice;

		return entity;
	}

	public long getFuid() {
		return fuid;
	}

	public void setFuid(long fuid) {
		this.fuid = fuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTuid() {
		return tuid;
	}

	public void setTuid(long tuid) {
		this.tuid = tuid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Integer union;

	public Integer getUnion() {
		return union;
	}

	public void setUnion(Integer union) {
		this.union = union;
	}

	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public SocketBodyAudio getAudio() {
		return audio;
	}

	public void setAudio(SocketBodyAudio audio) {
		this.audio = audio;
	}

	public SocketBodySticker getSticker() {
		return sticker;
	}

	public void setSticker(SocketBodySticker sticker) {
		this.sticker = sticker;
	}

	public long getSense_id() {
		return sense_id;
	}

	public void setSense_id(long sense_id) {
		this.sense_id = sense_id;
	}

	public long getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(long channel_id) {
		this.channel_id = channel_id;
	}

	public String getLink_url() {
		return link_url;
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public String getLink_desc() {
		return link_desc;
	}

	public void setLink_desc(String link_desc) {
		this.link_desc = link_desc;
	}

	public String getLink_thumb() {
		return link_thumb;
	}

	public void setLink_thumb(String link_thumb) {
		this.link_thumb = link_thumb;
	}
}
