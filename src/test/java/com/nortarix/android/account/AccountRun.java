package com.nortarix.android.account;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.HomepageNotLoginWXActivity;

import stubs.Backend;

/** What the account tests do as a user: open the not-logged-in home, wait for answers, pick a picture, tap a text. */
final class AccountRun {

    private AccountRun() {
    }

    /** A fresh install: the stand-in emptied and no session kept from an earlier test of this JVM. */
    static Backend fresh() throws Exception {
        return AppRun.backend();
    }

    /** The next screen the app starts, once it has asked for one. */
    static Activity next() throws Exception {
        settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRun.followStartedActivity();
    }

    static HomepageNotLoginWXActivity home() {
        HomepageNotLoginWXActivity home = Robolectric.buildActivity(HomepageNotLoginWXActivity.class).setup().get();
        AppRun.settle(300);
        return home;
    }

    /** The page of the home's bottom pager of exactly this class. */
    static Fragment page(Activity home, Class<?> cls) {
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f.getClass() == cls) {
                return f;
            }
        }
        throw new AssertionError("no " + cls);
    }

    /** Lets the app run until done holds (at most about 30 s of app time). */
    static void settleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppRun.settle(100);
        }
    }

    /** The push aliases of this phone, which the MiPush stand-in keeps on the device for want of a push server. */
    static Set<String> pushAliases() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mipush", Context.MODE_PRIVATE)
                .getStringSet("aliases", new HashSet<String>());
    }

    /** Picks a 300x300 picture in the gallery for a screen that asked for one. */
    static void pickPicture(Activity screen) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the gallery took the request
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent data = new Intent().putExtra("options", pick.intent.getSerializableExtra("options"))
                .putExtra("image_uri", png.getAbsolutePath());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, data);
    }

    /** Taps the visible view showing exactly this text. */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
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
}
