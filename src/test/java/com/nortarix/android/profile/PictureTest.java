/*
 * Walks an avatar change from settings through the app's own gallery and filter screen to the
 * upload. A temporary 400x300 PNG is written to disk and served by a one-picture media provider.
 * Each screen is built from the intent the previous one started for a result, and each result is
 * passed back by hand. The test ends when the backend's avatar for the user points at a newly
 * stored file.
 */
package com.nortarix.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ImageFilterActivity;
import com.nortarix.android.activity.SettingsActivity;
import com.nortarix.android.thirdlib.luminous.pick.CustomGalleryActivity;

import stubs.Backend;

/** A picture picked in the app's gallery, cropped, uploaded and made the avatar. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /** The phone's media store, holding one picture. */
    public static class Pictures extends ProfileRun.QueryOnlyProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the path before
         * registering it.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME});
            // Every query, whatever its URI or selection, returns this single row with the
            // picture's path, id 1 and a camera bucket.
            c.addRow(new Object[]{path, 1, "camera", "相机"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a PNG type, matching the file the test writes.
            return "image/png";
        }
    }

    @Test
    public void aPicturePickedInTheGalleryIsUploadedAsTheAvatar() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = ProfileRun.login(b, "小明", null);
        File png = File.createTempFile("picture", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        Pictures.path = png.getAbsolutePath();
        // Registered under the "media" authority that MediaStore URIs use, so the gallery's
        // queries land here.
        Robolectric.setupContentProvider(Pictures.class, "media");

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.user_avatar_niv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();

        // the gallery lists the camera first, then the picture; the filter screen crops it
        Activity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(pick.intent)).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        assertEquals(2, grid.getAdapter().getCount());
        // Two items for one picture: position 0 is the camera entry, so position 1 is the picture.
        grid.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult filter = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(ImageFilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        Activity crop = Robolectric.buildActivity(ImageFilterActivity.class, new Intent(filter.intent)).setup().get();
        crop.findViewById(R.id.action_bar_right_tv).performClick();
        // The crop result is handed to the gallery, which is then expected to finish and pass its
        // own result on to settings.
        shadowOf(gallery).receiveResult(filter.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(gallery.isFinishing());
        shadowOf(settings).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        String before = u.avatar;
        // The old avatar URL is kept so the wait ends on any change; the new one must be the
        // backend's /files/ URL with a key the backend stores.
        ProfileRun.settleUntil(() -> !before.equals(u.avatar));
        String key = u.avatar.substring(u.avatar.lastIndexOf('/') + 1);
        assertEquals(b.url() + "/files/" + key, u.avatar);
        assertTrue(b.files.containsKey(key));
    }
}
