/*
 * Logs in through the log-in page of the not-logged-in home's pager, once with a phone number and
 * once with an e-mail address, for users added to the stub backend. Each test fills the fields,
 * taps the next-step view and waits until LocalUserInfoUtils reports a session. assertLoggedInAs
 * then compares the stored token and id with the backend user's and checks that
 * NewHomepageActivity was started.
 */
package com.nortarix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.R;
import com.nortarix.android.activity.HomepageNotLoginWXActivity;
import com.nortarix.android.activity.LoginBottomFragment;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** Logging in from the not-logged-in home: phone and e-mail (WeChat: WeChatTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static void assertLoggedInAs(Backend.User user) {
        assertEquals(user.token, LocalUserInfoUtils.getSharedInstance().getUserToken());
        assertEquals(user.id, LocalUserInfoUtils.getSharedInstance().getUserId());
        // getNextStartedActivity takes the intent off the queue, so the hand-off can be checked
        // only once per test.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(NewHomepageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小明", "+86-13800000000", null, "secret1");
        HomepageNotLoginWXActivity home = AccountRun.home();
        // The log-in tab is tapped first so the pager shows the log-in page before its fields are
        // filled.
        home.findViewById(R.id.login_tv).performClick();
        Fragment login = AccountRun.page(home, LoginBottomFragment.class);
        ((EditText) login.getView().findViewById(R.id.login_username_et)).setText("13800000000");
        ((EditText) login.getView().findViewById(R.id.login_password_et)).setText("secret1");
        login.getView().findViewById(R.id.next_step_tv).performClick();
        AccountRun.settleUntil(() -> LocalUserInfoUtils.isLogin());
        assertLoggedInAs(user);
        // The push alias can be set after the session, so the test waits again; the set must hold
        // only the user id as a string, for example {"1"} for id 1.
        AccountRun.settleUntil(() -> !AccountRun.pushAliases().isEmpty());
        assertEquals("pushes reach the user on this phone", Collections.singleton(String.valueOf(user.id)), AccountRun.pushAliases());
    }

    @Test
    public void logInWithEmail() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小红", null, "hong@example.com", "secret2");
        HomepageNotLoginWXActivity home = AccountRun.home();
        home.findViewById(R.id.login_tv).performClick();
        Fragment login = AccountRun.page(home, LoginBottomFragment.class);
        // The log-in type view is tapped before an e-mail address is typed; the phone test leaves
        // this step out.
        login.getView().findViewById(R.id.login_type_tv).performClick();
        ((EditText) login.getView().findViewById(R.id.login_username_et)).setText("hong@example.com");
        ((EditText) login.getView().findViewById(R.id.login_password_et)).setText("secret2");
        login.getView().findViewById(R.id.next_step_tv).performClick();
        AccountRun.settleUntil(() -> LocalUserInfoUtils.isLogin());
        assertLoggedInAs(user);
    }
}
