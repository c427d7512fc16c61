package com.nortarix.android.profile;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** Helpers for the profile tests. */
final class ProfileRun {

    private ProfileRun() {
    }

    /**
     * A new user of the stand-in with a stored session. The app keeps its session store in a
     * singleton made with the first Application of the JVM, so the session is written there too.
     */
    static Backend.User login(Backend b, String name, String mobile) {
        Backend.User u = b.addUser(name, mobile, null, "secret");
        AppRun.loginAs(u);
        LocalUserInfoUtils session = LocalUserInfoUtils.getSharedInstance();
        session.clear();
        session.setUserToken(u.token);
        session.setUserId(u.id);
        session.setUserName(u.username);
        session.setUserMobile(u.mobile);
        return u;
    }

    /** Lets the app run until done holds (at most about 30 s of app time). */
    static void settleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppRun.settle(100);
        }
    }

    /** The activity started last for a result hands its result back to the one that started it. */
    static void returnResult(Activity caller, Activity started) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Taps the text of the dialog shown last. */
    static void tap(String text) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A request of user to the stand-in, as another device of that user would send it. */
    static void post(Backend b, Backend.User user, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(b.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Token " + user.token);
        if (c.getResponseCode() != 200) {
            throw new AssertionError(path + ": " + c.getResponseCode());
        }
        c.disconnect();
    }

    /** The service the app asked the system for last, by class. */
    static Intent startedService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** A provider of the phone's data that the app only reads: it answers queries, and nothing else. */
    abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
