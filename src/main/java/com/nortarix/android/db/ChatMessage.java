package com.nortarix.android.db;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.nortarix.android.bean.ChatMsgLinkDto;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.UILUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

@Table(name = "messages")
public class ChatMessage extends Common implements Serializable {
	private static final long serialVersionUID = -5179443938297321824L;
	private static final String TAG = "ChatMessage";
	public static final int NOTIFY_MSG_TYPE_MESSAGE = 1;
	public static final int NOTIFY_MSG_TYPE_NOTIFICATION = 0;
	
	
	@Column(name = "message_id")
	public long id;
	@Column(index = true, name = "mid", unique = true, notNull = false, onUniqueConflict = Column.ConflictAction.REPLACE)
	private Long mid;
	@Column(index = true, name = "seq", unique = true, notNull = false, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String seq;
	@Column(name = "type")
	public int type;
	@Column(name = "media")
	public ChatMsgMediaNew media;
	@Column(name = "created_at")
	public long time;
	@Column(name = "status")
	public int status = 0;
	@Column(name = "op")
	public int op;
	@Column(name = "is_active")
	public int is_active = VALUE_DEFAULT;
	@Column(name = "is_notice")
	public boolean is_notice;
	@Column(name = "localAmrPath")
	public String localAmrPath;
	@Column(name = "localPicKey")
	public String localPicKey;
	@Column(index = true, name = "from_uid")
	public long fuid;
	@Column(index = true, name = "to_uid")
	public long tuid;
	@Column(name = "is_group")
	public int chatroom; //0-> private1-> room
	@Column(name = "catalogId")
	private String catalogId;
	@Column(name = "is_unread")
	private int is_unread = VALUE_DEFAULT;

	public static final int MSG_SENT_SUCCESS = 0;
	public static final int MSG_SENT_FAILED = 1;
	public static final int MSG_SENDING = 2;
	public static final int MSG_PENDING = 3;

	public static final int TYPE_CHAT_PRIVATE = 0;
	public static final int TYPE_CHAT_ROOM = 1;
	public boolean isBroadcast;
	@Column(name = "notification_show_type")
	public int notification_show_type;
	@Column(name = "amount")
	public int amount;
	@Column(name = "link_desc")
	public String link_desc;
	@Column(name = "link_thumb")
	public String link_thumb;
	@Column(name = "link_url")
	public String link_url;
	
	public String senderName;
	public String actionType;
	public String actionUserId;

	public static void process(final Processor<ChatMessage> processor, long mid) {
		ChatMessage message = get(mid);
		if (message != null) {
			processor.process(message);
		}
	}

	public static void process(final Processor<ChatMessage> processor, String seq) {
		ChatMessage message = get(seq);
		if (message != null) {
			processor.process(message);
		}
	}

	public static ChatMessage get(long mid) {
		if (mid == 0) {
			return null;
		}
		return new Select().from(ChatMessage.class).where("mid = ?", mid).executeSingle();
	}

	public static ChatMessage get(String seq) {
		if (StringUtils.isEmpty(seq)) {
			return null;
		}
		return new Select().from(ChatMessage.class).where("seq = ?", seq).executeSingle();
	}

	public static ChatMessage get(ChatMessage message) {
		String seq = message.seq;
		long mid = message.getMid();
		if (StringUtils.isEmpty(seq) && mid == 0) {
			Assert.assertTrue(false);
		}
		ChatMessage result = null;
		if (StringUtils.isNotEmpty(seq)) {
			result = get(seq);
		}
		if (result == null && message.getMid() != 0) {
			result = get(mid);
		}
		return result;
	}

	public static List<ChatMessage> getAll(boolean isGroup, long fuid,
			long tuid) {
        if(isGroup) {
            return getAll(tuid);
        }else {
            return getAll(fuid, tuid);
        }
	}
    public static List<ChatMessage> getAll(long uid1, long uid2) {
        return new Select().from(ChatMessage.class)
                .where(
                        "(to_uid = ? AND from_uid = ? AND is_group = 0) OR (from_uid = ? AND to_uid = ? AND is_group = 0)",
                        uid1, uid2, uid1, uid2).orderBy("created_at desc")
                .execute();
    }
    
    public static ChatMessage getLast(long uid1, long uid2) {
        return new Select().from(ChatMessage.class)
                .where(
                        "(to_uid = ? AND from_uid = ?) OR (from_uid = ? AND to_uid = ?)",
                        uid1, uid2, uid1, uid2).orderBy("mid desc")
                .executeSingle();
    }
    
    public static List<ChatMessage> getAll( long groupId) {
        return new Select().from(ChatMessage.class).where("to_uid = ? AND is_group = 1",
                groupId).orderBy("created_at desc").execute();
    }
	
	public static void setAllLoadingToFailed() {
		new Update(ChatMessage.class).set("status = ?", MSG_SENT_FAILED).where("status = ?", MSG_SENDING).execute();
	}
	
	public static void updateStatus(String msgSeq, int status) {
		new Update(ChatMessage.class).set("status = ?", status).where("seq = ?", msgSeq).execute();
	}
	
	public static void deleteHistoryByTime(long tuid, long time) {
		LogUtils.d(TAG, "delete HistoryByTime: tuid:"+tuid+" , befroeTime:"+time);
		new Delete().from(ChatMessage.class).where("to_uid = ? AND created_at < ?", tuid, time).execute();
	}

	public static List<ChatMessage> getNoticeMsg() {
        return new Select().from(ChatMessage.class)
                .where("to_uid = ? AND is_notice = 1", LocalUserInfoUtils.getSharedInstance().getUserId()).orderBy("mid desc")
                .execute();
    }
	
	/**
	 * clear all notice msg's unread state
	 */
	public static List<String> clearNoticeUnreadMessage() {
		LogUtils.d(TAG, "clearNoticeUnreadMessage");
		List<String> changeContacts = new ArrayList<String>();
		List<ChatMessage> unreadNoticeMsgs = new Select().from(ChatMessage.class).where("is_unread = 1 AND is_notice = 1").execute();
		if(unreadNoticeMsgs != null && unreadNoticeMsgs.size() > 0) {
			ActiveAndroid.beginTransaction();
			try {
				LogUtils.d(TAG, "unreadNoticeMsgs size:"+unreadNoticeMsgs.size());
				for(ChatMessage msg : unreadNoticeMsgs) {
					String catalogId = msg.getCatalogId();
					ChatCatalog catalog = ChatCatalog.get(catalogId);
					if(catalog != null) {
						changeContacts.add(catalogId);
					}
				}
				new Update(ChatMessage.class).set("is_unread = 0").where("is_unread = 1 AND is_notice = 1").execute();
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
		return changeContacts;
	}
	
	/**
	 * clear the unread state of a catalog's msgs
	 * @param catalogId
	 */
	public static void clearUnreadMessageByCatalog(String catalogId) {
		LogUtils.d(TAG, "clearUnreadMessageByCatalog:"+catalogId);
		new Update(ChatMessage.class).set("is_unread = 0").where("is_unread = 1 AND  catalogId = ?", catalogId).execute();
	}
	
	public static int getNoticeUnreadCount() {
		List<ChatMessage> messages = new Select().from(ChatMessage.class).where("is_unread = 1").execute();
		int notice = 0;
		if(messages != null && messages.size() > 0) {
			for(ChatMessage msg : messages) {
				if(msg.is_notice) {
					LogUtils.d(TAG, "unread notice :"+msg.getMid());
					notice++;
				}else {
					LogUtils.d(TAG, "unread catalog msg :"+msg.getMid());
				}
			}
		}
		LogUtils.d(TAG, "unread notice :"+notice);
		LogUtils.d(TAG, "unread is_notice = 1 :"+new Select().from(ChatMessage.class).where("is_unread = 1 AND is_notice = 1").count());
		return notice;
	}

	public static int getUnreadCountByCatalog(String catalogId) {
		return new Select().from(ChatMessage.class).where("is_unread = 1 AND catalogId = ?", catalogId).count();
	}
	
	
	//if there is unread msg, return true
	public static boolean hasUnreadMsg() {
		return new Select().from(ChatMessage.class).where("is_unread = 1").exists();
	}
	
	public static boolean exists(long mid) {
		return new Select().from(ChatMessage.class).where("mid = ?", mid).exists();
	}
	
	public static ChatMessage getLastContactMsg(long fromUid) {
		return new Select().from(ChatMessage.class).where("from_uid = ?", fromUid).orderBy("mid desc").executeSingle();
	}

	
	//for draft message
	public static final String DRAFT_MESSAGE_SEQ_PREFIX = "DRAFT";
	public boolean isDraft() {
		return StringUtils.beginsWith(seq, DRAFT_MESSAGE_SEQ_PREFIX);
	}
	
	
	public String initCatalogId() {
		if(StringUtils.isEmpty(catalogId)) {
			catalogId = getCatalogId(fuid, tuid, chatroom != 0);
		}
		return catalogId;
	}
    public String getCatalogId() {
        if(StringUtils.isEmpty(catalogId)) {
            catalogId = getCatalogId(fuid, tuid, chatroom != 0);
        }
        return catalogId;
    }
	
	public void setCatalogId(String catalogId) {
		if(StringUtils.isNotEmpty(catalogId)) {
			this.catalogId = catalogId;
		}
	}
	
	static public String getCatalogId(long fuid, long tuid, boolean room) {
		if(fuid == 0) {
			return null;
		}
		String catalogId = null;
		if(!room) {
			if(fuid == LocalUserInfoUtils.getSharedInstance().getUserId()) {
				catalogId = ChatCatalog.getCatalogId(tuid, false);
			}else {
				catalogId = ChatCatalog.getCatalogId(fuid, false);
			}
		}else {
			catalogId = ChatCatalog.getCatalogId(tuid, true);
		}
		return catalogId;
	}

	public String getContactDisplayStr() {
		final String txt = media == null ? "" : media.getTxt();

		if (type == 7) {
			if (op == 3 || !StringUtils.isNotEmpty(txt)) {
				return "[语音]";
			}
		} else if (type == 11) {
			if (!StringUtils.isNotEmpty(txt)) {
				return "[贴纸]";
			}
		} else if (type == 6) {
			return "[图片]";
		} else if (type == 3) {
			if (!StringUtils.isNotEmpty(txt)) {
				return "[分享频道]";
			}
		} else if (type == 4) {
			if (!StringUtils.isNotEmpty(txt)) {
				return "[分享内容]";
			}
		} else if (type == 13) {
            if(linkDto() == null) {
                return "[推送]";
            }else {
                if(StringUtils.isNotEmpty(linkDto().link_desc)) {
                    return linkDto().link_desc;
                }else {
                    return "[推送]";
                }
            }
        }else if(type == 17) {
        	if(StringUtils.isEmpty(txt)) {
        		return "[红包]";
        	}else {
        		return "[红包]"+txt;
        	}
        } else {
			if (StringUtils.isNotEmpty(txt)) {
				return txt;
			} else {
				return "";
			}
		}
		return txt;
	}

	public boolean needUploadPhoto() {
		return !StringUtils.isEmpty(localPicKey) && (type != 6 || media == null || !StringUtils.isNotEmpty(media.photo));
	}

	public String getUILKey() {
		if(type == 6) {
			if(media != null && StringUtils.isNotEmpty(media.photo)) {
				return media.photo;
			}else if(media != null && StringUtils.isImageFile(media.txt)){
				return media.txt;
			}else {
				return localPicKey;
			}
		}else if(type == 7) {
			if(media != null && StringUtils.isNotEmpty(media.sticker_img_url)) {
				return media.sticker_img_url;
			}else {
				return localPicKey;
			}
		}else if(type == 11) {
			if(media != null && media.sticker != null) {
				return media.sticker.getThumb();
			}
		}
		return null;
	}

	public boolean needUploadAudio() {
		return !StringUtils.isEmpty(localAmrPath) && (7 != type || (media == null || !StringUtils.isNotEmpty(media.audio)));
	}

	public ChatMessage() {
		super();
	}

	public boolean setLocalBitmap(String bitmapPath, Bitmap bitmap) {
		String id = UUID.randomUUID().toString();
		if(bitmap != null) {
			id = String.format("%s_w%s_h%s", id, bitmap.getWidth(), bitmap.getHeight());
		}
		LogUtils.d(TAG, "setLocalBitmap:" + id);
		try {
			if(bitmap != null && UILUtils.getDiskCache().saveWithId(id, bitmap)) {
				localPicKey = id;
				return true;
			}else if(StringUtils.isNotEmpty(bitmapPath) && UILUtils.getDiskCache().saveWithid(id, bitmapPath)) {
				localPicKey = id;
				return true;
			}
		} catch (IOException e) {
			LogUtils.i(TAG, "save local pic error: " + e.toString());
		}
		return false;
	}

	public boolean isNotFromMe() {
		return fuid != LocalUserInfoUtils.getSharedInstance().getUserId();
	}

	public boolean isBroadcast() {
		return 3 == fuid && 0 == tuid;
	}

	public boolean isValid() {
		if (6 == type)
			return StringUtils.isNotEmpty(getUILKey());

		return true;
	}

	public long getMid() {
		return mid == null ? 0L : mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}
	
	
	public void setIsUnread(int is_unread) {
		this.is_unread = is_unread;
	}

	public int getIsUnread() {
		return this.is_unread;
	}
	
	public boolean isUnread() {
		return this.is_unread == VALUE_TRUE;
	}
	
	@Override
	public int hashCode() {
		if (this.id != 0) {
			return Long.valueOf(id).hashCode();
		} else if (!TextUtils.isEmpty(seq)) {
			return seq.hashCode();
		} else if (getMid() != 0) {
			return Long.valueOf(getMid()).hashCode();
		} else {
			return super.hashCode();
		}
	}

	@Override
	public boolean equals(Object m) {
		boolean result = false;
		if (m != null) {
			if (this == m) {
				result = true;
			} else if (m instanceof ChatMessage) {
				ChatMessage cm = (ChatMessage) m;
				if (this.seq != null && cm.seq != null && this.seq.equals(cm.seq)) {
					result = true;
				} else if (cm.getMid() != 0 && getMid() != 0 && (getMid() + "").equals((((ChatMessage) m).getMid()) + "")) {
					result = true;
				}
			}
		}
		return result;
	}

	public boolean isChatroom() {
		return this.chatroom == TYPE_CHAT_ROOM;
	}

	public boolean isActive() {
		return this.is_active == VALUE_TRUE;
	}

	public boolean isTypeLike() {
		return this.type == 14 || this.type == 2;
	}

	public boolean hasSenseId() {
		return media != null && media.getSense() != null && media.getSense().getId() > 0;
	}
	
	private ChatMsgLinkDto mLinkDto;
	public ChatMsgLinkDto linkDto() {
		if(media != null && media.link != null) {
			return media.link;
		}else {
			if(mLinkDto == null) {
				if(StringUtils.isNotEmpty(this.link_url)) {
					mLinkDto = new ChatMsgLinkDto();
					mLinkDto.link_url = this.link_url;
					mLinkDto.link_desc = this.link_desc;
					mLinkDto.link_thumb = this.link_thumb;
				}
			}
			return mLinkDto;
		}
	}

	public ChatMessage mergeMessageAndSave(ChatMessage msg) {
		if (msg.media != null) {
			if(this.media == null) {
				this.media = msg.media;
			}else {
				this.media.merge(msg.media);
			}
		}
		if (msg.time != 0) {
			this.time = msg.time;
		}
		if (msg.getMid() != 0) {
			this.setMid(msg.getMid());
		}
		if (StringUtils.isNotEmpty(msg.seq)) {
			this.seq = msg.seq;
		}
		if (this.type <= 0) {
			this.type = msg.type;
		}
		if(msg.linkDto() != null) {
			ChatMsgLinkDto linkDto = new ChatMsgLinkDto();
			if(StringUtils.isNotEmpty(msg.linkDto().link_desc)) {
				linkDto.link_desc = msg.linkDto().link_desc;
			}
			if(StringUtils.isNotEmpty(msg.linkDto().link_thumb)) {
				linkDto.link_thumb = msg.linkDto().link_thumb;
			}
			if(StringUtils.isNotEmpty(msg.linkDto().link_url)) {
				linkDto.link_url = msg.linkDto().link_url;
			}
			this.media.link = linkDto;
		}
		
		this.status = msg.status;
		this.op = msg.op;
		this.is_active = msg.is_active;
		this.is_notice = msg.is_notice;
		
		if (StringUtils.isNotEmpty(msg.localAmrPath)) {
			this.localAmrPath = msg.localAmrPath;
		}
		if (StringUtils.isNotEmpty(msg.localPicKey)) {
			this.localPicKey = msg.localPicKey;
		}
		if (msg.fuid > 0) {
			this.fuid = msg.fuid;
		}
		if (msg.tuid > 0) {
			this.tuid = msg.tuid;
		}
		initCatalogId();
		this.chatroom = msg.chatroom;
		
		if(StringUtils.isNotEmpty(msg.senderName)) {
			this.senderName = msg.senderName;
		}
		if(StringUtils.isNotEmpty(msg.actionType)) {
			this.actionType = msg.actionType;
		}
		if(StringUtils.isNotEmpty(msg.actionUserId)) {
			this.actionUserId = msg.actionUserId;
		}
		if(msg.notification_show_type > 0) {
			this.notification_show_type = msg.notification_show_type;
		}
		
		if(msg.amount > 0) 
			this.amount = msg.amount;
		
		LogUtils.d(TAG, "merge message "+  GsonHelper.getGson().toJson(this));
		
		//save
		this.save();
		return this;
	}
}
