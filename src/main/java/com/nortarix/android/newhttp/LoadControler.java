/*
 * Lets callers cancel a request after starting it.
 */
package com.nortarix.android.newhttp;

/**
 * 控制请求的接口
 */
public interface LoadControler {
	void cancel();
}
