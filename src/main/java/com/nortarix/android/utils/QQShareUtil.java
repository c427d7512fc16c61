/*
 * Builds parameter Bundles for sharing a ShareDto to QQ or QQ Zone and hands each one to the
 * TencentApi singleton. Every QQ share method puts a fixed app name, a numeric req_type and
 * whichever title, summary, link, image or audio fields that share kind uses, then calls
 * shareToQQ; shareQzone instead passes a list of image URLs to shareToQzone. shareWithBitmap is
 * the entry point when the picture exists only as a Bitmap: it saves the Bitmap to a temporary
 * file, writes that path back into the passed ShareDto, and then dispatches to one of the other
 * methods. If the save fails it shows a toast and posts a failed ShareResultEvent on the EventBus.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortarix.android.bean.ShareDto;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.tencent.TencentApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class QQShareUtil {

    /**
     * Sent as "appName" by every QQ share Bundle built here; shareQzone does not include it.
     */
    public static final String APP_NAME = "Same";
    public static final String TAG = QQShareUtil.class.getSimpleName();

    /**
     * 分享图片
     */
    public static void shareImage(final Activity activity, final ShareDto shareItem) {
        // A null item or an empty local image path makes this a no-op: nothing is shared and no
        // result event is posted.
        if (shareItem != null) {
            if (!TextUtils.isEmpty(shareItem.getLocal_img())) {
                Bundle params = new Bundle();
                // Only the local file path and app name go with this request; no title, summary or
                // link is set.
                params.putString("imageLocalUrl", shareItem.getLocal_img());
                params.putString("appName", APP_NAME);
                params.putInt("req_type", 5);
                TencentApi.getInstance().shareToQQ(activity, params);
            }
        }
    }

    /**
     * 分享图文
     */
    public static void shareDefault(final Activity activity, final ShareDto shareItem) {
        // shareItem must be non-null here, because its getters are called without a check.
        Bundle params = new Bundle();
        String img = shareItem.getLocal_img();
        // With an empty title the text is used as the title and no summary is set. For example,
        // title "" and text "hi" give title "hi"; title "T" and text "hi" give title "T" and
        // summary "hi".
        if (TextUtils.isEmpty(shareItem.getTitle())) {
            params.putString("title", shareItem.getTxt());
        } else {
            params.putString("title", shareItem.getTitle());
            params.putString("summary", shareItem.getTxt());
        }
        params.putString("targetUrl", shareItem.getLink());
        params.putInt("req_type", 1);
        params.putString("appName", APP_NAME);

        // The local path and the first remote URL are set independently, so a request can carry
        // both imageLocalUrl and imageUrl.
        if (!TextUtils.isEmpty(img)) {
            params.putString("imageLocalUrl", shareItem.getLocal_img());
        }

        ArrayList<String> imageUrls = shareItem.getImg_urls();

        // Only the first remote URL is used; any further entries are ignored.
        if (imageUrls != null && imageUrls.size() > 0) {
            params.putString("imageUrl", imageUrls.get(0));
        }

        TencentApi.getInstance().shareToQQ(activity, params);
    }


    /**
     * 分享音频
     */
    public static void shareAudio(Activity activity, ShareDto shareItem) {
        Bundle params = new Bundle();
        // Title, summary, link and audio URL are put even when they are null or empty; only the
        // local image is optional.
        params.putString("title", shareItem.getTitle());
        params.putString("summary", shareItem.getTxt());
        params.putString("targetUrl", shareItem.getLink());

        if (!TextUtils.isEmpty(shareItem.getLocal_img()))
            params.putString("imageLocalUrl", shareItem.getLocal_img());

        params.putString("audio_url", shareItem.getAudio());
        params.putString("appName", APP_NAME);
        params.putInt("req_type", 2);
        TencentApi.getInstance().shareToQQ(activity, params);
    }

    /**
     * Builds an app-share request with req_type 6, carrying title, summary, link and an optional
     * local image.
     */
    public static void shareApp(Activity activity, ShareDto shareItem) {
        Bundle params = new Bundle();
        String img = shareItem.getLocal_img();
        params.putString("title", shareItem.getTitle());
        params.putString("summary", shareItem.getTxt());
        params.putInt("req_type", 6);
        params.putString("targetUrl", shareItem.getLink());
        params.putString("appName", APP_NAME);

        if (!TextUtils.isEmpty(img)) {
            params.putString("imageLocalUrl", shareItem.getLocal_img());
        }

        TencentApi.getInstance().shareToQQ(activity, params);

    }


    /**
     * 分享到QQ空间
     */
    public static void shareQzone(Activity activity, ShareDto shareItem) {
        LogUtils.d(TAG, "shareQzone");
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareItem.getTitle());
        params.putString("summary", shareItem.getTxt());
        params.putString("targetUrl", shareItem.getLink());
        ArrayList<String> imageUrls = shareItem.getImg_urls();
        if (imageUrls != null && imageUrls.size() > 0) {
            // Unlike shareDefault, which sends only the first URL as a single string, this puts
            // the whole list under "imageUrl" as a string array list.
            params.putStringArrayList("imageUrl", imageUrls);
        }
        TencentApi.getInstance().shareToQzone(activity, params);
    }


    /**
     * 保存bimap至本地后分享
     *
     * @param bitmap
     */
    public static void shareWithBitmap(final Activity activity, final ShareDto shareItem, Bitmap bitmap) {
        LogUtils.i(TAG, "shareWithBitmap with shareItem: " + shareItem);
        // A null bitmap makes the whole call a no-op, with no toast and no result event.
        if (bitmap != null) {
            // Held in a final local so that the asynchronous save callback can read the same path.
            final String savePath = ShareApi.getNewTempFilePath();

            ImageUtils.saveBitmapToFile(bitmap, savePath, new ImageUtils.SaveImageCallBackListener() {

                @Override
                public void saveImageCallBack(boolean arg) {
                    // The flag reports whether the save succeeded; the false branch is the failure
                    // path.
                    if (arg) {
                        if (shareItem.isQzone()) {//分享QQ空间
                            ArrayList<String> imgLists = new ArrayList<String>();
                            // For QQ Zone the saved file path replaces any existing img_urls with
                            // a one-element list, so earlier remote URLs are not shared.
                            imgLists.add(savePath);
                            shareItem.setImg_urls(imgLists);
                            shareQzone(activity, shareItem);
                        } else {
                            // Setting local_img makes each target method send the saved file as
                            // imageLocalUrl.
                            shareItem.setLocal_img(savePath);
                            // SHARE_STYLE_IMG goes to shareImage, SHARE_STYLE_AUDIO to shareAudio,
                            // SHARE_STYLE_APP to shareApp, and any other value to shareDefault.
                            switch (shareItem.getStyle()) {
                                case ShareApi.SHARE_STYLE_IMG:
                                    shareImage(activity, shareItem);
                                    break;
                                case ShareApi.SHARE_STYLE_AUDIO:
                                    shareAudio(activity, shareItem);
                                    break;
                                case ShareApi.SHARE_STYLE_APP:
                                    shareApp(activity, shareItem);
                                    break;
                                default:
                                    shareDefault(activity, shareItem);
                                    break;
                            }
                        }
                    } else {
                        ToastUtil.showToast(activity, "保存图片失败，请重新尝试一下", Toast.LENGTH_SHORT);
                        // Only the failure is reported on the EventBus here; the success path
                        // posts no event from this class.
                        EventBus.getDefault().post(new ShareResultEvent(false, "保存图片失败"));
                    }
                }

                @Override
                public void returnBitmapCallBack(Bitmap arg) {
                }
            });
        }
    }
}
