/*
 * Shares text, an image or a link to Sina Weibo, and builds the share text for a channel item. The
 * share entry points look for a stored access token. With a token they post at once; without one
 * they start SSO authorization through a listener that carries the message, bitmap and image URL.
 * The SsoHandler kept for that purpose must be passed the activity result through
 * onActivityResult. Every post outcome goes through shareDone, which shows a toast and posts
 * events on the default EventBus.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.weibo.StatusesAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import de.greenrobot.event.EventBus;

public class WeiboShareUtil {
  static final String TAG = "WeiboShareUtil";
  /**
   * Holds the latest authorization so onActivityResult can pass results to it; each login call
   * replaces it.
   */
  private static SsoHandler ssoHandler;
  
  /**
   * A null exception means success: the share is marked done in ShareData and a success event is
   * posted. Otherwise a failed ShareResultEvent is posted, a toast is shown and the error is
   * logged.
   */
  static void shareDone(WeiboException e) {
    if (e == null) {
      ToastUtil.showToast(SameApplication.sameApp, R.string.share_success, Toast.LENGTH_SHORT);
      ShareData.onShareDone();
      EventBus.getDefault().post(new WebboShareSuccessEvent());
    }else {
      EventBus.getDefault().post(new ShareResultEvent(false, "分享失败"));
      ToastUtil.showToast(SameApplication.sameApp, R.string.share_failed, Toast.LENGTH_SHORT);
      LogUtils.e(TAG, "share to weibo failed", e);
    }
  }

  public static void doShareToSinaWeiBo(final Context context, final String des, Bitmap bitmap, String url) {
    final StatusesAPI statusAPI = new StatusesAPI(AccessTokenKeeper.readAccessToken(context));
    // Only one post type is chosen: a bitmap takes precedence over a URL, and with neither only
    // the text is posted.
    if (bitmap != null) {
      statusAPI.upload(des, bitmap, "0.0", "0.0", new RequestListener() {
        @Override
        public void onComplete(String response) {
          shareDone(null);
        }

        @Override
        public void onWeiboException(WeiboException e) {
          shareDone(e);
        }
      });
    } else if (StringUtils.isNotEmpty(url)) {
      // The URL is first converted to a share link, and the post is sent only when gotLink is
      // called.
      ShareApi.convertShareLink("weibo", url, new ShareApi.ShareLinkCallback() {
        @Override
        public void gotLink(String link) {
          LogUtils.d(TAG, "link:" + link);
          statusAPI.uploadUrlText(des, link, null, "0.0", "0.0", new RequestListener() {
                    @Override
                    public void onComplete(String response) {
                      shareDone(null);
                    }

                    @Override
                    public void onWeiboException(WeiboException e) {
                      shareDone(e);
                    }
                  });
        }
      });
    } else {
      statusAPI.update(des, "0.0", "0.0", new RequestListener() {
          @Override
          public void onComplete(String response) {
            shareDone(null);
          }

          @Override
          public void onWeiboException(WeiboException e) {
            shareDone(e);
          }
        });
    }
  }
  
  /**
   * The bitmap and image URL go to the auth listener so the share can continue after login; the
   * scope string lists the permissions requested.
   */
  public static void weiboLogin(Activity activity, String msg, Bitmap bitmap, String imgUrl) {
    // 创建微博实例
    WeiboAuth mWeiboAuth = new WeiboAuth(activity, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.htm",
        "email,direct_messages_read,direct_messages_write," + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog," + "invitation_write");
    ssoHandler = new SsoHandler(activity, mWeiboAuth);
    ssoHandler.authorize(new SameWeiboAuthListener(activity, msg, bitmap, imgUrl));
  }
  
  /**
   * Works like the overload above but passes no bitmap.
   */
  public static void weiboLogin(Activity activity, String msg, String imgUrl) {
    // 创建微博实例
    WeiboAuth mWeiboAuth = new WeiboAuth(activity, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.htm",
        "email,direct_messages_read,direct_messages_write," + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog," + "invitation_write");
    ssoHandler = new SsoHandler(activity, mWeiboAuth);
    ssoHandler.authorize(new SameWeiboAuthListener(activity, msg, null, imgUrl));
  }

  /**
   * 已检查过微博登录
   */
  public static void shareToWeibo(Activity context, final String des, Bitmap bitmap) {
    // A missing token object or a null or empty token sends the user through login before sharing.
    Oauth2AccessToken mOAuth = AccessTokenKeeper.readAccessToken(context);
    String token = null;
    if (mOAuth != null) {
      token = mOAuth.getToken();
    }
    if (token == null || "".equals(token)) {
      weiboLogin(context, des, bitmap, null);
    } else {
      doShareToSinaWeiBo(context, des, bitmap, null);
    }
  }

  /**
   * Uses the same token check but passes the URL, so the share becomes a link post.
   */
  public static void sharePicToWeibo(Activity context, final String des, String url) {
    Oauth2AccessToken mOAuth = AccessTokenKeeper.readAccessToken(context);
    String token = null;
    if (mOAuth != null) {
      token = mOAuth.getToken();
    }
    if (token == null || "".equals(token)) {
      weiboLogin(context, des, null, url);
    } else {
      doShareToSinaWeiBo(context, des, null, url);
    }
  }

  
  /**
   * Does nothing unless a login call has created ssoHandler.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    // SSO 授权回调
    // 重要：发起 SSO 登录的 Activity 必须重写 onActivityResult
    if (ssoHandler != null) {
      ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }
  }
  
  /**
   * 构建微博分享的消息
   */
  public static String getShareMsg(Context context, ChannelSenseDto dto) {
    // Picks a string resource by channel category: 1 and 2 for text, 3 for music title, 4 for
    // movie title, 5 for a linked channel name, 6 for vote, 10 for product, 11 for audio and 13
    // for video. Empty sense text is passed as an empty string. Any other category returns an
    // empty message.
    String shareMsg = "";

    // dto.channel is read for every category; dto.media is also dereferenced for categories 3, 4
    // and 5, and for 10 when share copy exists.
    int cate = dto.channel.getCate();
    String senseText = dto.getTitle();
    String channelName = dto.channel.getName();
    if (1 == cate || 2 == cate) {
      if (!TextUtils.isEmpty(senseText))
        shareMsg = context.getResources().getString(R.string.msg_share_txt_channel, channelName, senseText);
      else
        shareMsg = context.getResources().getString(R.string.msg_share_txt_channel, channelName, "");
    } else if (3 == cate) {
      if (!TextUtils.isEmpty(senseText))
        shareMsg = context.getResources().getString(R.string.msg_share_music_channel, dto.media.getMusic().getTitle(), channelName, senseText);
      else
        shareMsg = context.getResources().getString(R.string.msg_share_music_channel, dto.media.getMusic().getTitle(), channelName, "");
    } else if (4 == cate) {
      if (!TextUtils.isEmpty(senseText))
        shareMsg = context.getResources().getString(R.string.msg_share_movie_channel, dto.media.getMovie().getTitle(), channelName, senseText);
      else
        shareMsg = context.getResources().getString(R.string.msg_share_movie_channel, dto.media.getMovie().getTitle(), channelName, "");
    } else if (5 == cate) {
      if (!TextUtils.isEmpty(senseText))
        shareMsg = context.getResources().getString(R.string.msg_share_c_channel, dto.media.getChannel().getName(), senseText);
      else
        shareMsg = context.getResources().getString(R.string.msg_share_c_channel, dto.media.getChannel().getName(), "");
    }else if (6 == cate) {
      if (!TextUtils.isEmpty(senseText))
        shareMsg = context.getResources().getString(R.string.msg_share_vote_channel, senseText, channelName);
      else
        shareMsg = context.getResources().getString(R.string.msg_share_vote_channel, "", channelName);
    } else if (10 == cate) {
      // Product share copy, when present, is used as is in place of the template.
      if (dto.hasProductShareCopy())
        shareMsg = dto.media.product.features.share_copy;
      else
        shareMsg = context.getResources().getString(R.string.msg_share_product_channel, dto.getTitle(), channelName, "");
    }else if (11 == cate) {
        shareMsg = context.getResources().getString(R.string.msg_weibo_share_audio_channel, (TextUtils.isEmpty(senseText) ? "" : senseText), channelName);
    }else if (13 == cate) {
        shareMsg = context.getResources().getString(R.string.msg_weibo_share_video_channel, (TextUtils.isEmpty(senseText) ? "" : senseText), channelName);
    }
    
    return shareMsg;
  }
  
  /**
   * Posted by shareDone on success and carries no data.
   */
  public static class WebboShareSuccessEvent {
    
  }
}
