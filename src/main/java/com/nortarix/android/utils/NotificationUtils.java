/*
 * Posts and cancels system notifications through one lazily fetched NotificationManager kept in a
 * static field. Every post passes through showNotification(String, int, Notification), which
 * silences the alert when the user has turned push alerts off. showMessageNotify builds a message
 * notification with a custom layout and posts it under a fixed id.
 */
package com.nortarix.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;

public class NotificationUtils {
	/**
	 * Filled on first use by any show or cancel method, then shared by all of them.
	 */
	public static NotificationManager mNotificationMgr; 
	public static final int MUSIC_NOTIFICATION_REQUEST_CODE = 9527;
	public static final int CHAT_NOTIFICATION_REQUEST_CODE = 9526;
	
	public static final int NOTIFY_ID_MESSAGE = 2333;//通知消息
	
	
	/**
	 * 系统通知
	 * 
	 * @param notify
	 */
	@Deprecated
	public static void showNotification(Notification notify) {
		// Always uses id 0, so each call replaces the previous notification posted this way.
		showNotification(0, notify);
	}
	
	/**
	 * 系统通知
	 * 
	 * @param identity 
	 * @param id 当identity为null时，用来区分系统通知
	 * @param notify
	 */
	public static void showNotification(String identity, int id, Notification notify) {
		if ( mNotificationMgr == null ) {
			mNotificationMgr = (NotificationManager)SameApplication.sameApp.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// 判断设置里，消息不提醒，则不提醒
		boolean notReceivePushMsg = PreferencesUtils.getPrefs(SameApplication.sameApp).getBoolean("key_not_receive_push_message", false);
		// The notification is still posted, only without sound or vibration. Setting defaults to 0
		// also drops any default lights.
		if(notReceivePushMsg){
			notify.defaults = 0;
			notify.sound = null;
			notify.vibrate = null;
		}
		// With a null identity the untagged notify is used, so only the id tells notifications
		// apart.
		if(identity == null){
			mNotificationMgr.notify(id, notify);
		}else{
			mNotificationMgr.notify(identity, id, notify);
		}
	}
	
	public static void showNotification(int id, Notification notify) {
		showNotification(null, id, notify);
	}
	
	public static void cancelNotification(String identity, int id){
		if ( mNotificationMgr == null ) {
			mNotificationMgr = (NotificationManager)SameApplication.sameApp.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationMgr.cancel(identity, id);
	}
	
	public static void cancelNotification(int id){
		cancelNotification(null, id);
	}
	
	public static void cancelAllNotification(){
		if ( mNotificationMgr == null ) {
			mNotificationMgr = (NotificationManager)SameApplication.sameApp.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationMgr.cancelAll();
	}
	
	/**
	 * 通知
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void showMessageNotify(Context context, String title,String msg){
		// Title and message are also placed in the custom layout set below, which takes over the
		// content area.
		Notification notification = new Notification.Builder(context)
		.setSmallIcon(R.drawable.logo)
		.setContentTitle(msg)
		.getNotification();
		
		// Replaces the icon set through the builder.
		notification.icon = R.drawable.same_icon_30_30;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Auto-cancel removes the notification when tapped, and show-lights enables the LED.
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;
		
		RemoteViews msgRv = new RemoteViews(context.getPackageName(), R.layout.layout_notification_msg);
		msgRv.setTextViewText(R.id.msg_title, title);
		msgRv.setTextViewText(R.id.msg, msg);
		
		notification.contentView = msgRv;
		// The fixed id NOTIFY_ID_MESSAGE means a new message replaces the one already shown
		// instead of stacking.
		NotificationUtils.showNotification(NotificationUtils.NOTIFY_ID_MESSAGE,notification);
		
	}
}
