/*
 * Checks both ways to recover a password from the log-in page, and changing the password from the
 * settings. Results are read from the users the stub backend keeps. forgotPassword opens the
 * log-in page, fills the account, taps the forgot-password view, picks a way by its text in the
 * dialog that follows, and returns the activity the app starts next. Each test waits for the last
 * screen to finish before checking the stored password or, for e-mail, whether the screen stays
 * open.
 */
package com.nortarix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChangePasswordActivity;
import com.nortarix.android.activity.ChangeSettingsActivity;
import com.nortarix.android.activity.FindPasswordUseEmailActivity;
import com.nortarix.android.activity.FindPasswordUsePhoneActivity;
import com.nortarix.android.activity.FindPasswordUsePhoneIdentifyActivity;
import com.nortarix.android.activity.HomepageNotLoginWXActivity;
import com.nortarix.android.activity.LoginBottomFragment;
import com.nortarix.android.activity.SettingsActivity;

import stubs.Backend;

/** Forgotten passwords (by SMS code, by e-mail) and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /** "Forgot password" on the login page of the not-logged-in home, then the way chosen. */
    static Activity forgotPassword(String account, String way) throws Exception {
        HomepageNotLoginWXActivity home = AccountRun.home();
        home.findViewById(R.id.login_tv).performClick();
        Fragment login = AccountRun.page(home, LoginBottomFragment.class);
        ((EditText) login.getView().findViewById(R.id.login_username_et)).setText(account);
        // The way is then chosen in the latest dialog, so this tap must be what opens it.
        login.getView().findViewById(R.id.forget_psw_tv).performClick();
        AccountRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), way);
        return AccountRun.next();
    }

    @Test
    public void resetThePasswordWithAnSmsCode() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小明", "+86-13800000000", null, "secret1");
        // The account typed is the user's number without the +86- prefix the backend stores with
        // it.
        Activity phone = forgotPassword("13800000000", "使用手机找回");
        assertEquals(FindPasswordUsePhoneActivity.class, phone.getClass());
        ((EditText) phone.findViewById(R.id.banding_phone_number_et)).setText("13800000000");
        phone.findViewById(R.id.receive_identifying_code_tv).performClick();

        // Sending the code leads to the code screen, whose code field gets the code the backend
        // recorded under the user's mobile, so no SMS is needed.
        Activity code = AccountRun.next();
        assertEquals(FindPasswordUsePhoneIdentifyActivity.class, code.getClass());
        ((EditText) code.findViewById(R.id.banding_identify_number_et)).setText(b.authCodes.get(user.mobile));
        ((EditText) code.findViewById(R.id.banding_identify_password_et)).setText("newpass1");
        ((EditText) code.findViewById(R.id.banding_identify_password2_et)).setText("newpass1");
        code.findViewById(R.id.identifying_done_tv).performClick();
        // The code screen finishing marks the reply to the reset; the new password is then read
        // from the User object addUser returned.
        AccountRun.settleUntil(code::isFinishing);

        assertEquals("newpass1", user.password);
    }

    @Test
    public void resetThePasswordByEmail() throws Exception {
        Backend b = AccountRun.fresh();
        b.addUser("小红", null, "hong@example.com", "secret2");
        // The account typed here is a phone number; the e-mail screen takes its own address below.
        Activity email = forgotPassword("13800000000", "使用邮箱找回");
        assertEquals(FindPasswordUseEmailActivity.class, email.getClass());
        ((EditText) email.findViewById(R.id.find_psw_use_email_et)).setText("nobody@example.com");
        email.findViewById(R.id.find_psw_commit_tv).performClick();
        // Waits for the /find/password call, then 300 ms more so the reply reaches the screen
        // before it is checked to stay open for an address no user has.
        AccountRun.settleUntil(() -> b.calls.stream().anyMatch(c -> c.path.equals("/find/password")));
        AppRun.settle(300);
        assertTrue("an unknown address keeps the screen open", !email.isFinishing());

        ((EditText) email.findViewById(R.id.find_psw_use_email_et)).setText("hong@example.com");
        email.findViewById(R.id.find_psw_commit_tv).performClick();
        AccountRun.settleUntil(email::isFinishing);
        assertTrue(email.isFinishing());
    }

    @Test
    public void changeThePassword() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小明", "+86-13800000000", null, "secret1");
        // The session is stored before SettingsActivity is built, so the screens opened from it
        // act for this user.
        AppRun.loginAs(user);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.user_info_rl).performClick();
        Activity profile = AccountRun.next();
        assertEquals(ChangeSettingsActivity.class, profile.getClass());
        profile.findViewById(R.id.modify_password_tv).performClick();
        Activity change = AccountRun.next();
        assertEquals(ChangePasswordActivity.class, change.getClass());
        ((EditText) change.findViewById(R.id.old_psw_et)).setText("secret1");
        ((EditText) change.findViewById(R.id.new_psw_et)).setText("newpass2");
        ((EditText) change.findViewById(R.id.new_ensure_psw_et)).setText("newpass2");
        // The action bar's right view submits the old password and the new one entered twice.
        change.findViewById(R.id.action_bar_right_tv).performClick();
        AccountRun.settleUntil(change::isFinishing);

        assertEquals("newpass2", user.password);
    }
}
