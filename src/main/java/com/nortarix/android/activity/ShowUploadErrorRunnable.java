/*
 * Shows a short toast with the picture-upload error text, using the activity held by the
 * SendChatPictureRunnable that created it.
 */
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
        Toast.makeText(parent.activity, parent.activity.getResources().getString(R.string.upload_pic_error), Toast.LENGTH_SHORT).show();
    }
}
