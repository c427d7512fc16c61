/*
 * Builds and sends shares of a sense, and of chatrooms, to the WeChat session and timeline, Weibo,
 * QQ and Qzone, or to an in-app contact picker. The entry points shareLink and shareSenseWithData
 * first call convertShareLink to get a link for the chosen target, falling back to the sense's own
 * link. A per-target method then picks a picture by the sense's getCate value: a long picture, a
 * sticker picture, a downloaded cover, the channel icon or the bundled logo. The callback records
 * the target and ids in the static ShareData fields, then hands off to WeixinShareUtil,
 * QQShareUtil or EditWeiboShareTxtActivity. The QQ, Weibo and catalog paths cast the Context to
 * Activity, so callers must pass one there.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nortarix.android.R;
import com.nortarix.android.activity.Abstract;
import com.nortarix.android.activity.ContactActivity;
import com.nortarix.android.activity.EditWeiboShareTxtActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.bean.ChoicesItemDto;
import com.nortarix.android.bean.ShareDto;
import com.nortarix.android.bean.VoteInfoDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.constants.Constants;
import com.nortarix.android.http.HttpAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareApi {

    private static final String TAG = ShareApi.class.getSimpleName();

    /**
     * Style codes stored with ShareDto.setStyle; the QQ paths in this class choose DEFAULT, IMG or
     * AUDIO.
     */
    public static final int SHARE_STYLE_DEFAULT = 1;
    public static final int SHARE_STYLE_IMG = 2;
    public static final int SHARE_STYLE_AUDIO = 3;
    public static final int SHARE_STYLE_APP = 4;
    public static final int SHARE_STYLE_VEDIO = 5;

    /**
     * Each template has a single %s placeholder that String.format fills.
     */
    public static String SHARE_SENSE_LINK = "http://share.sharehost.example/app/sense/%s";
    public static final String SHARE_SENSE_SONG = "https://sharehost.example/share/punch/%s/song";

    /**
     * Pixel size used for both width and height when a channel icon URL is resized through
     * ImageUtils.formateImageUrl.
     */
    public static final int CHANNEL_ICON_SHARE_WIDTH = 100;
    /**
     * Given in dp and passed through DisplayUtils.dip2px before use; every cover download in this
     * class uses it, not only songs.
     */
    public static final int SONG_COVER_WIDTH = 150;

    // 1244040 的演唱会分享 特殊处理
    public static final long CHANNEL_ID_TA_COME_TO_MY_CONCERT = 1244040;
    /**
     * On the Weibo path for cate 11, this fixed picture replaces the poster's avatar when the
     * sense belongs to CHANNEL_ID_TA_COME_TO_MY_CONCERT.
     */
    public static final String CHANNEL_TA_COME_TO_MY_CONCERT_SHARE_WEIBO_PICTURE_LINK = "http://static.sharehost.example/X__concert_sense_share.png";


    /**
     * Asks the server for a target-specific form of link and passes the result to cb. The type
     * goes into the query string, and the link is sent both in the query and as a form value.
     * Callers put their whole share flow inside cb, so nothing is shared until gotLink runs.
     */
    public static void convertShareLink(String type, final String link, final ShareLinkCallback cb) {
        // With a null or empty link no request is made, and cb gets the same value straight away
        // on the calling thread.
        if (TextUtils.isEmpty(link)) {
            cb.gotLink(link);
            return;
        }
        // The |TIMEOUT| entry of 1500 travels in the same map as the link value.
        SameApplication.sameApp.mHttp.postDTOTransparent(String.format("/activity/share-link?type=%s&link=%s", type, link),
                HttpAPI.map(
                        "|TIMEOUT|", "1500",
                        "link", link
                ),
                ConvertShareLinkDTO.class, new HttpAPI.Listener<ConvertShareLinkDTO>() {
                    @Override
                    public void onSuccess(ConvertShareLinkDTO result, String message) {
                        super.onSuccess(result, message);
                        // On success the converted link from the response replaces the original.
                        cb.gotLink(result.link);
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        // On failure cb still gets the original link, so the share goes on
                        // unconverted instead of stopping.
                        cb.gotLink(link);
                    }
                });

    }

    /**
     * Response body of the share-link call; its link field is the only value read.
     */
    static class ConvertShareLinkDTO {
        public String link;
    }

    /**
     * Receives the link that convertShareLink settles on, whether converted or original.
     */
    public interface ShareLinkCallback {
        public void gotLink(final String convertedShareLink);
    }

    /**
     * Shares a sense to the wxtimeline, wxsession or weibo targets after converting its link. Any
     * other shareTo value still triggers the conversion request, but gotLink then does nothing.
     */
    public static void shareLink(final Context context, final ChannelSenseDto senseData, final String shareTo) {
        convertShareLink(shareTo, senseData.getShareLink(), new ShareLinkCallback() {
            @Override
            public void gotLink(final String convertedShareLink) {
                switch (shareTo) {
                    case SHARE_TYPE_WXTIMELINE:
                    case SHARE_TYPE_WXSESSION:
                        // The timeline and session paths run the same code and differ only in this
                        // flag and in the ShareData target recorded.
                        boolean isTimeline = SHARE_TYPE_WXTIMELINE.equals(shareTo) ? true : false;
                        final String title = senseData.getWXShareTitle();
                        final String description = senseData.getWXShareDescription();
                        String photoUrl = senseData.getSharePhoto();
                        boolean isUseChannelIcon = false;
                        // With no share photo, the channel icon is used instead, and
                        // isUseChannelIcon marks that it should get a white background later.
                        if (TextUtils.isEmpty(photoUrl) && senseData.channel != null) {
                            photoUrl = senseData.channel.getIcon();
                            isUseChannelIcon = true;
                        }
                        // Copied into a final local so the anonymous callback below can read it.
                        final boolean isIcon = isUseChannelIcon;
                        // 图文
                        if (!TextUtils.isEmpty(photoUrl)) {
                            // On a screen where 150 dp is 300 px, the photo URL is requested at
                            // 300 by 300.
                            int coverWidth = DisplayUtils.dip2px(context, SONG_COVER_WIDTH);
                            photoUrl = ImageUtils.formateImageUrl(photoUrl, coverWidth, coverWidth);
                            // Downloads the resized photo and calls returnResultBitmap with it;
                            // the share is sent from that callback.
                            new DownloadSharePhotoTask(context, photoUrl, new DrawShareLongPicBitmap.CallbackListener() {

                                @Override
                                public void returnResultBitmap(Bitmap result, String savePath) {

                                    if (shareTo.equals(SHARE_TYPE_WXTIMELINE)) {

                                    }
                                    // ShareData is filled before the WeixinShareUtil call, so it
                                    // already holds this share's target and sense id when the
                                    // hand-off happens.
                                    ShareData.shareTo = isTimeline ? ShareData.WEIXIN_QUAN : ShareData.WEIXIN_FRIEND;
                                    ShareData.contentType = 1;
                                    ShareData.senseId = senseData.id + "";
                                    // ShareData.url is set only on this photo path; the logo path
                                    // below leaves it as it was.
                                    ShareData.url = convertedShareLink;
                                    // drawWhiteBg throws NullPointerException on a null bitmap, so
                                    // this call needs the download to have produced one.
                                    if (isIcon) {
                                        result = drawWhiteBg(result);
                                    }
                                    // Cates 3 and 11 share as music with an audio source taken
                                    // from different media fields, cate 13 as video, and every
                                    // other cate as a plain link card.
                                    if (3 == senseData.getCate()) {
                                        WeixinShareUtil.shareToWeixinMusic(context, convertedShareLink,
                                                senseData.media.getMusic().getSrc(), title, description, result, isTimeline);
                                    } else if (11 == senseData.getCate()) {
                                        WeixinShareUtil.shareToWeixinMusic(context, convertedShareLink, senseData.media.sound.src, title, description, result, isTimeline);
                                    } else if (13 == senseData.getCate()) {
                                        WeixinShareUtil.shareToWeixinVideo(context, convertedShareLink, title, description, result, isTimeline);
                                    }else {
                                        WeixinShareUtil.shareToWeixinLink(context, convertedShareLink, title, description, result, isTimeline);
                                    }
                                }
                            }).sharePic();
                        } else {
                            // With no photo and no channel icon, the app's logo resource is the
                            // thumbnail; the cast requires that drawable to be a BitmapDrawable.
                            Bitmap bmp = ((BitmapDrawable) context.getResources().getDrawable(
                                    R.drawable.logo)).getBitmap();
                            ShareData.shareTo = isTimeline ? ShareData.WEIXIN_QUAN : ShareData.WEIXIN_FRIEND;
                            ShareData.contentType = 1;
                            ShareData.senseId = senseData.id + "";
                            WeixinShareUtil.shareToWeixinLink(context, convertedShareLink, title, description,
                                    bmp, isTimeline);
                        }
                        break;

                    // Weibo gets a text-only share: a formatted sentence with the user name and
                    // channel name, plus the converted link.
                    case SHARE_TYPE_WEIBO: {
                        String userName;
                        // When the local user posted the sense, the R.string.mine text takes the
                        // place of the poster's name in the share sentence.
                        if (LocalUserInfoUtils.getSharedInstance().getUserId() == senseData.user.getUserId()) {
                            userName = context.getResources().getString(R.string.mine);
                        } else {
                            userName = senseData.user.getUsername();
                        }
                        String shareTxt = context.getResources().getString(
                                R.string.share_weibo_card_txt, userName, senseData.channel.getName());
                        ShareData.shareTo = ShareData.WEIBO;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        // Opens the Weibo text editor screen, so the Context must be an Activity.
                        EditWeiboShareTxtActivity.startShareWeiboWithTxt((Activity) context, shareTxt, convertedShareLink);
                    }
                    break;
                }

            }
        });
    }


    public static final String SHARE_TYPE_WXSESSION = "wxsession";
    public static final String SHARE_TYPE_WXTIMELINE = "wxtimeline";
    public static final String SHARE_TYPE_WEIBO = "weibo";
    public static final String SHARE_TYPE_QQ = "qq";
    public static final String SHARE_TYPE_QZONE = "qzone";
    public static final String SHARE_TYPE_CATALOG = "catalog";

    public static final String SHARE_TYPE_UNKNOW = "unknow";
    public static final String SHARE_TYPE_ALBUM = "album";
    public static final String SHARE_TYPE_CHATROOM = "chatroom";


    /**
     * Returns a new bitmap of the same size and config with the input drawn over solid white, so
     * any transparent pixels come out white. The input bitmap is left unchanged.
     */
    private static Bitmap drawWhiteBg(Bitmap result) {

        if (result == null) {
            // Thrown on purpose so a null input fails here, with a clear message, instead of
            // inside getWidth.
            throw new NullPointerException("bitmap is null");
        }

        Bitmap newbmp = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
        Canvas canvas = new Canvas(newbmp);

        // White is painted first and the source is drawn on top at the origin; reversing the order
        // would hide the source.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(result, 0, 0, null);

        return newbmp;
    }

    /**
     * Main entry for sharing a sense with a bitmap already rendered by the caller. Catalog shares
     * open the contact picker at once, and every other target waits for convertShareLink before
     * dispatching.
     */
    public static void shareSenseWithData(final Context context, final ChannelSenseDto senseData, final Bitmap senseBm, final String shareTo) {

        switch (shareTo) {
            case SHARE_TYPE_CATALOG:
                // Catalog sharing needs no link, so it skips convertShareLink; the cast means
                // context must be an Activity here.
                shareSenseToCatalog((Activity) context, senseData);
                break;
            default:
                convertShareLink(shareTo, senseData.getShareLink(), new ShareLinkCallback() {
                    @Override
                    public void gotLink(final String convertedShareLink) {
                        // shareTo values with no case here, such as album, chatroom or unknow,
                        // still convert the link but share nothing.
                        switch (shareTo) {
                            case SHARE_TYPE_WEIBO: {
                                shareSenseToWeibo(context, senseData, senseBm, convertedShareLink);
                            }
                            break;
                            case SHARE_TYPE_WXSESSION: {
                                shareSenseToWxsession(context, senseData, senseBm, convertedShareLink);
                            }
                            break;
                            case SHARE_TYPE_WXTIMELINE: {
                                shareSenseToWxtimeline(context, senseData, senseBm, convertedShareLink);
                            }
                            break;
                            case SHARE_TYPE_QQ: {
                                // QQ and Qzone share one method, and the final flag picks between
                                // them.
                                shareSenseToQQ(context, senseData, senseBm, convertedShareLink, false);
                            }
                            break;

                            case SHARE_TYPE_QZONE: {
                                shareSenseToQQ(context, senseData, senseBm, convertedShareLink, true);
                            }
                            break;

                        }
                    }
                });
                break;
        }
    }

    /**
     * Session share. Cate 7 sends a long picture built from the channel icon and senseBm, cate 8
     * sends a sticker picture, and all other cates send a link, music or video card with a
     * thumbnail.
     */
    public static void shareSenseToWxsession(Context context, final ChannelSenseDto senseData, final Bitmap senseBm, final String convertedShareLink) {
        // Cate 7 reads channel.getIcon() with no null check, so this path needs the sense to have
        // a channel with an icon URL.
        if (7 == senseData.getCate()) {
            String iconUrl = senseData.channel.getIcon();
            // Icon URLs that already contain imageView are used as they stand; all others are
            // resized to CHANNEL_ICON_SHARE_WIDTH square.
            if (!(iconUrl.contains("imageView"))) {
                iconUrl = ImageUtils.formateImageUrl(senseData.channel.getIcon(), CHANNEL_ICON_SHARE_WIDTH, CHANNEL_ICON_SHARE_WIDTH);
            }
            // The long picture is 640 wide on this path; the QQ and Weibo cate 7 paths use 960.
            final SharePunchLongPic sharePicPunch = new SharePunchLongPic(context, iconUrl,
                    senseBm, senseData.channel.getName(), senseData.channel.getId()+"",
                    640, SameApplication.sameApp.mHttp,
                    new DrawSharePunchLongPicBitmap.CallbackListener() {

                        @Override
                        public void returnResultBitmap(Bitmap result, String savePath) {
                            // A null result sends nothing, and ShareData is left untouched.
                            if (result != null) {
                                ShareData.shareTo = ShareData.WEIXIN_FRIEND;
                                ShareData.contentType = 1;
                                ShareData.senseId = senseData.id + "";
                                // Sends the picture as an image share rather than a link card;
                                // false selects the session target.
                                WeixinShareUtil.shareToWeixin(context, result, false);
                            }
                        }
                    });
            // Nothing is drawn or shared until share() is called; the listener fires later with
            // the result.
            sharePicPunch.share();

        } else if (8 == senseData.getCate()) {
            // Draws the sticker text over senseBm at width 400; the null argument fills the fourth
            // slot of the constructor.
            DrawStickerShareBitmap stickerTask = new DrawStickerShareBitmap(context, senseBm,
                    senseData.media.getSticker().getText(), 400, null, new DrawStickerShareBitmap.CallbackListener() {

                @Override
                public void returnResultBitmap(Bitmap result, String savePath) {
                    if (result != null) {
                        ShareData.shareTo = ShareData.WEIXIN_FRIEND;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        WeixinShareUtil.shareToWeixin(context, result, false);
                    }
                }
            });
            // As with SharePunchLongPic, the listener runs only after execute() starts the task.
            stickerTask.execute();
        } else {
            // Title and description come from the sense's WX share getters; the timeline variant
            // uses a friends-circle title and an empty description instead.
            final String title = senseData.getWXShareTitle();
            final String description = senseData.getWXShareDescription();
            String photoUrl = senseData.getSharePhoto();
            boolean isUseChannelIcon = false;
            if (TextUtils.isEmpty(photoUrl) && senseData.channel != null) {
                photoUrl = senseData.channel.getIcon();
                isUseChannelIcon = true;
            }
            final boolean isIcon = isUseChannelIcon;
            // 图文
            if (!TextUtils.isEmpty(photoUrl)) {
                // Same cover sizing as in shareLink: SONG_COVER_WIDTH dp converted to px and used
                // for both sides.
                int coverWidth = DisplayUtils.dip2px(context, SONG_COVER_WIDTH);
                photoUrl = ImageUtils.formateImageUrl(photoUrl, coverWidth, coverWidth);

                new DownloadSharePhotoTask(context, photoUrl, new DrawShareLongPicBitmap.CallbackListener() {

                    @Override
                    public void returnResultBitmap(Bitmap result, String savePath) {

                        ShareData.shareTo = ShareData.WEIXIN_FRIEND;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        // Only the channel-icon fallback gets the white background; a real share
                        // photo is sent as downloaded.
                        if (isIcon) {
                            result = drawWhiteBg(result);
                        }
                        // Same cate split as in shareLink, with false passed for the session
                        // target each time.
                        if (3 == senseData.getCate()) {
                            WeixinShareUtil.shareToWeixinMusic(context, convertedShareLink,
                                    senseData.media.getMusic().getSrc(), title, description, result, false);

                        } else if (11 == senseData.getCate()) {
                            WeixinShareUtil.shareToWeixinMusic(context, convertedShareLink, senseData.media.sound.src, title, description, result, false);
                        } else if (13 == senseData.getCate()) {
                            WeixinShareUtil.shareToWeixinVideo(context, convertedShareLink, title, description, result, false);

                        }else {
                            WeixinShareUtil.shareToWeixinLink(context, convertedShareLink, title, description, result, false);
                        }
                    }
                }).sharePic();
            } else {
                // Logo fallback when neither a share photo nor a channel icon exists; the card is
                // always a link card here, whatever the cate.
                Bitmap bmp = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.logo)).getBitmap();
                ShareData.shareTo = ShareData.WEIXIN_FRIEND;
                ShareData.contentType = 1;
                ShareData.senseId = senseData.id + "";
                WeixinShareUtil.shareToWeixinLink(context, convertedShareLink, title, description,
                        bmp, false);
            }
        }
    }

    /**
     * Same flow as the session share, with these differences. shareTo is recorded as WEIXIN_QUAN
     * and the timeline flag is true. The card path uses getWXShareFriendsTitle and an empty
     * description.
     */
    public static void shareSenseToWxtimeline(final Context mContext, final ChannelSenseDto senseData, final Bitmap senseBm, final String convertedShareLink) {
        // The cate 7 and cate 8 branches match the session share except for the ShareData target
        // and the true flag passed to shareToWeixin.
        if (7 == senseData.getCate()) {
            String iconUrl = senseData.channel.getIcon();
            if (!(iconUrl.contains("imageView"))) {
                iconUrl = ImageUtils.formateImageUrl(senseData.channel.getIcon(), CHANNEL_ICON_SHARE_WIDTH, CHANNEL_ICON_SHARE_WIDTH);
            }
            // Long picture width stays 640, as on the session path.
            final SharePunchLongPic sharePicPunch = new SharePunchLongPic(mContext, iconUrl,
                    senseBm, senseData.channel.getName(), senseData.channel.getId() + "", 640,
                    SameApplication.sameApp.mHttp,
                    new DrawSharePunchLongPicBitmap.CallbackListener() {

                        @Override
                        public void returnResultBitmap(Bitmap result, String savePath) {
                            if (result != null) {
                                ShareData.shareTo = ShareData.WEIXIN_QUAN;
                                ShareData.contentType = 1;
                                ShareData.senseId = senseData.id + "";
                                WeixinShareUtil.shareToWeixin(mContext, result, true);
                            }
                        }
                    });
            sharePicPunch.share();

        } else if (8 == senseData.getCate()) {
            DrawStickerShareBitmap stickerTask = new DrawStickerShareBitmap(mContext, senseBm,
                    senseData.media.getSticker().getText(), 400, null, new DrawStickerShareBitmap.CallbackListener() {

                @Override
                public void returnResultBitmap(Bitmap result, String savePath) {
                    if (result != null) {
                        ShareData.shareTo = ShareData.WEIXIN_QUAN;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        WeixinShareUtil.shareToWeixin(mContext, result, true);
                    }
                }
            });
            stickerTask.execute();
        } else {
            // No description variable is read; each timeline call below passes an empty string in
            // its place.
            final String title = senseData.getWXShareFriendsTitle();

            String photoUrl = senseData.getSharePhoto();
            boolean isUseChannelIcon = false;
            if (TextUtils.isEmpty(photoUrl) && senseData.channel != null) {
                photoUrl = senseData.channel.getIcon();
                isUseChannelIcon = true;
            }
            final boolean isIcon = isUseChannelIcon;
            // 图文
            if (!TextUtils.isEmpty(photoUrl)) {
                int coverWidth = DisplayUtils.dip2px(mContext, SONG_COVER_WIDTH);
                photoUrl = ImageUtils.formateImageUrl(photoUrl, coverWidth, coverWidth);

                new DownloadSharePhotoTask(mContext, photoUrl, new DrawShareLongPicBitmap.CallbackListener() {

                    @Override
                    public void returnResultBitmap(Bitmap result, String savePath) {

                        ShareData.shareTo = ShareData.WEIXIN_QUAN;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        // The icon fallback gets the same white background as on the session path.
                        if (isIcon) {
                            result = drawWhiteBg(result);
                        }
                        if (3 == senseData.getCate()) {
                            WeixinShareUtil.shareToWeixinMusic(mContext, convertedShareLink,
                                    senseData.media.getMusic().getSrc(), title, "", result, true);
                        } else if (11 == senseData.getCate()) {
                            WeixinShareUtil.shareToWeixinMusic(mContext, convertedShareLink, senseData.media.sound.src, title, "", result, true);
                        } else if (13 == senseData.getCate()) {
                            WeixinShareUtil.shareToWeixinVideo(mContext, convertedShareLink, title, "", result, true);
                        }else {
                            WeixinShareUtil.shareToWeixinLink(mContext, convertedShareLink, title, "", result, true);
                        }
                    }
                }).sharePic();
            } else {
                // With no photo or icon, the bundled logo is the thumbnail, and the card is sent
                // as a timeline link.
                Bitmap bmp = ((BitmapDrawable) mContext.getResources().getDrawable(
                        R.drawable.logo)).getBitmap();
                ShareData.shareTo = ShareData.WEIXIN_QUAN;
                ShareData.contentType = 1;
                ShareData.senseId = senseData.id + "";
                WeixinShareUtil.shareToWeixinLink(mContext, convertedShareLink, title, "", bmp, true);
            }
        }
    }

    /**
     * QQ share, where isQzone selects Qzone. ShareData.shareTo is recorded as QZONE for Qzone and
     * QQ for QQ. Long pictures here are 960 wide, against 640 on the WeChat paths.
     */
    public static void shareSenseToQQ(final Context context, final ChannelSenseDto senseData, final Bitmap senseBm, final String convertedShareLink, final boolean isQzone) {
        // Cate 7 has two forms: a downloaded photo when the card channel mode is 2 and the sense
        // has a photo, otherwise a 960-wide long picture.
        if (7 == senseData.getCate()) {
            String iconUrl = senseData.channel.getIcon();
            if (!(iconUrl.contains("imageView"))) {
                iconUrl = ImageUtils.formateImageUrl(senseData.channel.getIcon(), CHANNEL_ICON_SHARE_WIDTH, CHANNEL_ICON_SHARE_WIDTH);
            }
            // When this holds, the iconUrl computed above is overwritten by the sense photo
            // resized to 100 by 100, and the long picture is not built.
            if (2 == senseData.getCardChannelMod() && !TextUtils.isEmpty(senseData.photo)) {
                iconUrl = ImageUtils.formateImageUrl(senseData.photo, 100, 100);

                new DownloadSharePhotoTask(context, iconUrl, new DrawShareLongPicBitmap.CallbackListener() {

                    @Override
                    public void returnResultBitmap(Bitmap result, String savePath) {
                        // shareTo is set before the title is built because getCardShareTitle
                        // receives ShareData.shareTo as its argument; the Qzone or QQ title
                        // therefore depends on this order.
                        ShareData.shareTo = isQzone ? ShareData.QZONE : ShareData.QQ;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        ShareDto shareItem = new ShareDto();
                        shareItem.setTitle(senseData.getCardShareTitle(ShareData.shareTo));
                        shareItem.setLink(convertedShareLink);
                        shareItem.setIsQzone(isQzone);
                        shareItem.setStyle(SHARE_STYLE_DEFAULT);
                        // Both cate 7 forms send a SHARE_STYLE_DEFAULT item carrying the card
                        // title, the converted link and the bitmap.
                        QQShareUtil.shareWithBitmap((Activity) context, shareItem, result);
                    }
                }).sharePic();

            } else {
                // The long picture is 960 wide here, against 640 on the WeChat paths.
                final SharePunchLongPic sharePicPunch = new SharePunchLongPic(context, iconUrl,
                        senseBm, senseData.channel.getName(), senseData.channel.getId() + "",
                        960, SameApplication.sameApp.mHttp,
                        new DrawSharePunchLongPicBitmap.CallbackListener() {

                            @Override
                            public void returnResultBitmap(Bitmap result, String savePath) {
                                ShareData.shareTo = isQzone ? ShareData.QZONE : ShareData.QQ;
                                ShareData.contentType = 1;
                                ShareData.senseId = senseData.id + "";
                                ShareDto shareItem = new ShareDto();
                                shareItem.setTitle(senseData.getCardShareTitle(ShareData.shareTo));
                                shareItem.setLink(convertedShareLink);
                                shareItem.setIsQzone(isQzone);
                                shareItem.setStyle(SHARE_STYLE_DEFAULT);
                                QQShareUtil.shareWithBitmap((Activity) context, shareItem, result);
                            }
                        });
                sharePicPunch.share();
            }
        } else if (8 == senseData.getCate()) {
            // Stickers are drawn at 400 wide, as on every other target.
            DrawStickerShareBitmap stickerTask = new DrawStickerShareBitmap(context, senseBm,
                    senseData.media.getSticker().getText(), 400, null, new DrawStickerShareBitmap.CallbackListener() {

                @Override
                public void returnResultBitmap(Bitmap result, String savePath) {
                    // A null sticker picture sends nothing.
                    if (result != null) {
                        ShareData.shareTo = isQzone ? ShareData.QZONE : ShareData.QQ;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        ShareDto shareItem = new ShareDto();
                        // Stickers go out as SHARE_STYLE_IMG, the only image-style share in this
                        // class; the title comes from getStickerShareTitle, keyed by the target
                        // just recorded.
                        shareItem.setStyle(SHARE_STYLE_IMG);
                        shareItem.setIsQzone(isQzone);
                        shareItem.setLink(convertedShareLink);
                        shareItem.setTitle(senseData.getStickerShareTitle(ShareData.shareTo));
                        QQShareUtil.shareWithBitmap((Activity) context, shareItem, result);
                    }
                }
            });
            stickerTask.execute();
        } else {
            // Logs the channel's cate, or the text null when the sense has no channel.
            LogUtils.i(TAG, "分享 type = " + (senseData.channel != null ? senseData.channel.getCate() + "" : "null") + " 的帖子到 QQ/QQZone");
            String photoUrl = senseData.getSharePhoto();
            boolean isUseChannelIcon = false;
            if (TextUtils.isEmpty(photoUrl) && senseData.channel != null) {
                photoUrl = senseData.channel.getIcon();
                isUseChannelIcon = true;
            }
            final boolean isIcon = isUseChannelIcon;
            // From here the flow follows the WeChat card paths: prefer the share photo, fall back
            // to the channel icon, and resize to SONG_COVER_WIDTH dp.
            if (!TextUtils.isEmpty(photoUrl)) {
                int coverWidth = DisplayUtils.dip2px(context, SONG_COVER_WIDTH);
                photoUrl = ImageUtils.formateImageUrl(photoUrl, coverWidth, coverWidth);

                // Keeps the resized URL so the callback can list it in img_urls; it is the same
                // URL that gets downloaded.
                final String finalHtumbUrl = photoUrl;
                new DownloadSharePhotoTask(context, photoUrl, new DrawShareLongPicBitmap.CallbackListener() {

                    @Override
                    public void returnResultBitmap(Bitmap result, String savePath) {
                        ShareData.shareTo = isQzone ? ShareData.QZONE : ShareData.QQ;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        if (isIcon) {
                            result = drawWhiteBg(result);
                        }
                        ShareDto shareItem = new ShareDto();
                        // Qzone titles get a fixed prefix in front of the WX share title, and QQ
                        // titles use the WX share title alone.
                        shareItem.setTitle(isQzone ? "来自same " + senseData.getWXShareTitle() : senseData.getWXShareTitle());
                        shareItem.setIsQzone(isQzone);
                        shareItem.setLink(convertedShareLink);
                        // Cates 3 and 11 become SHARE_STYLE_AUDIO items carrying the audio source
                        // and the sense txt; the two cates read the source from different media
                        // fields.
                        if (3 == senseData.getCate()) {
                            shareItem.setAudio(senseData.media.getMusic().getSrc());
                            shareItem.setTxt(senseData.txt);
                            shareItem.setStyle(SHARE_STYLE_AUDIO);
                        } else if (11 == senseData.getCate()) {
                            shareItem.setAudio(senseData.media.sound.src);
                            shareItem.setTxt(senseData.txt);
                            shareItem.setStyle(SHARE_STYLE_AUDIO);
                        } else {
                            shareItem.setTxt(senseData.getQQShareDescription());
                            shareItem.setStyle(SHARE_STYLE_DEFAULT);
                            ArrayList<String> imgLists = new ArrayList<String>();
                            imgLists.add(finalHtumbUrl);
                            shareItem.setImg_urls(imgLists);
                        }
                        QQShareUtil.shareWithBitmap((Activity) context, shareItem, result);
                    }
                }).sharePic();
            } else {
                // Logo fallback: a default-style item with the plain sense txt as its text, rather
                // than the QQ share description used on the photo path.
                Bitmap bmp = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.logo)).getBitmap();
                ShareData.shareTo = isQzone ? ShareData.QZONE : ShareData.QQ;
                ShareData.contentType = 1;
                ShareData.senseId = senseData.id + "";
                ShareDto shareItem = new ShareDto();
                shareItem.setTitle(isQzone ? "来自same " + senseData.getWXShareTitle() : senseData.getWXShareTitle());
                shareItem.setIsQzone(isQzone);
                shareItem.setLink(convertedShareLink);
                shareItem.setStyle(SHARE_STYLE_DEFAULT);
                shareItem.setTxt(senseData.txt);
                QQShareUtil.shareWithBitmap((Activity) context, shareItem, bmp);
            }
        }
    }

    /**
     * Weibo share. Cate 7 uses a long picture, cate 8 a sticker picture, and the other cates
     * choose among a text share, a picture URL share or a drawn long picture, depending on content
     * length and media. Every hand-off opens EditWeiboShareTxtActivity, so the Context must be an
     * Activity.
     */
    public static void shareSenseToWeibo(final Context context, final ChannelSenseDto senseData, final Bitmap senseBm, final String convertedShareLink) {

        if (7 == senseData.getCate()) {
            String userName;
            // Same naming rule as in shareLink: the R.string.mine text when the local user is the
            // poster, otherwise the poster's user name.
            if (LocalUserInfoUtils.getSharedInstance().getUserId() == senseData.user.getUserId()) {
                userName = context.getResources().getString(R.string.mine);
            } else {
                userName = senseData.user.getUsername();
            }
            final String shareTxt = context.getResources().getString(
                    R.string.share_weibo_card_txt, userName, senseData.channel.getName());
            String iconUrl = senseData.channel.getIcon();
            if (!(iconUrl.contains("imageView"))) {
                iconUrl = ImageUtils.formateImageUrl(senseData.channel.getIcon(), CHANNEL_ICON_SHARE_WIDTH, CHANNEL_ICON_SHARE_WIDTH);
            }
            // The long picture is 960 wide here, matching the QQ cate 7 path.
            final SharePunchLongPic sharePicPunch = new SharePunchLongPic(context, iconUrl,
                    senseBm, senseData.channel.getName(), senseData.channel.getId() + "",
                    960, SameApplication.sameApp.mHttp,
                    new DrawSharePunchLongPicBitmap.CallbackListener() {

                        @Override
                        public void returnResultBitmap(Bitmap result, String savePath) {
                            // Unlike the WeChat paths, this callback has no null check, so a null
                            // result is still passed on to the editor.
                            ShareData.shareTo = ShareData.WEIBO;
                            ShareData.contentType = 1;
                            ShareData.senseId = senseData.id + "";
                            EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                    shareTxt, convertedShareLink, result);
                        }
                    });
            sharePicPunch.share();

        } else if (8 == senseData.getCate()) {
            // The share text is built from the sticker text, not from the user or channel.
            final String shareTxt = context.getResources().getString(R.string.sticker_share_txt,
                    senseData.media.getSticker().getText());
            DrawStickerShareBitmap stickerTask = new DrawStickerShareBitmap(context, senseBm,
                    senseData.media.getSticker().getText(), 400, null, new DrawStickerShareBitmap.CallbackListener() {

                @Override
                public void returnResultBitmap(Bitmap result, String savePath) {
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    // Sticker shares record the sticker id instead of the sense id, so
                    // ShareData.senseId keeps whatever an earlier share left in it.
                    ShareData.stickerId = senseData.media.getSticker().getId();
                    // No link is passed for stickers, so the share carries only the text and the
                    // picture.
                    EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context, shareTxt, null, result);
                }
            });
            stickerTask.execute();
        } else {
            // Messages longer than 90 characters are cut to their first 90 characters plus three
            // dots: a 120-character message becomes 93 characters.
            String shareMsg = WeiboShareUtil.getShareMsg(context, senseData);
            if (shareMsg.length() > 90) {
                shareMsg = shareMsg.substring(0, 90) + "...";
            }
            final String shareTxt = shareMsg;
            // The display text decides below whether a short text share is enough or a long
            // picture must be drawn.
            String shareContent = senseData.getDisplayText();

            // The icon URL is worked out for all remaining cates, even those that never use it;
            // this reads channel.getIcon() without a null check.
            String iconUrl = senseData.channel.getIcon();
            if (!(iconUrl.contains("imageView"))) {
                iconUrl = ImageUtils.formateImageUrl(senseData.channel.getIcon(), CHANNEL_ICON_SHARE_WIDTH, CHANNEL_ICON_SHARE_WIDTH);
            }

            // Cate 1: content under 200 characters goes as text plus link, and 200 or more is
            // drawn into a 640-wide long picture. A null display text matches neither test, and
            // nothing is shared.
            if (1 == senseData.getCate()) {
                if (shareContent != null && shareContent.length() < 200) {
                    // This text path opens the editor without updating ShareData.
                    EditWeiboShareTxtActivity.startShareWeiboWithTxt((Activity) context, shareTxt,
                            convertedShareLink);
                } else if (shareContent != null && shareContent.length() >= 200) {
                    // The null third argument is the photo slot; text-only long pictures pass
                    // none, unlike the cate 2 photo path below.
                    new DownloadSharePhotoTask(context, iconUrl, null, senseData.channel.getName(),
                            senseData.channel.getId() + "", shareContent, 640, new DrawShareLongPicBitmap.CallbackListener() {

                        @Override
                        public void returnResultBitmap(Bitmap result, String savePath) {
                            ShareData.shareTo = ShareData.WEIBO;
                            ShareData.contentType = 1;
                            ShareData.senseId = senseData.id + "";
                            EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                    shareTxt, convertedShareLink, result);
                        }
                    }).share();
                }

            } else if (2 == senseData.getCate()) {
                // Cate 2 without a photo follows the same 200-character split as cate 1.
                if (TextUtils.isEmpty(senseData.getPhoto())) {
                    if (shareContent != null && shareContent.length() < 200) {
                        EditWeiboShareTxtActivity.startShareWeiboWithTxt((Activity) context,
                                shareTxt, convertedShareLink);
                    } else if (shareContent != null && shareContent.length() >= 200) {
                        new DownloadSharePhotoTask(context, iconUrl, null,
                                senseData.channel.getName(), senseData.channel.getId() + "", shareContent, 640,
                                new DrawShareLongPicBitmap.CallbackListener() {

                                    @Override
                                    public void returnResultBitmap(Bitmap result, String savePath) {
                                        ShareData.shareTo = ShareData.WEIBO;
                                        ShareData.contentType = 1;
                                        ShareData.senseId = senseData.id + "";
                                        EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                                shareTxt, convertedShareLink, result);
                                    }
                                }).share();
                    }

                } else {
                    // The cached screen width sizes the photo; when it is 0 it is measured once
                    // from the Activity's display and stored back in the application.
                    int widthScreen = SameApplication.sameApp.getScreenWidth();
                    int spacepx = DisplayUtils.dip2px(context, 0);
                    // A failed measurement is only printed, and the width stays 0.
                    if (widthScreen == 0) {
                        try {
                            DisplayMetrics dm = new DisplayMetrics();
                            ((Activity) context).getWindowManager().getDefaultDisplay()
                                    .getMetrics(dm);
                            SameApplication.sameApp.setScreenWidth(dm.widthPixels);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String photoUrl = senseData.getPhoto();
                    // The width is read again because the block above may have just stored it.
                    widthScreen = SameApplication.sameApp.getScreenWidth();
                    // With a width of 0 the photo URL keeps its original size. With a width of
                    // 1080 and a spacepx of 0, it is requested at 1080 by 1080.
                    if (widthScreen != 0) {
                        widthScreen -= spacepx;
                        photoUrl = ImageUtils.formateImageUrl(senseData.getPhoto(), widthScreen, widthScreen);
                    }
                    // A photo with no text is shared by URL directly. Note that the unresized
                    // getPhoto() value is passed here, not the photoUrl computed above.
                    if (TextUtils.isEmpty(shareContent)) {
                        ShareData.shareTo = ShareData.WEIBO;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        EditWeiboShareTxtActivity.startShareWeiboWithUrl((Activity) context,
                                shareTxt, convertedShareLink, senseData.getPhoto());
                    } else {
                        // Photo plus text is drawn into a 640-wide long picture from the icon, the
                        // resized photo and the content.
                        new DownloadSharePhotoTask(context, iconUrl, photoUrl,
                                senseData.channel.getName(), senseData.channel.getId() + "", shareContent, 640,
                                new DrawShareLongPicBitmap.CallbackListener() {

                                    @Override
                                    public void returnResultBitmap(Bitmap result, String savePath) {
                                        ShareData.shareTo = ShareData.WEIBO;
                                        ShareData.contentType = 1;
                                        ShareData.senseId = senseData.id + "";
                                        EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                                shareTxt, convertedShareLink, result);
                                    }
                                }).share();
                    }
                }
            } else if (3 == senseData.getCate()) {
                // Cates 3, 4 and 13 share their media cover by URL, and only when that cover
                // exists; otherwise nothing happens and ShareData is left unchanged.
                if (senseData.media != null && senseData.media.getMusic() != null
                        && !TextUtils.isEmpty(senseData.media.getMusic().getCover())) {
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    ShareData.senseId = senseData.id + "";
                    EditWeiboShareTxtActivity.startShareWeiboWithUrl((Activity) context, shareTxt,
                            convertedShareLink, senseData.media.getMusic().getCover());
                }
            } else if (4 == senseData.getCate()) {
                if (senseData.media != null && senseData.media.getMovie() != null
                        && !TextUtils.isEmpty(senseData.media.getMovie().getCover())) {
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    ShareData.senseId = senseData.id + "";
                    EditWeiboShareTxtActivity.startShareWeiboWithUrl((Activity) context, shareTxt,
                            convertedShareLink, senseData.media.getMovie().getCover());
                }
            } else if (6 == senseData.getCate()) {
                // Cate 6 reads media.getVote() with no null check, so a cate 6 sense must carry
                // vote data.
                VoteInfoDto voteInfo = senseData.media.getVote();
                String voteTitle = voteInfo.getTitle();
                String votePhoto = voteInfo.getPhoto();
                List<ChoicesItemDto> choicesList = voteInfo.getChoices();
                int widthScreen = SameApplication.sameApp.getScreenWidth();
                int spacepx = DisplayUtils.dip2px(context, 0);

                // The vote photo is resized only when the screen width is already cached; unlike
                // cate 2, this path never measures the display.
                if (!TextUtils.isEmpty(votePhoto) && widthScreen != 0) {
                    widthScreen -= spacepx;
                    votePhoto = ImageUtils.formateImageUrl(votePhoto, widthScreen, widthScreen);
                }
                // The long picture lists the title, choices, the user's own choice and the total,
                // drawn at 640 wide.
                new ShareWeiboVoteLongPic(context, iconUrl, votePhoto, senseData.channel.getName(),
                        senseData.channel.getId() + "", voteTitle, choicesList, voteInfo.getMy_choice(),
                        voteInfo.getTotal(), 640, new DrawShareVoteLongPicBitmap.CallbackListener() {
                    @Override
                    public void returnResultBitmap(Bitmap result, String savePath) {
                        ShareData.shareTo = ShareData.WEIBO;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                shareTxt, convertedShareLink, result);
                    }
                }).share();
            } else if (5 == senseData.getCate()) {
                // Cate 5 is drawn as a text long picture with no photo and with no length check on
                // the content.
                new DownloadSharePhotoTask(context, iconUrl, null, senseData.channel.getName(),
                        senseData.channel.getId() + "", shareContent, 640, new DrawShareLongPicBitmap.CallbackListener() {

                    @Override
                    public void returnResultBitmap(Bitmap result, String savePath) {
                        ShareData.shareTo = ShareData.WEIBO;
                        ShareData.contentType = 1;
                        ShareData.senseId = senseData.id + "";
                        EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                shareTxt, convertedShareLink, result);
                    }
                }).share();
            } else if (10 == senseData.getCate()) {
                // Cate 10 passes the unresized sense photo straight into the long picture.
                new DownloadSharePhotoTask(context, iconUrl, senseData.getPhoto(),
                        senseData.channel.getName(), senseData.channel.getId() + "", shareContent, 640,
                        new DrawShareLongPicBitmap.CallbackListener() {

                            @Override
                            public void returnResultBitmap(Bitmap result, String savePath) {
                                ShareData.shareTo = ShareData.WEIBO;
                                ShareData.contentType = 1;
                                ShareData.senseId = senseData.id + "";
                                EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context,
                                        shareTxt, convertedShareLink, result);
                            }
                        }).share();
            } else if (11 == senseData.getCate()) {
                // Cate 11 shares only when a sound source exists. The picture URL is the poster's
                // avatar, or the fixed concert picture for that one channel.
                if (senseData!=null&&senseData.media != null && senseData.media.sound != null
                        && !TextUtils.isEmpty(senseData.media.sound.src)) {
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    ShareData.senseId = senseData.id + "";
                    String sharePicUrl = senseData.user.getAvatar();
                    if (senseData.channel.getId() == CHANNEL_ID_TA_COME_TO_MY_CONCERT) {
                        sharePicUrl = CHANNEL_TA_COME_TO_MY_CONCERT_SHARE_WEIBO_PICTURE_LINK;
                    }
                    EditWeiboShareTxtActivity.startShareWeiboWithUrl((Activity) context, shareTxt,
                            convertedShareLink, sharePicUrl);
                }
            } else if (13 == senseData.getCate()) {
                // Cates not listed in this chain share nothing on Weibo.
                if (senseData.media != null && senseData.media.getVideo() != null
                        && !TextUtils.isEmpty(senseData.media.getVideo().getCover())) {
                    ShareData.shareTo = ShareData.WEIBO;
                    ShareData.contentType = 1;
                    ShareData.senseId = senseData.id + "";
                    EditWeiboShareTxtActivity.startShareWeiboWithUrl((Activity) context, shareTxt,
                            convertedShareLink, senseData.media.getVideo().getCover());
                }

            }

        }

    }

    /**
     * Opens ContactActivity to pick a recipient for the sense, passing its photo, title and id.
     * The result comes back to the caller's onActivityResult with request code
     * REQUEST_CODE_SHARE_SENSE_CONTACT.
     */
    public static void shareSenseToCatalog(Activity context, final ChannelSenseDto senseData) {
        // The intent carries the sense's photo, title and id under sense_* keys, which
        // ContactActivity reads when a contact is chosen.
        Intent intent = ContactActivity.prepareIntent(context, ContactActivity.TYPE_CHOOSE, false);
        intent.putExtra("sense_photo", senseData.getPhoto());
        intent.putExtra("sense_title", senseData.getTitle());
        intent.putExtra("sense_id", senseData.id);
        context.startActivityForResult(intent, Abstract.REQUEST_CODE_SHARE_SENSE_CONTACT);
    }

    /**
     * Chatroom data reuses the sense_* extra keys, so ContactActivity reads it the same way.
     * REQUEST_CODE_SHARE_CHATROOM_LINK_CONTACT keeps this result apart from the sense result.
     */
    public static void shareChatroomToCatalog(Activity context, final ChatroomDtoCluster.Chatroom chatroomData) {
        Intent intent = ContactActivity.prepareIntent(context, ContactActivity.TYPE_CHOOSE, false);
        intent.putExtra("sense_photo", chatroomData.icon);
        intent.putExtra("sense_title", chatroomData.topic);
        intent.putExtra("sense_id", chatroomData.room_id);
        context.startActivityForResult(intent, Constants.REQUEST_CODE_SHARE_CHATROOM_LINK_CONTACT);
    }

    /**
     * Returns a new path under external storage NortaRix/temp, named by the current millisecond. The
     * directory is created if it is missing, but the file itself is not. Two calls within the same
     * millisecond return the same path. If the directory can't be created, the path is still
     * returned.
     */
    public static String getNewTempFilePath() {
        // For example, a call at millisecond 12345 returns the temp directory path followed by
        // /12345, with no file extension.
        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsoluteFile() + "/" + "NortaRix/temp/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // getAbsolutePath() drops the trailing separator, so add it back to stay inside the temp dir
        return dir.getAbsolutePath() + File.separator + System.currentTimeMillis();
    }
}
