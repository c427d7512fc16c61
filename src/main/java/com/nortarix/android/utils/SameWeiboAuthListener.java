/*
 * Handles the result of Weibo SDK authorization for one pending share: the text, bitmap and URL
 * are held from construction, and after a valid token is obtained it is saved and the share is
 * started with them. Cancel, invalid tokens and SDK errors end in a toast and no share.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SameWeiboAuthListener implements WeiboAuthListener {

	private Context context;
	private String text;
	private Bitmap mBitmap;
	private String mPicUrl;
	private String imageLocalPath;
	/**
	 * shareUrl is stored as mPicUrl and passed as the fourth argument of the share call.
	 */
	public SameWeiboAuthListener(Context context, String str, Bitmap bitmap, String shareUrl){
		this.context = context;
		this.text = str;
		this.mBitmap = bitmap;
		this.mPicUrl = shareUrl;
	}
	@Override
	public void onCancel() {
		ToastUtil.showToast(context, "取消授权", Toast.LENGTH_SHORT);
	}

	/**
	 * The token is written before sharing so the saved session exists when the share call runs; an
	 * unparseable bundle or an expired session skips both steps.
	 */
	@Override
	public void onComplete(Bundle values) {
		// bundle换成token
		Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
		// 判断是否成功拿到token
		if (null != mAccessToken && mAccessToken.isSessionValid()) {
			//1保存授权信息
			AccessTokenKeeper.writeAccessToken(context, mAccessToken);
          //2开始对图片 等进行分享操作
			WeiboShareUtil.doShareToSinaWeiBo(context, text, mBitmap, mPicUrl);
		} else {
			ToastUtil.showToast(context, "授权失败", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onWeiboException(WeiboException exception) {
		// 授权出错
		ToastUtil.showToast(context, exception.getMessage(), Toast.LENGTH_SHORT);
	}

}
