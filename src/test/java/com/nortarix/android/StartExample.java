/*
 * Prints the first screen a user reaches from the launcher activity and saves a picture of it; it
 * asserts nothing. It empties the stub backend, builds NewHomepageActivity, lets the app run, and
 * follows one started activity if the home asked for one. It then lists the visible texts and
 * renders the decor view with native graphics into a PNG under target.
 */
package com.nortarix.android;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.nortarix.android.activity.NewHomepageActivity;

/**
 * The start, as a user starts the app: backend stand-in, the manifest's launcher, the first screen.
 * Run: mvn -B -ntp test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + AppRun.backend().url());
        Activity screen = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        AppRun.settle(3000);
        // Only one hand-off is followed; a screen that starts yet another activity stays
        // unfollowed.
        Activity next = AppRun.followStartedActivity();
        if (next != null) {
            screen = next;
            AppRun.settle(3000);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String t : AppRun.texts(root)) {
            System.out.println("  " + t);
        }
        // Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
        // height from a view that was never laid out.
        Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
