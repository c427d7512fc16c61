/*
 * Punch-in share image that reuses the parent layout unchanged, with the card screenshot as the
 * photo and the channel description as the text.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 打卡分享长图：频道头（图标、频道名、记录数），下面是打卡卡片的截图和频道简介。
 */
public class DrawSharePunchLongPicBitmap extends DrawShareLongPicBitmap {

    public DrawSharePunchLongPicBitmap(Context context, Bitmap iconBitmap, Bitmap cardBitmap, String channelName,
                                       String recordTxt, String channelDesc, int width, CallbackListener listener) {
        super(context, iconBitmap, cardBitmap, channelName, recordTxt, channelDesc, width, listener);
    }
}
