// Stand-in for the WeChat open SDK: an emoji (animated sticker) file to share.
package com.tencent.mm.sdk.modelmsg;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {

    public String emojiPath;

    public WXEmojiObject() {
    }

    public WXEmojiObject(String emojiPath) {
        this.emojiPath = emojiPath;
    }
}
