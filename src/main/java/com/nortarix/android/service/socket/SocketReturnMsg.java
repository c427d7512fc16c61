/*
 * Reply received from the chat socket, holding a command name, a message body and an error.
 */
package com.nortarix.android.service.socket;

import com.nortarix.android.db.ChatMessage;

import java.io.Serializable;

public class SocketReturnMsg implements Serializable {

	private static final long serialVersionUID = 4417983754866139918L;
	private String cmd;
	private SocketBody body;
	private SocketReturnError err;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public SocketBody getBody() {
		return body;
	}

	public void setBody(SocketBody body) {
		this.body = body;
	}

	public SocketReturnError getErr() {
		return err;
	}

	public void setErr(SocketReturnError err) {
		this.err = err;
	}

	/**
	 * Returns null when there is no body; otherwise converts it as a non-broadcast message, so the
	 * receiver id is kept.
	 */
	public ChatMessage getChatMessage() {
		return body == null ? null : body.getChatMessage(false);
	}

}
