/*
 * Bundles a send result: an integer code, an error object, a message id mid and a SocketReturnMsg
 * recv value.
 */
package com.nortarix.android.bean;

import com.nortarix.android.service.socket.SocketReturnMsg;

public class ChatSendMessageResultDto extends BaseDto {
	
	private static final long serialVersionUID = -2349917955658907091L;

	public int code;
	public ChatSendMessageErrorDto err;
	public long mid;
    public SocketReturnMsg recv;
}
