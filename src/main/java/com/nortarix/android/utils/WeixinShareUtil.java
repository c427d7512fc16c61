/*
 * Shares images, links, videos, music and emoji to Weixin through the Weixin SDK. Each call builds
 * and registers a new IWXAPI, checks that the Weixin app is installed, and then either shows a
 * "not installed" toast or passes the content to the matching WXShare sender. Nothing is kept
 * between calls. Only shareToWeixin tells other components about a failure, by posting a
 * ShareResultEvent on the default EventBus.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.wxapi.WXShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

public class WeixinShareUtil {

	/**
	 * Unlike the other methods, failure here is reported to listeners. A failed ShareResultEvent
	 * is posted both when Weixin is missing and when sendImageToWX returns false. No event is
	 * posted on success.
	 */
	public static void shareToWeixin(Context context, Bitmap thumb, boolean isTimelineCb){
		IWXAPI api_wx = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
		// Registration comes before the install check and the send, and each method repeats this
		// same order.
		api_wx.registerApp("YOUR_WEIXIN_APP_ID");
		if(!api_wx.isWXAppInstalled()){
			ToastUtil.showToast(context, R.string.weixin_not_install, Toast.LENGTH_SHORT);
	        ShareResultEvent event = new ShareResultEvent(false, "分享失败");
			EventBus.getDefault().post(event);
		}else{
			boolean result = WXShare.sendImageToWX(api_wx, thumb, isTimelineCb);
			if(!result){
		        // The failure toast uses the application context and a long duration, not the
		        // caller's context.
		        ToastUtil.showToast(SameApplication.getAppContext(), "分享到微信失败", Toast.LENGTH_LONG);
		        ShareResultEvent event = new ShareResultEvent(false, "分享失败");
				EventBus.getDefault().post(event);
			}
		}

	}

	/**
	 * A null or empty title or description is passed through unchanged. A title longer than 43
	 * characters is cut to its first 40 plus "...", so a 50-character title becomes 43 characters
	 * while a 43-character one is kept. Descriptions follow the same rule with 83 and 80.
	 */
	public static void shareToWeixinLink(Context context, String linkUrl, String title, String description, Bitmap thumb, boolean isTimelineCb){
		if(StringUtils.isNotEmpty(title) && title.length() > 43){
			title = title.substring(0, 40) + "...";
		}
		if(StringUtils.isNotEmpty(description) && description.length() > 83){
			description = description.substring(0, 80) + "...";
		}
		
		IWXAPI api_wx = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
		api_wx.registerApp("YOUR_WEIXIN_APP_ID");
		if(!api_wx.isWXAppInstalled()){
			// Any exception from the toast is caught and printed, so it does not reach the caller.
			try{
				ToastUtil.showToast(context, R.string.weixin_not_install, Toast.LENGTH_SHORT);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			// The result of sendLinkToWX is ignored, so no event is posted whether the share
			// succeeds or fails.
			WXShare.sendLinkToWX(api_wx, linkUrl, title, description, thumb, isTimelineCb);
		}
	}

	public static void shareToWeixinVideo(Context context, String linkUrl, String title, String description, Bitmap thumb, boolean isTimelineCb){
		if(StringUtils.isNotEmpty(title) && title.length() > 43){
			title = title.substring(0, 40) + "...";
		}
		if(StringUtils.isNotEmpty(description) && description.length() > 83){
			description = description.substring(0, 80) + "...";
		}
		
		IWXAPI api_wx = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
		api_wx.registerApp("YOUR_WEIXIN_APP_ID");
		if(!api_wx.isWXAppInstalled()){
			try{
				ToastUtil.showToast(context, R.string.weixin_not_install, Toast.LENGTH_SHORT);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			WXShare.sendVideoToWX(api_wx, linkUrl, title, description, thumb, isTimelineCb);
		}
	}

	/**
	 * Takes two URLs and passes webUrl before linkUrl to sendMusicToWX. The length limits are the
	 * same as for links.
	 */
	public static void shareToWeixinMusic(Context context, String webUrl, String linkUrl, String title, String description, Bitmap thumb, boolean isTimelineCb){
		if(StringUtils.isNotEmpty(title) && title.length() > 43){
			title = title.substring(0, 40) + "...";
		}
		if(StringUtils.isNotEmpty(description) && description.length() > 83){
			description = description.substring(0, 80) + "...";
		}
		
		IWXAPI api_wx = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
		api_wx.registerApp("YOUR_WEIXIN_APP_ID");
		if(!api_wx.isWXAppInstalled()){
			try{
				ToastUtil.showToast(context, R.string.weixin_not_install, Toast.LENGTH_SHORT);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			WXShare.sendMusicToWX(api_wx, webUrl, linkUrl, title, description, thumb, isTimelineCb);
		}
	}

	/**
	 * Applies no truncation, passes localPath through as given, and posts no event on failure.
	 */
	public static void shareToWeixinEmotion(Context context, String localPath, boolean isTimelineCb){
		IWXAPI api_wx = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
		api_wx.registerApp("YOUR_WEIXIN_APP_ID");
		if(!api_wx.isWXAppInstalled()){
			ToastUtil.showToast(context, R.string.weixin_not_install, Toast.LENGTH_SHORT);
		}else{
			WXShare.sendEmojiToWX(api_wx, localPath, isTimelineCb);
		}
	}

}
