package com.nortarix.android.newhttp;

public interface LoadListener {
	void onStart();

	/**
	 * @param cacheKey url
	 */
	void onSuccess(byte[] response, String cacheKey, int action);

	/**
	 * @param cacheKey url
	 */

	void onError(String errMsg, int errCode, String cacheKey, int action);
}
