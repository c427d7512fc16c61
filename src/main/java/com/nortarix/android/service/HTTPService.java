/*
 * Keeps a WebServer thread serving on port 54645 inside a foreground service. onCreate starts the
 * server and shows the ongoing notification, onStartCommand starts a new server when there is none
 * or its thread is no longer alive, and onDestroy stops it.
 */
package com.nortarix.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nortarix.android.R;
import com.nortarix.android.service.webserver.WebServer;
import com.nortarix.android.utils.LogUtils;

public class HTTPService extends Service
{
    static final String TAG = "HTTPService";

    private NotificationManager notifyManager = null;
    private WebServer server = null;
    static final String HTTP_PORT="54645";
    /**
     * Notification id passed to startForeground.
     */
    static final int HTTP_NOTIFICATION_ID = -3;

    @Override
    public void onCreate()
    {
        super.onCreate();

        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startSever();
        startForeground(HTTP_NOTIFICATION_ID, new Notification.Builder(this).setSmallIcon(R.drawable.logo).setContentTitle(getString(R.string.app_name)).getNotification());

    }

    void startSever() {
        server = new WebServer(this, HTTP_PORT, notifyManager);
        server.startThread();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        server.stopThread();
        notifyManager = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (server == null || !server.isAlive()) {
            try {
                // Stopping the old instance is wrapped in a try, so a failure there still leads to
                // a fresh server.
                if (server != null)
                    server.stopThread();
            } catch (Exception e) {
                LogUtils.e(TAG, "err stoping thread", e);
            }
            startSever();
        }
        // START_REDELIVER_INTENT asks the system to restart the service and deliver the last
        // intent again if the process is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
