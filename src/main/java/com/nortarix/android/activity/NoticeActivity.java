/*
 * Shows the notice screen by placing a NoticeFragment, marked as user-visible, into the
 * notice_fragment_content container on each create. ChatServiceController.markNoticeRead is called
 * on every resume and again on every pause, so notices are marked read both on entering and on
 * leaving.
 */
package com.nortarix.android.activity;

import android.os.Bundle;

import com.nortarix.android.R;
import com.nortarix.android.service.socket.ChatServiceController;

/**
 * 通知页面
 */
public class NoticeActivity extends BaseActivity {

    private NoticeFragment mNoticeFt;

    @Override
    protected String getBaseTitle() {
        return getString(R.string.notice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initFragment();
    }

    private void initFragment() {
        mNoticeFt = new NoticeFragment();
        mNoticeFt.setUserVisibleHint(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.notice_fragment_content, mNoticeFt)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatServiceController.markNoticeRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatServiceController.markNoticeRead();
    }
}
