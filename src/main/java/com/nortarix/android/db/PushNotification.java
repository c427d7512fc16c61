package com.nortarix.android.db;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.nortarix.android.utils.LogUtils;

import java.util.List;

/**
 * love is 1 for a love notification and 0 for a message notification.
 */
@Table(name = "notifications")
public class PushNotification extends Common {
   
	
	
	private static final String TAG = PushNotification.class.getSimpleName();
	
	@Column(name = "no_id")
	public int notificationId;
	
	@Column(name = "love")
    public int isLove;    // 1.love 0.message
	
	 /**
	  * catalog_id is set only on message notifications.
	  */
	 @Column(index = true, name = "catalog_id")
	 public String catalogId;
	 
   
    public PushNotification() {
        super();
        isLove = 0;
    
       
    }

    public PushNotification( int PushNotificationId ) {
        super();
        notificationId = PushNotificationId;
        isLove = 0;   
    }
    
    /**
     * Returns love notifications of every notification id.
     */
    public static List<PushNotification> getLoveNotifications()
    {   	
    	return new Select().from(PushNotification.class).where("love > 0").execute();
    }

    public static PushNotification createLovePushNotification(int PushNotificationId)
    {
    	LogUtils.d(TAG, "createLovePushNotification:" + PushNotificationId);

    	PushNotification PushNotification = new PushNotification(PushNotificationId);
    	PushNotification.isLove = 1;
    	PushNotification.save();
    	
		return PushNotification;

    }
    
    public static PushNotification createMessagePushNotification( int PushNotificationId, String catalogId )
    {
    	LogUtils.d(TAG, "createMessagePushNotification:" + PushNotificationId + " , catalogId:" + catalogId);
    	
    	PushNotification PushNotification = new PushNotification(PushNotificationId);
    	PushNotification.isLove = 0;
    	PushNotification.catalogId = catalogId;
    	PushNotification.save();

		return PushNotification;
    }

    /**
     * Removes every row with this notification id, love and message alike.
     */
    public static void deletePushNotificationById( int PushNotificationId )
    {
    	new Delete().from(PushNotification.class).where("no_id = ?", PushNotificationId ).execute();   	  
    }
   
}
