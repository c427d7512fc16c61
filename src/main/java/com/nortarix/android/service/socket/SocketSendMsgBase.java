/*
 * Base for outgoing socket commands holding cmd, body and op; each subclass must implement
 * toString, which for SocketLoginMsg builds the login JSON.
 */
package com.nortarix.android.service.socket;

public abstract class SocketSendMsgBase {

	protected String cmd;
	protected SocketBody body;
	protected int op;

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

	public int getOp() {
		return op;
	}

	public void setOp(int op) {
		this.op = op;
	}

	@Override
	public abstract String toString();
}
