/*
 * Pages through chat history, 40 messages per request, for a group or a private conversation
 * chosen at construction. The constructor builds the first-page URL. updateLastMid rebuilds it
 * with a start value so the next request continues from a given message id. Each parsed response
 * replaces chatMsgInfo.
 */
package com.nortarix.android.newprotocal;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.nortarix.android.bean.ChatMsgListDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;

public class ChatMsgProtocolNewLatest extends HttpBaseNew{
	
	private ChatMsgListDto chatMsgInfo;
	private String tid;
	/**
	 * Fixed at construction, it picks the groupHistory or privateHistory endpoint in both URL
	 * builders.
	 */
	private boolean isGroup;

	public ChatMsgProtocolNewLatest(RequestManager.RequestListener requestListener,String tid,RequestQueue mQueue,boolean isGroup) {
		super(requestListener);
		this.tid = tid;
		this.isGroup = isGroup;
		if(isGroup){
			// Group history also sends the local user's id, read from the shared
			// LocalUserInfoUtils instance at the moment the URL is built.
			setHttpUrl(getChatBaseUrl()+"/immsg/groupHistory?uid="+LocalUserInfoUtils.getSharedInstance().getUserId()+"&&group_id="+tid+"&&limit="+40);
		}else{
			setHttpUrl(getChatBaseUrl()+"/immsg/privateHistory?tid="+tid+"&&limit="+40);
		}
	}
	
	public void updateLastMid(String lastMid){
		if(isGroup){
			setHttpUrl(getChatBaseUrl()+"/immsg/groupHistory?uid="+LocalUserInfoUtils.getSharedInstance().getUserId()+"&&group_id="+tid+"&&limit="+40+"&&start="+lastMid);
		}else{
			setHttpUrl(getChatBaseUrl()+"/immsg/privateHistory?tid="+tid+"&&limit="+40+"&&start="+lastMid);
		}
	}
	
	@Override
	public int parsePackage(String body) {
		try {
			Gson gson = GsonHelper.getGson();
			// A parse failure is printed and chatMsgInfo is cleared, so no previous page is returned.
			chatMsgInfo = gson.fromJson(body, ChatMsgListDto.class);
			
		} catch (Exception e) {
			chatMsgInfo = null;
			e.printStackTrace();
		}
		return 0;
	}

	public ChatMsgListDto getChatMsgInfo(){
		return chatMsgInfo;
	}
}
