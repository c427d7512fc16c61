/*
 * Holds one page of chat messages as results, with a count, a total, a next string and an ip
 * string.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.ChatMessage;

import java.util.List;

public class ChatMsgListDto extends BaseDto {
	
	private static final long serialVersionUID = -2878112457346182622L;

	public int count;
	public int total;
	public String next;
	public String ip;

	public List<ChatMessage> results;

}
