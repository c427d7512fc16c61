/*
 * Sends analytic events to a server endpoint, tagging each one with a device id and description
 * produced by JavaScript in a hidden WebView. init loads a bundled HTML page whose script reports
 * those values through JsInterface. When the page finishes loading, inited is set and any events
 * queued before that point are sent. send can dedupe one-time events with a SharedPreferences flag
 * per type and name, then either queues the event or sends it at once. onAppResume records the
 * first-open day and emits the open event and retention events at 1, 7 and 30 days. All state is
 * static and shared across the process.
 */
package com.nortarix.android.utils;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.http.HttpAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class SameAnalyticHelper {
    static final String TAG = "SameAnalyticHelper";
    /**
     * Created lazily on the first doSend, using the application context.
     */
    static HttpAPI.HttpAPIShortcuts http;

    static class Event {
        public String eventType;
        public String eventName;
        /**
         * Separate from eventValueInteger so that a value of 0 can still be sent; only the int
         * overload of sendEvent sets it.
         */
        public boolean eventValueIncluded;
        public int eventValueInteger;
        public String eventValueString;
    }

    static WebView webView;
    /**
     * Set only in onPageFinished. Until then send queues events instead of sending them.
     */
    static boolean inited = false;

    static String analyticDeviceID;
    static String analyticDeviceIDDescription;

    public static String getAnalyticDeviceID() {
        return analyticDeviceID;
    }

    public static String getAnalyticDeviceIDDescription() {
        return analyticDeviceIDDescription;
    }

    public static void init() {
        // Built on the application context. Because it creates and drives a WebView, init must run
        // on the main thread.
        webView = new WebView(SameApplication.sameApp);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //for JS to call Java methods.
        webView.addJavascriptInterface(new JsInterface(), "_jsInterface");
        webView.setWebViewClient(new NBSWebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                // The device id fields hold whatever the page's script set through JsInterface by
                // this point, or null if it set nothing; queued events are sent with those values.
                super.onPageFinished(webView, s);
                LogUtils.i(TAG, "analyticDeviceID: " + analyticDeviceID);
                LogUtils.i(TAG, "analyticDeviceIDDescription: " + analyticDeviceIDDescription);
                inited = true;
                flushQueuedEvents();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Loads the HTML bundled as a raw resource through the android_res file URL.
        webView.loadUrl("file:///android_res/raw/device_id_calculator.html");
    }

    // events sent before the device ID is known are queued here

    static Object queuedEventLock = new Object();
    static ArrayList<Event> queuedEvent;

    static void flushQueuedEvents() {
        synchronized (queuedEventLock) {
            if (queuedEvent != null) {
                // Runs under the same lock as the enqueue in send, so no event can be added while
                // the list is being drained; the queue is then dropped.
                for (Event e : queuedEvent) {
                    doSend(e);
                }
            }
            queuedEvent = null;
        }
    }

    static final String API_VERSION = "1";

    static void doSend(Event event) {
        if (http == null) {
            http = new HttpAPI.HttpAPIShortcuts(SameApplication.sameApp);
        }
        // http.map takes alternating keys and values. The API version and device id fields go
        // under keys made by HttpAPI.additionalHeader rather than as plain parameters.
        Map<String, String> params = http.map("type", event.eventType, "name", event.eventName,
                HttpAPI.additionalHeader("AnalyticAPIVersion"), API_VERSION,
                HttpAPI.additionalHeader("AnalyticDeviceId"), analyticDeviceID,
                HttpAPI.additionalHeader("AnalyticDeviceIdDescription"), analyticDeviceIDDescription);

        if (event.eventValueIncluded) {
            params.put("scalar", Integer.toString(event.eventValueInteger));
        }
        if (event.eventValueString != null) {
            params.put("value", event.eventValueString);
        }

        // The listener is null, so the response and any failure are ignored.
        http.postEmptyDTOTransparent(":analytic:/event", params, null);
    }

    // will be called from JavaScript
    static class JsInterface {
        @JavascriptInterface
        public void setAnalyticDeviceID(String _analyticDeviceID) {
            analyticDeviceID = _analyticDeviceID;
        }

        @JavascriptInterface
        public void setAnalyticDeviceIDDescription(String _analyticDeviceIDDescription) {
            analyticDeviceIDDescription = _analyticDeviceIDDescription;
        }
    }

    static String getEventSentKey(String eventType, String eventName) {
        // For example, type "app" and name "x" give the key "event_sent_app-x".
        return "event_sent_" + eventType + "-" + eventName;
    }

    static boolean isEventSent(String eventType, String eventName) {
        SharedPreferences sp = PreferencesUtils.getPrefs(SameApplication.sameApp);
        return sp.getBoolean(getEventSentKey(eventType, eventName), false);
    }

    static void send(Event event, boolean markAsSent) {
        // With markAsSent an event already flagged is dropped. Otherwise the flag is written
        // before the event is queued or sent, so the flag is set even if the send later fails.
        if (markAsSent) {
            SharedPreferences sp = PreferencesUtils.getPrefs(SameApplication.sameApp);
            if (isEventSent(event.eventType, event.eventName)) {
                return;
            }
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(getEventSentKey(event.eventType, event.eventName), true);
            e.apply();
        }

        synchronized (queuedEventLock) {
            // Checking inited and enqueuing happen under one lock. An event that sees inited false
            // is therefore picked up by the later flush; otherwise it is sent directly, outside
            // the lock.
            if (!inited) {
                if (queuedEvent == null) {
                    queuedEvent = new ArrayList<>();
                }
                queuedEvent.add(event);
                return;
            }
        }
        doSend(event);
    }

    /**
     * Truncates to local midnight of the same day; for example, a timestamp at 15:30 becomes 00:00
     * of that day in the default time zone.
     */
    static long getTodayTime(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static void onAppResume() {
        // Sent with markAsSent true, so this open event goes out only once per stored preferences,
        // not on every resume.
        sendEvent(true, "app", "打开");

        SharedPreferences sp = PreferencesUtils.getPrefs(SameApplication.sameApp);
        String key = "event_app_first_open";
        long firstOpen = sp.getLong(key, 0);
        // A stored 0 means no first open has been recorded yet. The current time is saved, with
        // apply used as a fallback when commit reports failure.
        if (firstOpen == 0) {
            firstOpen = System.currentTimeMillis();
            SharedPreferences.Editor e = sp.edit();
            e.putLong(key, firstOpen);
            if (!e.commit()) {
                e.apply();
            }
        }

        firstOpen = getTodayTime(firstOpen);
        long lastOpen = getTodayTime(System.currentTimeMillis());
        final long ONE_DAY = 86400000L;

        // Compares midnights, not raw times. For example, a first open Monday at 23:00 and a
        // resume Tuesday at 00:10 are one day apart and trigger the 1-day event. The checks are
        // nested, and each event is flagged, so each milestone is sent once.
        if (lastOpen >= firstOpen + ONE_DAY) {
            sendEvent(true, "app", "留存-1日");
            if (lastOpen >= firstOpen + 7 * ONE_DAY) {
                sendEvent(true, "app", "留存-7日");
                if (lastOpen >= firstOpen + 30 * ONE_DAY) {
                    sendEvent(true, "app", "留存-30日");
                }
            }
        }
    }

    public static void sendEvent(boolean markAsSent, String eventType, String eventName) {
        Event e = new Event();
        e.eventType = eventType;
        e.eventName = eventName;
        send(e, markAsSent);
    }

    public static void sendEvent(boolean markAsSent, String eventType, String eventName, String eventValue) {
        Event e = new Event();
        e.eventType = eventType;
        e.eventName = eventName;
        e.eventValueString = eventValue;
        send(e, markAsSent);
    }

    public static void sendEvent(boolean markAsSent, String eventType, String eventName, int eventValue) {
        Event e = new Event();
        e.eventType = eventType;
        e.eventName = eventName;
        e.eventValueInteger = eventValue;
        // Marks the int as present so that even 0 is sent as "scalar".
        e.eventValueIncluded = true;
        send(e, markAsSent);
    }
}
