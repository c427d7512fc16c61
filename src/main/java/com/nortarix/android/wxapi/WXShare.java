/*
 * Static helpers that wrap one media object in a WXMediaMessage, attach a thumbnail shrunk by
 * setThumb, and pass it to send, which builds the request and returns the result of
 * IWXAPI.sendReq.
 */
package com.nortarix.android.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 组装微信分享消息并发给微信：timeline 为 true 发朋友圈，否则发给好友。返回微信是否接受了请求。
 */
public class WXShare {

    /**
     * 微信要求缩略图很小，统一缩到这个边长以内
     */
    private static final int THUMB_SIZE = 150;

    public static boolean sendImageToWX(IWXAPI api, Bitmap bmp, boolean timeline) {
        // A null image returns false without contacting WeChat.
        if (bmp == null) {
            return false;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bmp));
        // The shared image also serves as its own thumbnail.
        setThumb(msg, bmp);
        return send(api, "img", msg, timeline);
    }

    public static boolean sendLinkToWX(IWXAPI api, String url, String title, String description, Bitmap thumb, boolean timeline) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = description;
        // A null thumb is allowed; the message is then sent without one.
        setThumb(msg, thumb);
        return send(api, "webpage", msg, timeline);
    }

    public static boolean sendVideoToWX(IWXAPI api, String videoUrl, String title, String description, Bitmap thumb, boolean timeline) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = description;
        setThumb(msg, thumb);
        return send(api, "video", msg, timeline);
    }

    /**
     * webUrl 是点开后的网页，musicUrl 是播放的音频地址
     */
    public static boolean sendMusicToWX(IWXAPI api, String webUrl, String musicUrl, String title, String description, Bitmap thumb, boolean timeline) {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = webUrl;
        music.musicDataUrl = musicUrl;
        WXMediaMessage msg = new WXMediaMessage(music);
        msg.title = title;
        msg.description = description;
        setThumb(msg, thumb);
        return send(api, "music", msg, timeline);
    }

    /**
     * 本地的表情文件（gif 等），缩略图取自同一个文件
     */
    public static boolean sendEmojiToWX(IWXAPI api, String path, boolean timeline) {
        WXMediaMessage msg = new WXMediaMessage(new WXEmojiObject(path));
        // decodeFile returns null for a file it cannot read or decode, and the emoji is then sent
        // without a thumbnail.
        setThumb(msg, BitmapFactory.decodeFile(path));
        return send(api, "emoji", msg, timeline);
    }

    private static void setThumb(WXMediaMessage msg, Bitmap bmp) {
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return;
        }
        // The longer side is scaled to 150 px while smaller images keep their size; for example
        // 600x300 gives scale 0.25 and a 150x75 thumbnail.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
        // Very thin images could round to 0, for example 1000x2 gives 0.3 for the height; the
        // minimum of 1 keeps the bitmap size valid.
        int w = Math.max(1, Math.round(bmp.getWidth() * scale));
        int h = Math.max(1, Math.round(bmp.getHeight() * scale));
        msg.setThumbImage(Bitmap.createScaledBitmap(bmp, w, h, true));
    }

    private static boolean send(IWXAPI api, String type, WXMediaMessage msg, boolean timeline) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // 每次请求一个不同的 transaction，微信回调时原样带回
        req.transaction = type + System.currentTimeMillis();
        // The type only prefixes the transaction string, for example "img" followed by the current
        // milliseconds.
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
