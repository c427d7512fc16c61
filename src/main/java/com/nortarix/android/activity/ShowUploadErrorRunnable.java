package com.nortarix.android.activity;

import android.widget.Toast;

import com.nortarix.android.R;

class ShowUploadErrorRunnable implements Runnable {

    final SendChatPictureRunnable parent;

    ShowUploadErrorRunnable(SendChatPictureRunnable owner) {
        parent = owner;
    }

    @Override
    public void run() {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(parent.activity, parent.activity.getResources().getString(R.string.upload_pic_error), 0).show();
    }
}
