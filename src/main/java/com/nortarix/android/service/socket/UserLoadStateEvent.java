/*
 * Event carrying one load state: start, full success, partial success or failure.
 */
package com.nortarix.android.service.socket;

/**
 * 批量加载联系人用户信息的进度
 */
public class UserLoadStateEvent {

    public enum LoadState {
        START, SUCCESED, SUCCESED_PARTIALLY, FAILED
    }

    public LoadState mState;

    public UserLoadStateEvent(LoadState state) {
        mState = state;
    }
}
