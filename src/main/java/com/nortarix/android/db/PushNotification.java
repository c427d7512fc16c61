/*
 * Records push notifications in the notifications table, split into love notifications (love=1)
 * and messages (love=0, with a catalog id). The factory methods set the kind, save the row at once
 * and return it; rows are removed by notification id.
 */
package com.nortarix.android.db;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.nortarix.android.utils.LogUtils;

import java.util.List;

@Table(name = "notifications")
public class PushNotification extends Common {
   
	
	
	private static final String TAG = PushNotification.class.getSimpleName();
	
	@Column(name = "no_id")
	public int notificationId;
	
	@Column(name = "love")
    public int isLove;    // 1.love 0.message
	
	 /**
	  * Indexed for lookups by catalog; only message notifications set it.
	  */
	 @Column(index = true, name = "catalog_id")
	 public String catalogId;
	 
   
    /**
     * isLove starts at 0, so a plainly constructed row counts as a message.
     */
    public PushNotification() {
        super();
        isLove = 0;
    
       
    }

    public PushNotification( int notificationId ) {
        super();
        this.notificationId = notificationId;
        isLove = 0;   
    }
    
    public static List<PushNotification> getLoveNotifications()
    {   	
    	// Any positive love value qualifies, not only 1.
    	return new Select().from(PushNotification.class).where("love > 0").execute();
    }

    public static PushNotification createLovePushNotification(int notificationId)
    {
    	LogUtils.d(TAG, "createLovePushNotification:" + notificationId);

    	PushNotification notification = new PushNotification(notificationId);
    	notification.isLove = 1;
    	notification.save();
    	
		return notification;

    }
    
    public static PushNotification createMessagePushNotification( int notificationId, String catalogId )
    {
    	LogUtils.d(TAG, "createMessagePushNotification:" + notificationId + " , catalogId:" + catalogId);
    	
    	PushNotification notification = new PushNotification(notificationId);
    	notification.isLove = 0;
    	notification.catalogId = catalogId;
    	notification.save();

		return notification;
    }

    public static void deletePushNotificationById( int notificationId )
    {
    	// Removes every row carrying this notification id, since no_id is not declared unique.
    	new Delete().from(PushNotification.class).where("no_id = ?", notificationId ).execute();   	  
    }
   
}
