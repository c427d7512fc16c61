/*
 * Shares content to social targets chosen by a type string ("weibo", "wxsession", "wxtimeline",
 * "qq", "qzone", "catalog", "album"). Sense shares either fetch the sense by id or take a
 * ChannelSenseDto, optionally render a sticker snapshot, and end in ShareApi.shareSenseWithData or
 * ShareApi.shareLink. Image and web shares first write the shared ShareData static fields, then
 * convert the link through ShareApi.convertShareLink before building a bitmap or link share.
 * Results reach the rest of the app through ShareResultEvent posts on the default EventBus and
 * through ShareData.onShareDone.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.activity.ContactActivity;
import com.nortarix.android.activity.EditWeiboShareTxtActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.bean.ShareDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.webviewjavascriptbridge.JsResponseDto;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.nortarix.android.widget.imageview.DrawTextNetworkImageView;
import com.nortarix.android.widget.sense.CommonSenseViewCreatorGroup;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ShareUtils {
    private static final String TAG = ShareUtils.class.getSimpleName();
    /**
     * Button count for the six-target sense dialog; it must match the length of the shareType and
     * shareTitle arrays in shareSenseByDialog.
     */
    private static final int NUM_TYPE = 6;

    public static void shareText() {

    }

    public static void shareMusic() {

    }

    /**
     * Shows a dialog with one button per target. A press forwards the given bitmap, which may be
     * null when no snapshot exists, and the button's type to ShareApi.shareSenseWithData.
     */
    public static void shareSenseByDialog(final Activity activity, final ChannelSenseDto channelInfo, final Bitmap senseBm) {
        DialogUtils.DialogButton[] shareBtns = new DialogUtils.DialogButton[NUM_TYPE];
        String[] shareType = {"weibo", "wxsession", "wxtimeline", "qq", "qzone", "catalog"};
        String[] shareTitle = {"新浪微博", "微信好友", "微信朋友圈", "QQ好友", "QQ空间", "联系人列表"};
        // shareType[i] and shareTitle[i] are paired by index, so reordering one array without the
        // other mislabels a button.
        for(int i = 0; i < NUM_TYPE; i++) {
            final String type = shareType[i];
            final String title = shareTitle[i];
            // type and title are copied into finals on each pass so each anonymous button keeps
            // its own pair rather than the loop's last values.
            shareBtns[i] = new DialogUtils.DialogButton() {
                @Override
                public void onClick(Dialog dialog) {
                    ShareApi.shareSenseWithData(activity, channelInfo, senseBm, type);
                }

                @Override
                public String getTitle() {
                    return title;
                }
            };
        }

        DialogUtils.showDialog(activity, "分享到", null, null, shareBtns);
    }

    /**
     * Same dialog as the sense version but with five targets and no "catalog" entry; the array
     * length drives the loop, so adding a target only needs both arrays extended together. No
     * bitmap is ever passed.
     */
    public static void shareProductByDialog(final Activity activity, final ChannelSenseDto channelInfo) {
        String[] shareType = {"weibo", "wxsession", "wxtimeline", "qq", "qzone"};
        DialogUtils.DialogButton[] shareBtns = new DialogUtils.DialogButton[shareType.length];
        String[] shareTitle = {"新浪微博", "微信好友", "微信朋友圈", "QQ好友", "QQ空间"};
        for(int i = 0; i < shareType.length; i++) {
            final String type = shareType[i];
            final String title = shareTitle[i];
            shareBtns[i] = new DialogUtils.DialogButton() {
                @Override
                public void onClick(Dialog dialog) {
                    ShareApi.shareSenseWithData(activity, channelInfo, null, type);
                }

                @Override
                public String getTitle() {
                    return title;
                }
            };
        }

        DialogUtils.showDialog(activity, "分享到", null, null, shareBtns);
    }

    public static void shareChatroom(final Activity activity, final ChatroomDtoCluster.Chatroom chatroom) {
        ShareApi.shareChatroomToCatalog(activity, chatroom);
    }

    /**
     * Loads the sense by id and then opens the share dialog. Category 8 senses get a rendered
     * sticker snapshot as the share bitmap; every other category shares with a null bitmap. Only
     * onSuccess is handled here.
     */
    public static void shareSenseByDialog(final Activity activity, long senseId) {
        // The URL path is "/sense/" plus the id, for example id 42 gives "/sense/42".
        SameApplication.sameApp.mHttp.getDTOBlocking(String.format("/sense/%s", senseId), ChannelSenseDto.class, new HttpAPI.Listener<ChannelSenseDto>() {
            @Override
            public void onSuccess(final ChannelSenseDto result, String rawData) {
                super.onSuccess(result, rawData);
                if(8 == result.getCate()) {


                    // Builds the same item view the feed uses for this sense (position 0, no
                    // convert view or parent) only to reach its sticker image view, which is later
                    // drawn into a bitmap.
                    final DrawTextNetworkImageView stickerView = (DrawTextNetworkImageView) CommonSenseViewCreatorGroup.createForSenseData(activity).getCreator(result).getView(0, result,
                            null, null).findViewById(R.id.sticker_niv);

                    //处理有字贴纸的分享代码
                    int spacepx = DisplayUtils.dip2px(activity, 0f);
                    int width    = activity.getResources().getDisplayMetrics().widthPixels -spacepx;
                    // The photo URL is requested at a square size of the screen width in pixels,
                    // so the sticker is rendered to fill the width.
                    final String formatUrl =  ImageUtils.formateImageUrl(result.media.getSticker().getPhoto(), width, width);
                    DownloadSharePhotoTask downSharePhotoTask = new DownloadSharePhotoTask(  activity,formatUrl,  new DrawShareLongPicBitmap.CallbackListener() {
                        @Override
                        public void returnResultBitmap(final Bitmap bitmap,final  String savePath)
                        {

                            // The photo arrives on the download thread; the view update and
                            // snapshot run on the main thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // The downloaded photo must be set on the view before the
                                    // snapshot, or the snapshot would not show it.
                                    stickerView.setLocalImageBitmap(bitmap);
                                    Bitmap asyncSenseBm = ImageUtils.getViewShotFromView(stickerView);
                                    shareSenseByDialog(activity, result, asyncSenseBm);

                                }
                            });

                        }

                    });
                    // Starts the download; the dialog opens only after the photo arrives and the
                    // snapshot is taken.
                    downSharePhotoTask.sharePic();
                }else
                {
                    shareSenseByDialog(activity, result, null);
                }

            }
        });
    }
    /**
     * Loads the sense by id and shares straight to shareTo without a dialog. Category 7 uses a
     * link share unless the target is "catalog", category 8 shares a sticker snapshot, and
     * everything else, including category 7 to "catalog", shares with a null bitmap.
     */
    public static void shareSenseWithId(final Context context, long senseId, final String shareTo) {
        SameApplication.sameApp.mHttp.getDTOBlocking(String.format("/sense/%s", senseId), ChannelSenseDto.class, new HttpAPI.Listener<ChannelSenseDto>() {
            @Override
            public void onSuccess(final ChannelSenseDto result, String rawData) {
                super.onSuccess(result, rawData);
                if(7 == result.getCate() && !"catalog".equals(shareTo)) {
                    ShareApi.shareLink(context, result, shareTo);
                } else if (8 == result.getCate()) {

                    // context is cast to Activity here, so for category 8 senses the caller must
                    // pass an Activity.
                    final DrawTextNetworkImageView stickerView = (DrawTextNetworkImageView) CommonSenseViewCreatorGroup.createForSenseData((Activity)context).getCreator(result).getView(0, result,
                            null, null).findViewById(R.id.sticker_niv);

                    //处理有字贴纸的分享代码
                    int spacepx = DisplayUtils.dip2px(context, 0f);
                    int width    = context.getResources().getDisplayMetrics().widthPixels -spacepx;
                    final String formatUrl =  ImageUtils.formateImageUrl(result.media.getSticker().getPhoto(), width, width);
                    DownloadSharePhotoTask downSharePhotoTask = new DownloadSharePhotoTask(  context,formatUrl,  new DrawShareLongPicBitmap.CallbackListener() {
                        @Override
                        public void returnResultBitmap(final Bitmap bitmap,final  String savePath)
                        {

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    stickerView.setLocalImageBitmap(bitmap);
                                    Bitmap asyncSenseBm = ImageUtils.getViewShotFromView(stickerView);
                                    // Runs on the main thread after the snapshot, with the same
                                    // shareTo the caller gave.
                                    ShareApi.shareSenseWithData(context, result, asyncSenseBm, shareTo);

                                }
                            });

                        }

                    });
                    downSharePhotoTask.sharePic();



                } else {
                    ShareApi.shareSenseWithData(context, result, null, shareTo);
                }
            }

            @Override
            public void onFail(int status, String rawData) {
                super.onFail(status, rawData);
            }
        });
    }

    /**
     * Builds a long image from the item's local image and a QR code for the converted link, then
     * sends it to the target in type. The local image file is deleted once the bitmap task
     * returns, whatever its result.
     */
    public static void shareImgWithQRCode(final Context context, final String type, @NonNull final ShareDto shareItem) {

        // These static ShareData fields are set before any async step so later share callbacks can
        // read the target and link.
        ShareData.contentType = 1;
        ShareData.url = shareItem.getLink();
        ShareData.shareTo = ShareData.getShareToByType(type);
        File file = new File(shareItem.getLocal_img());
        // A missing local image ends the share at once with a failure event and no link
        // conversion.
        if (!file.exists()) {
            EventBus.getDefault().post(new ShareResultEvent(false, SameApplication.getAppContext().getString(R.string.toast_save_image_failed)));
            return;
        }

        // The converted link replaces the item's link before the image task runs, so the QR code
        // and the weibo text both use it.
        ShareApi.convertShareLink(type, shareItem.getLink(), new ShareApi.ShareLinkCallback() {
            @Override
            public void gotLink(String shareLink) {
                shareItem.setLink(shareLink);
                ShareBitmapWorkerTask  mShareTask = new ShareBitmapWorkerTask(   context,  shareItem.isHide_qrcode(), shareItem.getLocal_img(), shareLink  , new ShareBitmapWorkerTask.CallbackListener() {
                    @Override
                    public void returnResultBitmap(Bitmap bitmap,  String savePath)
                    {
                        // The source image is removed here even when bitmap is null, so a retry
                        // needs a new local image.
                        final File file = new File(shareItem.getLocal_img());
                        file.delete();
                        if (null != bitmap) {
                            LogUtils.i(TAG, "最后生成的长图尺寸为：" + bitmap.getWidth() + " / " + bitmap.getHeight());
                            // Type matching ignores case, so "QQ" and "qq" both reach this branch;
                            // an unmatched type shares nothing and posts no event.
                            if (type.equalsIgnoreCase("qq") || type.equalsIgnoreCase("qzone")) {
                                shareItem.setIsQzone(type.equalsIgnoreCase("qzone"));
                                shareItem.setStyle(ShareApi.SHARE_STYLE_IMG);
                                // The QQ and weibo branches cast context to Activity, so those
                                // targets need an Activity caller.
                                QQShareUtil.shareWithBitmap((Activity) context, shareItem, bitmap);
                            } else if (type.equalsIgnoreCase("wxtimeline") || type.equalsIgnoreCase("wxsession")) {
                                // The last argument is true only for "wxtimeline", which selects
                                // the timeline over a single chat.
                                WeixinShareUtil.shareToWeixin(context, bitmap, type.equalsIgnoreCase("wxtimeline"));
                            } else if (type.equalsIgnoreCase("weibo")) {
                                EditWeiboShareTxtActivity.startShareWeiboWidthBitmap((Activity) context, shareItem.getTxt(), shareItem.getLink(), bitmap);

                            } else if (type.equalsIgnoreCase("album")) {

                                // mkdir creates one level only, so NortaRix is made before same/. If
                                // either fails, the save reports false below.
                                String samePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/";
                                File sameFile = new File(samePath);
                                if (!sameFile.exists()) {
                                    sameFile.mkdir();
                                }

                                String saveImagePath = samePath + "same/";
                                File saveImageFile = new File(saveImagePath);
                                if (!saveImageFile.exists()) {
                                    saveImageFile.mkdir();
                                }


                                // The file name is the current time in milliseconds plus ".jpg",
                                // so saves made in the same millisecond would share one path.
                                final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/same/" + System.currentTimeMillis() + ".jpg";

                                // Only saveImageCallBack matters here; the bitmap callback is left
                                // empty.
                                ImageUtils.saveBitmapToFile(bitmap, path, new ImageUtils.SaveImageCallBackListener() {

                                    @Override
                                    public void returnBitmapCallBack(Bitmap bitmap) {
                                    }

                                    @Override
                                    public void saveImageCallBack(boolean state) {


                                        if (state) {
                                            String msg = context.getString(R.string.toast_save_image_success, path);
                                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                                            //发送刷新图库广播
                                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            // The scan broadcast uses the saved file's URI so the
                                            // gallery picks up the new image.
                                            Uri uri = Uri.fromFile(new File(path));
                                            intent.setData(uri);
                                            context.sendBroadcast(intent);

                                            // Only the album branch calls onShareDone here; the
                                            // other targets leave completion to their own share
                                            // helpers.
                                            ShareData.onShareDone();
                                        } else {
                                            Toast.makeText(context, R.string.toast_save_image_failed, Toast.LENGTH_LONG).show();
                                            EventBus.getDefault().post(new ShareResultEvent(false, SameApplication.getAppContext().getString(R.string.toast_save_image_failed)));
                                        }
                                    }
                                });

                            }
                        } else {

                            // A null result bitmap reports the same save-failure message as a
                            // missing source file.
                            EventBus.getDefault().post(new ShareResultEvent(false, SameApplication.getAppContext().getString(R.string.toast_save_image_failed)));
                        }

                    }

                });
                mShareTask.execute();
            }
        });
    }

    /**
     * Shares what a web page asked for through its JS bridge. "catalog" opens a contact picker,
     * long-image mode on any target but weibo shares the downloaded big image, and all other
     * requests convert the link and share it with a thumbnail.
     */
    public static void shareByWeb(final WebViewCommonHandlers.WebViewPage page, @NonNull final JsResponseDto mJsResponseDto) {
        // All ShareData fields are filled before branching, so the contact picker result and the
        // async callbacks read them later.
        ShareData.contentType = 1;
        ShareData.thumb = mJsResponseDto.getData().getThumb();
        ShareData.url = mJsResponseDto.getData().getLink();
        ShareData.datu = mJsResponseDto.getData().getDatu();
        ShareData.shareId = mJsResponseDto.getData().getShare_id();
        ShareData.shareTo = ShareData.getShareToByType(mJsResponseDto.getData().getType());
        // "catalog" picks contacts in ContactActivity. The result must be matched by request code
        // REQUEST_CODE_SHARE_LINK_CONTACT, and the long-image and link steps are skipped.
        if ("catalog".equals(mJsResponseDto.getData().getType())) {
            Intent intent = ContactActivity.prepareIntent(page.getActivity(), ContactActivity.TYPE_CHOOSE, false);
            intent.putExtra("jsResponseDto", mJsResponseDto);
            WebViewCommonHandlers.startActivityForResult(page, intent, WebViewCommonHandlers.REQUEST_CODE_SHARE_LINK_CONTACT);
            return;
        }
        // 长图分享
        if (mJsResponseDto.getData().isDatuMod() && !"weibo".equals(mJsResponseDto.getData().getType())) {
            // The image is loaded from the datu URL; a default placeholder counts as a failed
            // download, so only a real image is shared.
            ImageUtils.asyncLoadFromUri(page.getActivity(), mJsResponseDto.getData().getDatu(), false, R.drawable.logo, new ImageUtils.AsyncLoadBitMapListener() {
                @Override
                public void onLoaded(Bitmap bm, boolean isDefault) {
                    // Both a null bitmap and the fallback logo end the share with a failure event
                    // instead of sharing the placeholder.
                    if (isDefault || null == bm) {
                        EventBus.getDefault().post(new ShareResultEvent(false, "图片下载失败"));
                        return;
                    }
                    // WEIXIN_FRIEND and WEIXIN_QUAN go to Weixin, with WEIXIN_QUAN as the timeline
                    // flag. QQ and QZONE go to QQ, with QZONE as Qzone. Any other value shares nothing and posts no result event.
                    switch (ShareData.shareTo) {
                        case ShareData.WEIXIN_FRIEND:
                            WeixinShareUtil.shareToWeixin(page.getActivity(), bm, false);
                            break;
                        case ShareData.WEIXIN_QUAN:
                            WeixinShareUtil.shareToWeixin(page.getActivity(), bm, true);
                            break;
                        case ShareData.QQ:
                        case ShareData.QZONE:
                            ShareDto shareItem = new ShareDto();
                            shareItem.setIsQzone(ShareData.QZONE == ShareData.shareTo);
                            shareItem.setStyle(ShareApi.SHARE_STYLE_IMG);
                            QQShareUtil.shareWithBitmap(page.getActivity(), shareItem, bm);
                            break;
                    }
                }
            });
            return;
        }

        // Reached for weibo in any mode and for other targets when long-image mode is off; the
        // callback switches on ShareData.shareTo as it stands when the link arrives.
        ShareApi.convertShareLink(mJsResponseDto.getData().getType(), mJsResponseDto.getData().getLink(), new ShareApi.ShareLinkCallback() {
            @Override
            public void gotLink(final String shareLink) {
                switch (ShareData.shareTo) {
                    case ShareData.WEIXIN_FRIEND:
                    case ShareData.WEIXIN_QUAN:
                        // The thumbnail loads with the flag set to true, unlike the long-image
                        // load, and bm is passed on as it arrives, including the logo fallback.
                        ImageUtils.asyncLoadFromUri(page.getActivity(), mJsResponseDto.getData().getThumb(), true, R.drawable.logo, new ImageUtils.AsyncLoadBitMapListener() {
                            @Override
                            public void onLoaded(Bitmap bm, boolean isDefault) {
                                WeixinShareUtil.shareToWeixinLink(page.getActivity(), shareLink, mJsResponseDto.getData().getTitle(), mJsResponseDto.getData().getDesc(), bm, ShareData.WEIXIN_QUAN == ShareData.shareTo);
                            }
                        });
                        break;
                    case ShareData.QQ:
                    case ShareData.QZONE:
                        ImageUtils.asyncLoadFromUri(page.getActivity(), mJsResponseDto.getData().getThumb(), true, R.drawable.logo, new ImageUtils.AsyncLoadBitMapListener() {
                            @Override
                            public void onLoaded(Bitmap bm, boolean isDefault) {
                                // Qzone titles get a fixed prefix before the page title; an empty
                                // title becomes "" first, so the result is the prefix followed by
                                // a space alone.
                                final boolean isQzone = ShareData.QZONE == ShareData.shareTo;
                                ShareDto shareItem = new ShareDto();
                                String title = StringUtils.isEmpty(mJsResponseDto.getData().getTitle()) ? "" : mJsResponseDto.getData().getTitle();
                                if(isQzone) title = "来自same " + title;
                                shareItem.setTitle(title);
                                shareItem.setIsQzone(isQzone);
                                shareItem.setLink(shareLink);
                                // Link shares use SHARE_STYLE_DEFAULT, while bitmap shares use SHARE_STYLE_IMG.
                                shareItem.setStyle(ShareApi.SHARE_STYLE_DEFAULT);
                                shareItem.setTxt(mJsResponseDto.getData().getDesc());
                                QQShareUtil.shareWithBitmap(page.getActivity(), shareItem, bm);
                            }
                        });
                        break;
                    case ShareData.WEIBO:
                        // The weibo text is the description, then a space and the link when the
                        // link is not null; for example desc "hi" and link L give "hi L". The
                        // image is the big image in long-image mode and the thumbnail otherwise.
                        WeiboShareUtil.sharePicToWeibo(page.getActivity(), mJsResponseDto.getData().getDesc() + (null == shareLink ? "" : " " + shareLink), mJsResponseDto.getData().isDatuMod() ? mJsResponseDto.getData().getDatu() : mJsResponseDto.getData().getThumb());
                        break;
                }


            }
        });

    }



}
