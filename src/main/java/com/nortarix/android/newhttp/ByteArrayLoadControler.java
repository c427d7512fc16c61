/*
 * Lets callers use an int action with the string-based controller. The action is passed down as
 * its decimal text and parsed back to an int in every result callback.
 */
package com.nortarix.android.newhttp;

/**
 * 用 int 动作号的 ByteArrayLoadControlerNew：动作号以字符串传下去，回调 LoadListener 时再换回 int。
 */
class ByteArrayLoadControler extends ByteArrayLoadControlerNew {

    public ByteArrayLoadControler(final LoadListener requestListener, int action) {
        super(new LoadListenerNew() {
            @Override
            public void onStart() {
                requestListener.onStart();
            }

            @Override
            public void onSuccess(byte[] response, String cacheKey, String action) {
                // parseInt reverses String.valueOf, so 7 becomes "7" and then 7 again. A
                // non-numeric action string here would throw NumberFormatException.
                requestListener.onSuccess(response, cacheKey, Integer.parseInt(action));
            }

            @Override
            public void onError(String errMsg, int errCode, String cacheKey, String action) {
                requestListener.onError(errMsg, errCode, cacheKey, Integer.parseInt(action));
            }
        }, String.valueOf(action));
    }
}
