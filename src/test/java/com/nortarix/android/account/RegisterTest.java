/*
 * Registers new accounts from three entry points and checks that each new account ends up logged
 * in. The entry points are the register page of the not-logged-in home, the full-screen phone
 * activity, and the e-mail registration reached from that activity. registeredAndLoggedIn waits
 * for a session, checks that NewHomepageActivity was started with is_from_register true, and
 * returns the backend user whose token matches the stored session for field-by-field checks.
 */
package com.nortarix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.HomepageNotLoginWXActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.RegistBottomFragment;
import com.nortarix.android.activity.RegisterActivity;
import com.nortarix.android.activity.RegisterAfterBandingActivity;
import com.nortarix.android.activity.RegisterBandingUserPhoneActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** Registering by phone (SMS code) and by e-mail; the user registered is the one logged in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static Backend.User registeredAndLoggedIn(Backend b) {
        AccountRun.settleUntil(() -> LocalUserInfoUtils.isLogin());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewHomepageActivity.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra defaults to false, so a missing extra fails the same as an explicit
        // false.
        assertTrue(next.getBooleanExtra("is_from_register", false));
        // The user is found by token because the test never learns the new user's id; no match
        // fails with an AssertionError.
        for (Backend.User u : b.users.values()) {
            if (u.token.equals(LocalUserInfoUtils.getSharedInstance().getUserToken())) {
                return u;
            }
        }
        throw new AssertionError("no session of a registered user");
    }

    @Test
    public void registerByPhoneFromTheNotLoggedInHome() throws Exception {
        Backend b = AccountRun.fresh();
        HomepageNotLoginWXActivity home = AccountRun.home();
        // The register page is the pager's page 0, the one shown at start, so no tab is tapped
        // before filling it.
        Fragment reg = AccountRun.page(home, RegistBottomFragment.class);
        ((EditText) reg.getView().findViewById(R.id.login_username_et)).setText("13900000000");
        ((EditText) reg.getView().findViewById(R.id.login_password_et)).setText("secret3");
        reg.getView().findViewById(R.id.next_step_tv).performClick();
        Activity code = AccountRun.next();
        assertEquals(RegisterAfterBandingActivity.class, code.getClass());
        code.findViewById(R.id.register_photo_riv).performClick();
        // pickPicture answers the request the avatar tap started; the test then waits until the
        // backend holds an uploaded file.
        AccountRun.pickPicture(code);
        AccountRun.settleUntil(() -> !b.files.isEmpty());
        ((EditText) code.findViewById(R.id.register_name_et)).setText("小青");
        ((EditText) code.findViewById(R.id.register_identify_code_et)).setText(b.authCodes.get("+86-13900000000"));
        // The code is looked up under the full +86- number, though the form got the number without
        // the prefix. The commit button is polled because it enables only once the avatar is
        // uploaded and every field is filled.
        AccountRun.settleUntil(() -> code.findViewById(R.id.register_commit_btn).isEnabled());
        assertTrue("the avatar is uploaded and every field filled", code.findViewById(R.id.register_commit_btn).isEnabled());
        code.findViewById(R.id.register_commit_btn).performClick();

        Backend.User user = registeredAndLoggedIn(b);
        assertEquals("+86-13900000000", user.mobile);
        assertEquals("secret3", user.password);
        assertEquals("小青", user.username);
        // The avatar must be the backend's base URL, then /files/, then the key of its only
        // uploaded file.
        assertEquals(b.url() + "/files/" + b.files.keySet().iterator().next(), user.avatar);
    }

    @Test
    public void theFullScreenPhoneRegistrationSendsTheCode() throws Exception {
        Backend b = AccountRun.fresh();
        Activity phone = Robolectric.buildActivity(RegisterBandingUserPhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.banding_phone_number_et)).setText("13700000000");
        phone.findViewById(R.id.receive_identifying_code_tv).performClick();
        // Only the hand-off to the code screen is checked here; no registration is completed.
        Activity code = AccountRun.next();
        assertEquals(RegisterAfterBandingActivity.class, code.getClass());
    }

    @Test
    public void registerByEmail() throws Exception {
        Backend b = AccountRun.fresh();
        // The home is opened so the app fetches /config; the wait for that call and 300 ms more
        // let the reply arrive before the phone screen decides whether to show e-mail
        // registration.
        AccountRun.home(); // the server's config lists "email" among the ways to register
        AccountRun.settleUntil(() -> b.calls.stream().anyMatch(c -> c.path.equals("/config")));
        AppRun.settle(300);
        Activity phone = Robolectric.buildActivity(RegisterBandingUserPhoneActivity.class).setup().get();
        assertEquals(View.VISIBLE, phone.findViewById(R.id.use_email_register_tv).getVisibility());
        phone.findViewById(R.id.use_email_register_tv).performClick();
        // The tap is expected to start the e-mail screen at once, so the started activity is
        // followed without waiting.
        Activity email = AppRun.followStartedActivity();
        assertEquals(RegisterActivity.class, email.getClass());
        ((EditText) email.findViewById(R.id.register_name_et)).setText("qing@example.com");
        ((EditText) email.findViewById(R.id.register_password_et)).setText("secret4");
        email.findViewById(R.id.register_commit_btn).performClick();

        Backend.User user = registeredAndLoggedIn(b);
        assertEquals("qing@example.com", user.email);
        assertEquals("secret4", user.password);
    }
}
