/*
 * Static helpers that build Intents and start activities, activities for a result, and fragments.
 * Two of them send the user to the not-logged-in homepage as the only screen left in the task, and
 * one of those also passes a reason string.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.nortarix.android.activity.HomepageNotLoginWXActivity;

public class ActivityUtils {

    public static void startNoLoginActivity(Context context) {
        Intent homeIntent = new Intent(context, HomepageNotLoginWXActivity.class);
        // NEW_TASK allows a start from a non-activity context. Combined with CLEAR_TASK, it
        // removes the existing task, so Back cannot return to screens that were open before.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(homeIntent);
    }

    public static void startNoLoginActivityOnFroceLogout(Context context, String message) {
        Intent homeIntent = new Intent(context, HomepageNotLoginWXActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The target reads the message from the "reason" extra.
        homeIntent.putExtra("reason", message);
        context.startActivity(homeIntent);
    }

    public static void start(Context context, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }
    public static void start(Context context, Intent intent) {
        context.startActivity(intent);
    }
    /**
     * The result comes back to this activity's onActivityResult with the same requestCode.
     */
    public static void startForResult(@NonNull final Activity activity, int requestCode, @NonNull Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }
    /**
     * The result goes to the fragment's onActivityResult rather than the host activity's.
     */
    public static void startForResult(@NonNull final Fragment fragment, int requestCode, @NonNull Intent intent) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public static Intent prepareIntent(Context context, Class<? extends Activity> cls) {
        return new Intent(context, cls);
    }


    public static Fragment newInstance(Context ctx, Class<? extends Fragment> cls) {
        // Fragment.instantiate builds the fragment through its public no-argument constructor,
        // which the class must have.
        return Fragment.instantiate(ctx, cls.getName());
    }
    public static Fragment newInstance(Context ctx, Class<? extends Fragment> cls, Bundle args) {
        // The bundle becomes the fragment's arguments.
        return Fragment.instantiate(ctx, cls.getName(), args);
    }
}
