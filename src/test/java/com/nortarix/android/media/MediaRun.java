package com.nortarix.android.media;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.MyLikeMusicActivity;
import com.nortarix.android.service.DownloadService;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.service.radio.HeyRadioService;

import stubs.Backend;
import stubs.MediaRoutes;

/** The system's part for the media jobs: services started and bound as the system would, a media player that plays. */
final class MediaRun {

    private static final Map<Class<?>, Service> sServices = new HashMap<Class<?>, Service>();

    private MediaRun() {
    }

    /** A fresh stand-in with a user logged in on this phone, and the system below. */
    static Backend.User start(Backend b) {
        MediaRoutes.reset();
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        AppRun.loginAs(me);
        system();
        return me;
    }

    /** Creates the app's media services and lets binds reach them; every source plays for 30 s. */
    static void system() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> cls : new Class[]{PlaybackService.class, HeyRadioService.class, DownloadService.class}) {
            Service s = Robolectric.buildService(cls).create().get();
            sServices.put(cls, s);
            Intent i = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), s.onBind(i));
        }
        // 在 Wi-Fi 下
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // 画面按帧在看得到的时间里刷新（否则一直在动的画面会让时钟一口气跑完）
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        return (T) sServices.get(cls);
    }

    /** The liked-music screen, once it shows every song titled in titles. */
    static Activity likedMusic(String... titles) {
        Activity screen = Robolectric.buildActivity(MyLikeMusicActivity.class).setup().get();
        settleUntil(() -> AppRun.texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(titles)), 5000);
        return screen;
    }

    /** Lets the app run until done holds; returns done's last answer. */
    static boolean settleUntil(BooleanSupplier done, long maxMs) {
        // network answers take real time too: at least maxMs of app time, and up to 10 s of real time
        long realEnd = System.nanoTime() + 10_000_000_000L;
        for (long t = 0; (t < maxMs || System.nanoTime() < realEnd) && !done.getAsBoolean(); t += 100) {
            AppRun.settle(100);
            deliverStartedServices();
        }
        return done.getAsBoolean();
    }

    /** Hands each intent the app passed to startService to its service. */
    static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            for (Service s : sServices.values()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(s.getClass().getName())) {
                    s.onStartCommand(i, 0, 1);
                }
            }
        }
    }

    /** Clicks the view under root that shows text. */
    static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** A request to the stand-in as the user's other device would send it; returns the body. */
    static String call(Backend b, Backend.User user, String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(b.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + user.token);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
