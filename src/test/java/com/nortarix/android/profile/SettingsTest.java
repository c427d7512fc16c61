/*
 * Drives the settings screens of a logged-in user in Robolectric and checks both what the screen
 * shows and what the backend stored. Each test logs a user in through ProfileRun.login, builds one
 * activity with setup(), clicks rows or fills dialogs, and then polls with ProfileRun.settleUntil,
 * because the app's requests finish asynchronously. The update test sets two system properties
 * before its second check and clears them in a finally block, so they cannot leak into other tests
 * running in the same JVM.
 */
package com.nortarix.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.AboutSameActivity;
import com.nortarix.android.activity.ChangeSettingsActivity;
import com.nortarix.android.activity.NotifySettingsActivity;
import com.nortarix.android.activity.PrivacySettingsActivity;
import com.nortarix.android.activity.SettingsActivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.utils.VersionUtils;

import stubs.Backend;
import stubs.ProfileRoutes;

/** The settings screens of a logged-in user: home, name, push, privacy, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The email is set only on the backend user and not in the local session, so seeing it on the
     * settings home shows that the profile came from the backend.
     */
    private Backend.User login(Backend b) {
        Backend.User u = ProfileRun.login(b, "小明", "+86-13800000000");
        u.email = "ming@example.com";
        return u;
    }

    @Test
    public void settingsHomeShowsTheServersProfileAndSendsTheTimezone() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = login(b);
        // setup() runs create, start and resume. The test expects the activity to have asked the
        // system for the draft service by then, and startedService reads that request from the
        // queue.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // the time zone goes out through the draft service, which the system starts
        Intent service = ProfileRun.startedService(SendDraftService.class);
        // Robolectric records started services but never runs them, so the test builds the service
        // from the queued intent and delivers one start command by hand, with flags 0 and start id
        // 1.
        Robolectric.buildService(SendDraftService.class, service).create().startCommand(0, 1);
        // Waits for two separate asynchronous results: the backend recording a timezone and the
        // email appearing on screen. settleUntil returns quietly after 300 rounds, so a timeout
        // shows up as a failed assert below.
        ProfileRun.settleUntil(() -> u.timezone != null && AppRun.texts(settings.getWindow().getDecorView()).contains(u.email));

        assertTrue(AppRun.texts(settings.getWindow().getDecorView()).containsAll(
                Arrays.asList("小明", "ming@example.com", "+86-13800000000")));
        // The value sent must be the JVM's default zone ID; for example, if the default is
        // Asia/Shanghai, the backend user holds exactly that string.
        assertEquals(TimeZone.getDefault().getID(), u.timezone);
    }

    @Test
    public void aNewNameIsSavedAndShown() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = login(b);
        // The activity takes the current name from the user_name extra.
        Intent intent = new Intent().putExtra("user_name", "小明");
        Activity change = Robolectric.buildActivity(ChangeSettingsActivity.class, intent).setup().get();

        // The click opens an input dialog, so getLatestDialog must be read after it; read earlier,
        // it would return whatever dialog was shown before.
        change.findViewById(R.id.modify_user_name_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_et)).setText("大明");
        dialog.findViewById(R.id.btn_send).performClick();
        ProfileRun.settleUntil(() -> AppRun.texts(change.getWindow().getDecorView()).contains("大明"));

        // The backend user object is updated in place when the app's change request arrives, so
        // its field can be read directly.
        assertEquals("大明", u.username);
        assertTrue(AppRun.texts(change.getWindow().getDecorView()).contains("大明"));
        // finish runs before the result is read, so whatever the activity does on leaving has
        // happened; the is_setting_Changed flag is what the caller receives.
        change.finish();
        assertTrue(shadowOf(change).getResultIntent().getBooleanExtra("is_setting_Changed", false));
    }

    @Test
    public void thePhoneRowOpensTheBindPageOnce() throws Exception {
        login(AppRun.backend());
        Activity change = Robolectric.buildActivity(ChangeSettingsActivity.class, new Intent().putExtra("user_name", "小明")).setup().get();

        change.findViewById(R.id.modify_phone_row).performClick();

        assertEquals(WebViewActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        // The queue must be empty after the single start. Handling the click twice would leave a
        // second WebViewActivity start, and this assert would fail.
        assertNull(shadowOf(change).getNextStartedActivity());
    }

    @Test
    public void turningThePushSoundOffIsSentWithTheOtherSwitches() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = login(b);
        Activity notify = Robolectric.buildActivity(NotifySettingsActivity.class).setup().get();
        // Waits for the activity's first request to reach the backend, so the click below acts on
        // the loaded switch states rather than on defaults.
        ProfileRun.settleUntil(() -> b.calls.size() > 0);

        notify.findViewById(R.id.toggle_push_msg_sound_rl).performClick();
        // informConfig returns null until the app posts a config for this user.
        ProfileRun.settleUntil(() -> ProfileRoutes.informConfig(u.id) != null);

        assertFalse(((CheckBox) notify.findViewById(R.id.toggle_push_msg_sound_cb)).isChecked());
        // All three switches are posted together, not only the one that changed, and the
        // comparison is on the exact JSON text, so the key order and the 0/1 values both matter.
        assertEquals("{\"push\":0,\"shock\":1,\"voice\":0}", ProfileRoutes.informConfig(u.id).toString());
    }

    @Test
    public void forbiddingAvatarDownloadShowsWhatTheServerStored() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = login(b);
        Activity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        CheckBox allow = (CheckBox) privacy.findViewById(R.id.allow_download_mu_avatar_cb);
        // Waits for the loaded setting to check the box, so the click below turns it off rather
        // than on.
        ProfileRun.settleUntil(allow::isChecked);

        privacy.findViewById(R.id.allow_download_my_avatar_rl).performClick();
        ProfileRun.settleUntil(() -> !allow.isChecked());

        // 0 is the backend's stored value for forbidding avatar download.
        assertEquals(0, ProfileRoutes.allowDownload(u.id));
        assertFalse(allow.isChecked());
    }

    @Test
    public void checkingForAnUpdateSaysTheAppIsCurrentOrOffersTheNewerRelease() throws Exception {
        Backend b = AppRun.backend();
        login(b);
        Activity about = Robolectric.buildActivity(AboutSameActivity.class).setup().get();

        about.findViewById(R.id.check_update_tv).performClick();
        // A single 100 ms settle is enough here; the expected toast text comes from the app's own
        // string resource.
        AppRun.settle(100);

        assertEquals(about.getString(R.string.toast_no_need_update), ShadowToast.getTextOfLatestToast());

        // a newer release comes out
        System.setProperty("nortarix.update.version", String.valueOf(VersionUtils.getVersionCode() + 1));
        System.setProperty("nortarix.update.log", "修复了播放问题");
        // The properties are cleared in finally, so a failed assert cannot leave a pending release
        // behind for later tests.
        try {
            about.findViewById(R.id.check_update_tv).performClick();
            AppRun.settle(100);
            List<String> texts = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(texts.containsAll(Arrays.asList("发现新版本", "修复了播放问题")));
            // Confirming the dialog starts the download, which the test expects to be reported by
            // a notification.
            ProfileRun.tap("确定");
            List<Notification> shown = shadowOf((NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            // Matches any notification whose title contains the new code as text, for example
            // "43".
            assertTrue("the download of the new version is reported", shown.stream().anyMatch(
                    n -> shadowOf(n).getContentTitle().toString().contains(String.valueOf(VersionUtils.getVersionCode() + 1))));
        } finally {
            System.clearProperty("nortarix.update.version");
            System.clearProperty("nortarix.update.log");
        }
    }
}
