/*
 * Backs the chat message list: it holds the messages, maps each one to a view type from its
 * message type and sender, and lets ChatViewHolderFactory build and fill the row. Callers change
 * the list through addMessage, removeMessage, updateMessages and updateMessage, and each of these
 * refreshes the view when it succeeds. Other code can also request a refresh by sending
 * MSG_UPDATE_UI to the Handler. Progress from ChatProgressEvent is kept in a static map keyed by
 * message seq, which every instance shares and which is read through getChatProgress.
 */
package com.nortarix.android.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatProgressEvent;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.viewholder.chat.ChatViewHolderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	public static final String TAG = ChatMsgViewAdapter.class.getSimpleName();

    public static final int MSG_UPDATE_UI = 1;

	private ChatMsgActivity mContext;
	private List<ChatMessage> mChatMsgList;
	private boolean mIsGroup = false;
	private HttpAPI.HttpAPIShortcuts mHttp = null;
    private boolean mHasMoreData;
    private Long mLocalUserId;
	private ChatViewHolderFactory mHolderFactory;

	/**
	 * Static, so the progress entries are shared by all adapter instances; only onEventMainThread
	 * adds or removes entries.
	 */
	private static HashMap<String, Integer> mChatProgress = new HashMap<String, Integer>();

	public ChatMsgViewAdapter(ChatMsgActivity context, HttpAPI.HttpAPIShortcuts httpShort, boolean isGroup) {
		mChatMsgList = new ArrayList<ChatMessage>();
		this.mContext = context;
		this.mHttp = httpShort;
		this.mIsGroup = isGroup;
        // The factory receives this adapter and the HTTP shortcuts, and is told the group mode
        // before any row is built.
        mHolderFactory = new ChatViewHolderFactory(mContext,this,mHttp);
        mHolderFactory.setIsGroup(isGroup);
		// Read once here, so the sender checks in getItemViewType keep using this id for the
		// adapter's lifetime.
		mLocalUserId = LocalUserInfoUtils.getSharedInstance().getUserId();
	}

	@Override
	public int getCount() {
		return mChatMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= mChatMsgList.size()) {
			return null;
		}
		return mChatMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void release(){
	}

    @Override
    public void notifyDataSetChanged() {
        // Fewer than 20 messages means there is no older history to load, so a refresh with, say,
        // 12 messages clears mHasMoreData; this method never sets it back to true.
        if(mChatMsgList.size()<20)
            mHasMoreData=false;
        super.notifyDataSetChanged();
    }

    public List<ChatMessage> getData(){
        return  mChatMsgList;
    }


    /**
     * A Handler built with no arguments is bound to the looper of the constructing thread, so
     * MSG_UPDATE_UI sent from elsewhere refreshes the list on that thread; other what values are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_UI:
                notifyDataSetChanged();
                break;
            }
        }
    };

    public Handler getHandler(){
        return mHandler;
    }

    public boolean isHasMoreData() {
        return mHasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.mHasMoreData = hasMoreData;
    }

    public void stopPlayAudio() {
        if (MediaPlayWorker.getInstance() != null) {
            MediaPlayWorker.getInstance().stopPlay();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ChatViewHolderFactory.getTypeCount();
    }

    /**
     * In each pair of types, other users' messages get the lower number and the local user's
     * messages get the higher one, e.g. 2 and 3; invalid messages and unknown types use the plain
     * pair 0/1. ListView needs every value returned here to stay below getViewTypeCount, so that
     * count must exceed 18.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage entity = mChatMsgList.get(position);
        boolean isMyselfMsg = false;
        Long fromUid = entity.fuid;
        // A message counts as the local user's only when both ids are present and equal; a null on
        // either side gives the other-user layout.
        if (fromUid != null && mLocalUserId != null && mLocalUserId.longValue() == fromUid.longValue()) {
            isMyselfMsg = true;
        }
        int msgType = entity.type;

        if(!entity.isValid()){
        	LogUtils.i(TAG, "消息 "+entity.getMid()+" 不是正确的消息格式");
        	if(isMyselfMsg)
        		return 1;
        	else
        		return 0;
        }

        switch(msgType){
        case 1:
            boolean noSense = entity.media.getSense()==null||entity.media.getSense().getId()<=0;
            // Type 1 uses the plain pair when no sense is attached (null, or an id of 0 or less);
            // otherwise it falls through and shares 2/3 with the types below.
            if(noSense){
                if(isMyselfMsg)
                    return 1;
                else
                    return 0;
            }
        case 2:
        case 3:
        case 4:
        case 9:
        case 10:
        case 12:
        case 14:
            if(isMyselfMsg)
                return 3;
            else
                return 2;
        case 6:
            if(isMyselfMsg)
                return 5;
            else
                return 4;
        case 7:
			Long templateId = entity.media.getSticker_template_id();
			// A non-null, non-zero sticker template id selects 8/9 instead of 6/7.
			boolean isIosEgg = templateId != null && templateId.longValue() != 0L;
			if(isIosEgg){
				if(isMyselfMsg)
					return 9;
				else
					return 8;
			}
            if(isMyselfMsg)
                return 7;
            else
                return 6;
        case 11:
			// A sticker whose group is 0 selects 12/13; a missing sticker or any other group gives
			// 10/11.
			boolean isNoSame = entity.media.getSticker() != null && entity.media.getSticker().getGroup() == 0;
			if(isNoSame){
				if(isMyselfMsg)
					return 13;
				else
					return 12;
			}
            if(isMyselfMsg)
                return 11;
            else
                return 10;
        case 13:
            if(isMyselfMsg)
                return 15;
            else
                return 14;
        case 15:
            // Show type NOTIFY_MSG_TYPE_NOTIFICATION returns 16 for both senders. Every other value
            // uses the plain pair 0/1.
            if(entity.notification_show_type==ChatMessage.NOTIFY_MSG_TYPE_MESSAGE) {
                if (isMyselfMsg)
                    return 1;
                else
                    return 0;
            }else if(entity.notification_show_type==ChatMessage.NOTIFY_MSG_TYPE_NOTIFICATION) {
                return 16;
            }else{
                if (isMyselfMsg)
                    return 1;
                else
                    return 0;
            }
            case 17:
                if(isMyselfMsg)
                    return 18;
                else
                    return 17;
        default :
            if (isMyselfMsg)
                return 1;
            else
                return 0;
        }
    }


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage entity = mChatMsgList.get(position);
        // convertView goes to the factory, which returns a holder for this view type; handleItem
        // binds the entity, and the holder's view becomes the row.
        return mHolderFactory.getHolder(getItemViewType(position),convertView)
                .handleItem(position,entity)
                .getConvertView();
	}

	public boolean addMessage(ChatMessage msg) {
		if ((msg == null) || (mChatMsgList == null)) {
			return false;
		}
		mChatMsgList.add(msg);
		notifyDataSetChanged();
		return true;
	}

	public boolean removeMessage(int pos) {
		if ((mChatMsgList == null) || (pos >= mChatMsgList.size())) {
			return false;
		}
		mChatMsgList.remove(pos);
		notifyDataSetChanged();
		return true;
	}

	/**
	 * The adapter takes the caller's list itself rather than a copy, and Collections.sort reorders
	 * that same list in place by time, so the caller and the adapter share one list afterwards. A
	 * null msgs returns false and leaves the current data untouched.
	 */
	public boolean updateMessages(List<ChatMessage> msgs) {
		LogUtils.d(TAG, "updateMsgs begin:"+(msgs!=null?msgs.size():0));
		if ((msgs == null) || (mChatMsgList == null))
			return false;

		mChatMsgList = msgs;
		Collections.sort(mChatMsgList, new ChatMsgComparator());
		LogUtils.d(TAG, "updateMsgs over");
		notifyDataSetChanged();
		
		return true;
	}

	/**
	 * Replaces only the first matching message: seqs are compared when both are non-empty,
	 * otherwise mids are compared when both are positive. Returns false and changes nothing when
	 * no message matches.
	 */
	public boolean updateMessage(ChatMessage msg) {
		if ((msg == null) || (mChatMsgList == null))
			return false;

		for (int i = 0; i < mChatMsgList.size(); i++) {
			ChatMessage m = mChatMsgList.get(i);
			if (StringUtils.isNotEmpty(m.seq) && StringUtils.isNotEmpty(msg.seq)
					&& m.seq.equals(msg.seq)) {
				mChatMsgList.set(i, msg);
				this.notifyDataSetChanged();
				return true;
			}else if(m.getMid()>0 && msg.getMid()>0 && msg.getMid()==m.getMid()){
				mChatMsgList.set(i, msg);
				this.notifyDataSetChanged();
				return true;
			}
		}

		return false;
	}

	/**
	 * Orders messages by their time field, earliest first.
	 */
	public static class ChatMsgComparator implements Comparator<ChatMessage> {

		@Override
		public int compare(ChatMessage lhs, ChatMessage rhs) {
			long create_at_l = lhs.time;
			long create_at_r = rhs.time;
			return (int) (create_at_l - create_at_r);
		}

	}
	
	/**
	 * Types 0 and 1 drop the progress entry for the seq, and type 2 stores the progress when it is
	 * not negative; events without a seq and all other types are ignored.
	 */
	public void onEventMainThread(ChatProgressEvent event){
		if(event==null || event.mSeq==null)
			return;
		switch(event.mType){
		case 0:
		case 1:
			mChatProgress.remove(event.mSeq);
			break;
		case 2:
            if(event.mProgress >= 0) {
                LogUtils.d(TAG, event.mSeq + event.mProgress);
                mChatProgress.put(event.mSeq, event.mProgress);
            }
			break;
		}
	}
	
	/**
	 * Returns the shared map itself, so callers see live values, and any change they make is seen
	 * by every adapter.
	 */
	public static HashMap<String, Integer> getChatProgress(){
		return mChatProgress;
	}
}
