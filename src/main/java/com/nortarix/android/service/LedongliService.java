/*
 * Passes step data between this app and an external service. query() sends the requested fields to
 * a component resolved from the LDL_SERVICE action. onHandleIntent takes the numbers delivered to
 * this service and re-broadcasts them inside the app package to the shared static receiver. The
 * receiver and a delayed fallback both hand the result to the single pending Listener under
 * listenerLock, and whichever runs first clears it. If no matching service is installed, or more
 * than one matches, the caller gets an error callback instead.
 */
package com.nortarix.android.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.DialogUtils;

import java.util.List;

public class LedongliService extends IntentService {

    /**
     * Extra key that carries this app's package name in the outgoing query.
     */
    static final String PACKAGE_NAME = "package_name";
    /**
     * Action used to find the external service; createExplicitFromImplicitIntent turns it into an
     * explicit component before starting it.
     */
    static final String LDL_SERVICE = "cn.ledongli.ldl.ledongliservice";
    /**
     * Extra key that carries the caller's queries string in the outgoing intent.
     */
    static final String QUERY_STRING = "query_ledongli_data";
    /**
     * These keys serve both for reading the incoming extras and for writing the in-app broadcast,
     * so both sides must use the same constants.
     */
    public static final String QUERY_STRING_STEP = "step";
    public static final String QUERY_STRING_CALORIE = "calorie";
    public static final String QUERY_STRING_KM = "km\u200d";
    public static final String QUERY_STRING_TIME = "time";

    /**
     * Action of the in-package broadcast; the static receiver registers for it on the first query.
     */
    public static final String BROADCAST_ACTION = "RECEIVE_STEP";

    public LedongliService() {
        super("LedongliService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing values fall back: step, time and calorie to 0, and km to half a metre per step,
        // e.g. 3000 steps give 3000 * 0.5 / 1000 = 1.5 km.
        int step = intent.getExtras().getInt(QUERY_STRING_STEP);
        float calorie = intent.getExtras().getFloat(QUERY_STRING_CALORIE, 0);
        float km = intent.getExtras().getFloat(QUERY_STRING_KM, step * 0.5f / 1000);
        long time = intent.getExtras().getLong(QUERY_STRING_TIME);

        Intent broadcast = new Intent(BROADCAST_ACTION);
        // Restricting the broadcast to this package keeps it inside the app, where the receiver
        // below picks it up by the same action.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(QUERY_STRING_STEP, step);
        broadcast.putExtra(QUERY_STRING_KM, km);
        broadcast.putExtra(QUERY_STRING_CALORIE, calorie);
        broadcast.putExtra(QUERY_STRING_TIME, time);
        sendBroadcast(broadcast);
    }

    /**
     * 弹出提示安装乐动力的窗口
     * @param activity
     * @param dialogMsg
     */
    public static void showPromptInstallDialog(final Activity activity, String dialogMsg) {
        /////// prompt to show ldl
        DialogUtils.DialogButton onClickListener = new DialogUtils.DialogButton() {
            @Override
            public void onClick(Dialog dialog) {
                // Opens the site with ACTION_VIEW, so a browser or other handler for the URI must
                // be present.
                Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://ledongli.cn/"));
                activity.startActivity(mIntent);
            }

            @Override
            public String getTitle() {
                return activity.getString(R.string.btn_install_ldl);
            }
        };
        DialogUtils.showDialog(activity, activity.getString(R.string.dialog_title_error_ldl),
                dialogMsg, new DialogUtils.DialogButton[] { onClickListener, null});
    }



    /**
     * Turns the implicit service intent into an explicit copy aimed at the single matching
     * service. Returns null when nothing matches. Throws LDLConfigErrorException when more than
     * one service answers the action, because the target would be ambiguous. The copy keeps the
     * original action and extras, so the package name and query string still reach the service.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent)
            throws LDLConfigErrorException {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        Intent explicitIntent = null;
        // Make sure only one match was found
        if (resolveInfo != null && resolveInfo.size() > 0) {
            if (resolveInfo.size() > 1) {
                throw new LDLConfigErrorException("乐动力配置错误，请尝试升级乐动力");
            }
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent. Use the old one for extras and such reuse
            explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit
            explicitIntent.setComponent(component);

        }

        return explicitIntent;
    }

    /**
     * Guards listener and pendingQuery, which the receiver, query() and the delayed fallback all
     * read and clear.
     */
    static Object listenerLock = new Object();
    static Listener listener = null;
    /**
     * Identity token of the latest query. The fallback fires only while it still matches, so a
     * late timer from an earlier query cannot answer a newer one.
     */
    static Object pendingQuery = null;
    /**
     * Set once, so the receiver is registered on the application context a single time and stays
     * registered.
     */
    static boolean receiverHooked = false;
    static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (listenerLock) {
                // A null listener means the query already got its answer or timed out, so a stray
                // broadcast is dropped.
                if (listener != null) {
                    Integer step = intent.getExtras().getInt(QUERY_STRING_STEP, 0);
                    Float calorie = intent.getExtras().getFloat(QUERY_STRING_CALORIE, 0);
                    Float km = intent.getExtras().getFloat(QUERY_STRING_KM, step * 0.5f / 1000);
                    Long time = intent.getExtras().getLong(QUERY_STRING_TIME);
                    LedongliData result = new LedongliData();
                    result.step = step;
                    result.time = time;
                    result.km = km;
                    result.calorie = calorie;
                    listener.onCallback(false, null, result);
                    // Clearing under the lock makes the callback single-shot and frees the slot
                    // for the next query.
                    listener = null;
                }
            }
        }
    };

    /**
     * Uses a default wait of 2100 ms before the fallback reports failure.
     */
    public static void query(final Context context, String queries, Listener callback) {
        query(context, queries, callback, 2100);
    }

    /**
     * Makes callback the only pending listener, arms a timeout, then starts the resolved service
     * with the package name and queries. The callback gets error=false with data from the
     * receiver. It gets error=true with a message on timeout or on a missing or ambiguous service.
     * It gets error=false with a message and null data when another query is still pending.
     */
    public static  void query(final Context context, String queries, Listener callback, int maxWaitTime) {
        final Object token = new Object();
        synchronized (listenerLock) {
            if (!receiverHooked) {
                receiverHooked = true;
                SameApplication.sameApp.registerReceiver(receiver, new IntentFilter(BROADCAST_ACTION));
            }
            if (listener != null) {
                callback.onCallback(false, "获取数据中，请稍候", null);
                return;
            }
            listener = callback;
            pendingQuery = token;
        }

        // below are for backup solution
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                synchronized (listenerLock) {
                    if (listener != null && pendingQuery == token) {
                        listener.onCallback(true, "你需要安装最新版乐动力才能计步打卡哟", null);
                        listener = null;
                    }
                }
            }
        }, maxWaitTime);
        Intent intent_ledongli = new Intent(LDL_SERVICE);
        intent_ledongli.putExtra(PACKAGE_NAME, context.getPackageName());
        intent_ledongli.putExtra(QUERY_STRING, queries);
        try {
            Intent wrapperedIntent = createExplicitFromImplicitIntent(context, intent_ledongli);
            // A null result means no installed service answers LDL_SERVICE.
            if (wrapperedIntent == null) {
                listener.onCallback(true, "你需要安装最新版乐动力才能计步打卡哟", null);
                listener = null;
                return;
            }
            context.startService(wrapperedIntent);
        } catch (LDLConfigErrorException e) {
            listener.onCallback(true, e.getMessage(), null);
            listener = null;
            return;
        }
    }

    static class LDLConfigErrorException extends Exception {
        private static final long serialVersionUID = -567728865771577301L;

        public LDLConfigErrorException(String msg) {
            super(msg);
        }
    }

    /**
     * Plain result holder that the receiver fills from the broadcast extras.
     */
    public static class LedongliData {
        public int step;
        public long time;
        public float km;
        public float calorie;
    }

    /**
     * error is true for a timeout or a missing or ambiguous service; data is non-null only when a
     * broadcast result arrived.
     */
    public interface Listener {
        void onCallback(boolean error, String err_msg, LedongliData data);
    }
}
