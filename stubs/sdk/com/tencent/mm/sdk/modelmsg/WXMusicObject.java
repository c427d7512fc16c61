// Stand-in for the WeChat open SDK: a song to share (its page and its stream).
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

    public String musicUrl;
    public String musicDataUrl;
}
