/*
 * Event announcing newly created messages, always typed CREATE_MESSAGES, carrying a catalog id and
 * a new-message count.
 */
package com.nortarix.android.service.socket;

public class MessageListEvent extends ChatServiceEvent
{
	public String catalogId;
	public int newMessageCount;
	
	public MessageListEvent()
	{
		super(ChatServiceEventType.CREATE_MESSAGES);
	}
}
