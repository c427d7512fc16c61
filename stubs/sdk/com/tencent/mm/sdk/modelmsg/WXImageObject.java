// Stand-in for the WeChat open SDK: a picture to share.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;
    public String imagePath;

    public WXImageObject() {
    }

    public WXImageObject(Bitmap bitmap) {
        imageData = WXMediaMessage.toJpeg(bitmap);
    }
}
