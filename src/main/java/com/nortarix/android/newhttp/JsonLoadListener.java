package com.nortarix.android.newhttp;

public interface JsonLoadListener {
    void onStart();

    /**
     * @param cacheKey url
     */
    void onSuccess(byte[] response, String cacheKey, String action);

    /**
     * @param cacheKey url
     */

    void onError(String errMsg, int errCode, String cacheKey, String action);
}
