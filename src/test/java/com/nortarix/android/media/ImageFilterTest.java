/*
 * Checks the photo editing screen's confirm action with no filter applied. A 400x300 red bitmap is
 * written as a JPEG to the external cache dir, and its file URI and default ImageRequestOptions
 * start ImageFilterActivity. After the screen has settled and is still open, the right action-bar
 * button must finish it. It must return RESULT_OK, the same image URI and a crop rectangle
 * spanning the whole width.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.Abstract;
import com.nortarix.android.activity.ImageFilterActivity;

/** Crop a photo for a picture post (the GPUImage filters need OpenGL, which the host has not). */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    @Before
    public void setUp() {
        MediaRun.start(AppRun.backend());
    }

    @Test
    public void theUnfilteredPhotoComesBackWithItsCrop() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.jpg");
        // The photo is not square, 400 wide by 300 high, so a crop's width and height can differ.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        String uri = Uri.fromFile(photo).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageFilterActivity.class)
                .putExtra("image_uri", uri).putExtra("options", new Abstract.ImageRequestOptions());
        Activity filter = Robolectric.buildActivity(ImageFilterActivity.class, intent).setup().get();
        AppRun.settle(200);
        // The screen must still be open before the click, so the finish checked below comes from
        // the click and not from setup.
        assertFalse(filter.isFinishing());

        filter.findViewById(R.id.action_bar_right_tv).performClick();

        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals(uri, shadowOf(filter).getResultIntent().getStringExtra("image_uri"));
        RectF crop = shadowOf(filter).getResultIntent().getParcelableExtra("rec-data");
        // The crop is compared with 1 and not with 400, so it is in fractions of the photo; a
        // width of 1 within 0.01 means the full 400 pixels.
        assertEquals("the whole width of the photo", 1, crop.width(), 0.01);
    }
}
