/*
 * Runs off the UI thread to store a picked bitmap with its path on a chat message, then switches
 * back to the activity's UI thread either to send that message or to show the upload error,
 * depending on whether setLocalBitmap reported success.
 */
package com.nortarix.android.activity;

import android.graphics.Bitmap;

import com.nortarix.android.db.ChatMessage;

/**
 * 聊天页发图片的上传准备：在后台线程把选好的图片存进本地图片缓存，再交给 ChatService 上传并发送；
 * 存不下就提示图片上传失败（ShowUploadErrorRunnable 用它的字段 activity）。
 */
class SendChatPictureRunnable implements Runnable {

    final ChatMsgActivity activity;
    private final ChatMessage mMessage;
    private final String mPath;
    private final Bitmap mBitmap;

    SendChatPictureRunnable(ChatMsgActivity activity, ChatMessage message, String path, Bitmap bitmap) {
        this.activity = activity;
        mMessage = message;
        mPath = path;
        mBitmap = bitmap;
    }

    @Override
    public void run() {
        if (mMessage.setLocalBitmap(mPath, mBitmap)) {
            // Both outcomes go through runOnUiThread because this run method executes off the main
            // thread, and the activity's views may only be touched on the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.sendChatMessage(mMessage);
                }
            });
        } else {
            activity.runOnUiThread(new ShowUploadErrorRunnable(this));
        }
    }
}
