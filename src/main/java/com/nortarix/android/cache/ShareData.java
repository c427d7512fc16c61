/*
 * Holds the details of the one share in progress in static fields, then turns its outcome into a
 * reply to the web page and a report to the server. Callers fill contentType, shareTo and the ID
 * fields before sharing. getShareToByType and getShareToString convert between share-target names
 * and the int codes. When the instance's handler receives a SHARE_RESULT event, it answers the
 * page through WebViewCommonHandlers. On success it also posts the filled fields to /share/data,
 * and after either outcome it resets every field.
 */
package com.nortarix.android.cache;

import android.app.Activity;
import android.content.Intent;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.BaseJSRespDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.WebViewCommonHandlers;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Shared Data
 */
public class ShareData {
	private final static String TAG = ShareData.class.getSimpleName();

	// contentType
	public static final int ShareChannelToSNS = 0;
	public static final int ShareChannelContentToSNS = 1;
	public static final int ShareStickerToSNS = 2;
	public static final int ShareAppToSNS = 3;
	public static final int ShareMorningCardToSNS = 4;
	public static final int ShareWebLinkToSNS = 6;
	
	// shareTo
	public static final int WEIXIN_FRIEND = 1;
	public static final int WEIXIN_QUAN = 2;
	public static final int WEIBO = 3;
	public static final int CATALOG = 4;
	public static final int ALBUM = 5;
	public static final int QQ = 6;
	public static final int QZONE = 7;
	public static final String NAME_SHARE_TO_WEIBO = "weibo";
	public static final String NAME_SHARE_TO_WXSESSION = "wxsession";
	public static final String NAME_SHARE_TO_WXTIMELINE = "wxtimeline";
	/**
	 * -1 means unset; clearData puts -1 back here and null in the string fields after each result.
	 */
	public static int contentType = -1;
	public static int shareTo = -1; // one of the shareTo constants above
	
	public static String senseId = null;
	public static String channelId = null;
	public static String url = null;
	public static String thumb = null;
	public static String stickerId = null;
	public static String datu = null;
	public static String shareId = null;  // get from js
	
	private static ShareData mInstance = null;
	
	private ShareData() {
		
	}
	
	/**
	 * Maps a share-type name to its shareTo code, so "qq" gives 6; any other name, including null,
	 * gives -1. ALBUM has no name in this mapping.
	 */
	public static int getShareToByType(String shareType) {
		return "catalog".equals(shareType)? CATALOG : 
			"weibo".equals(shareType)? WEIBO : 
			"wxsession".equals(shareType)? WEIXIN_FRIEND : 
			"wxtimeline".equals(shareType)? WEIXIN_QUAN : 
			"qq".equals(shareType)? QQ : 
			"qzone".equals(shareType)? QZONE : -1;
	}
	
	/**
	 * Reverses getShareToByType for the current shareTo; -1, ALBUM or any other unmatched code
	 * gives an empty string.
	 */
	public static String getShareToString() {
		String shareStr = "";
		switch (shareTo) {
		case ShareData.CATALOG:
			shareStr = "catalog";
			break;
		case ShareData.WEIBO:
			shareStr = NAME_SHARE_TO_WEIBO;
			break;
		case ShareData.WEIXIN_FRIEND:
			shareStr = NAME_SHARE_TO_WXSESSION;
			break;
		case ShareData.WEIXIN_QUAN:
			shareStr = NAME_SHARE_TO_WXTIMELINE;
			break;
		case ShareData.QQ:
			shareStr = "qq";
			
			break;
		case ShareData.QZONE:
			shareStr = "qzone";
			break;
		default:
			break;
		}
		return shareStr;
	}
	
	public static ShareData getInstance() {
		if (mInstance == null) {
			synchronized (ShareData.class) {
				if (mInstance == null) {
					mInstance = new ShareData();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Posts a successful ShareResultEvent with null data to the default EventBus.
	 */
	public static void onShareDone() {
		ShareResultEvent resultEvent = new ShareResultEvent(true, null);
		EventBus.getDefault().post(resultEvent);
	}
	
	private static void clearData() {
		contentType = -1;
		shareTo = -1;
		senseId = null;
		channelId = null;
		url = null;
		thumb = null;
		stickerId = null;
		datu = null;
		shareId = null;
	}
	
	/**
	 * EventBus calls this on the main thread for each ShareResultEvent. Only SHARE_RESULT events
	 * are handled, so a SEND_DATA event posted below leaves the fields untouched.
	 */
	public void onEventMainThread(final ShareResultEvent event) {
		if (event.mType == ShareResultEvent.ShareResultEventType.SHARE_RESULT)  {
			if (event.mIsSuccess) {
				// The page learns the outcome from code 0 here and -1 on failure, tagged with the
				// shareId it supplied. Both branches pass RESULT_OK and REQUEST_CODE_REQUEST_SHARE.
				BaseJSRespDto jsData = new BaseJSRespDto(shareId, 0, event.mData);
				Intent resultData = new Intent().putExtra("share_resp", jsData);
				WebViewCommonHandlers.onActivityResult(null, WebViewCommonHandlers.REQUEST_CODE_REQUEST_SHARE, Activity.RESULT_OK, resultData);
				
				// report the finished share to the server
				HashMap<String, String> data = new HashMap<String, String>();
				// Share details are reported only when contentType was set. shareTo is then always
				// sent, even if still -1, while each ID goes in only when it is non-null.
				if (contentType != -1) {
					data.put("contentType", Integer.toString(contentType));
					data.put("shareTo", Integer.toString(shareTo));
					if (senseId != null) {
						data.put("sense_id", senseId);
					}
					if (channelId != null) {
						data.put("channel_id", channelId);
					}
					if (stickerId != null) {
						data.put("sticker_id", stickerId);
					}
					if (url != null) {
						data.put("link", url);
					}
				}
				LogUtils.i(TAG, "Will send share data");
				if (data.keySet().size() > 0) {
					for (String key : data.keySet()) {
						LogUtils.i(TAG, key + " : " + data.get(key));
					}
				}
				// uid is added regardless of contentType, so even an unset share sends the user
				// ID.
				data.put("uid", Long.toString(LocalUserInfoUtils.getSharedInstance().getUserId()));
				HttpAPI.Listener<BaseDto> listener = null;
				// only a shared sense is announced once the server has the data
				if (StringUtils.isNotEmpty(senseId)) {
					// senseId is copied because clearData below nulls the field, and the callback
					// may run after that.
					final String id = senseId;
					listener = new HttpAPI.Listener<BaseDto>() {
						@Override
						public void onSuccess(BaseDto result, String message) {
							LogUtils.d(TAG, "send share data success");
							EventBus.getDefault().post(new ShareResultEvent(true, id,
									ShareResultEvent.ShareResultEventType.SEND_DATA));
						}
					};
				}
				// A null listener is passed when no sense was shared, so no SEND_DATA event
				// follows.
				SameApplication.sameApp.mHttp.postEmptyDTOTransparent("/share/data", data, listener);
			} else {
				BaseJSRespDto jsData = new BaseJSRespDto(shareId, -1, event.mData);
				Intent resultData = new Intent().putExtra("share_resp", jsData);
				WebViewCommonHandlers.onActivityResult(null, WebViewCommonHandlers.REQUEST_CODE_REQUEST_SHARE, Activity.RESULT_OK, resultData);
			}
			// Runs for success and failure alike, so each result uses the stored fields once; a
			// later result with no fresh setup sees contentType -1 and shareId null.
			clearData();
		}
	}
}
