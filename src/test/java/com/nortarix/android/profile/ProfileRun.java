package com.nortarix.android.profile;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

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
}
