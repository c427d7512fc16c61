/*
 * Operation codes for a message's op field: add, update and recall.
 */
package com.nortarix.android.service.socket;

public interface SocketOp {
	int OP_ADD = 1;
	int OP_UPDATE = 2;
	/**
	 * 消息撤回
	 */
	int OP_RECALL = 3;
}
