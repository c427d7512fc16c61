/*
 * Checks the session beyond a plain log-in: the tabs and back key of the not-logged-in home, and
 * the device's own IP fetched once. It also covers a log-out forced by a token the backend no
 * longer matches, a log-out chosen in the settings, deep links handled by SameUrlHandler, and a
 * server action shown as choices after log-in. Each test starts from AccountRun.fresh, and most
 * store or create a session before building a screen directly.
 */
package com.nortarix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChangePasswordActivity;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.HomepageNotLoginWXActivity;
import com.nortarix.android.activity.LoginBottomFragment;
import com.nortarix.android.activity.SettingsActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** The session: the not-logged-in home, the own IP, forced and chosen log-out, deep links, server-driven actions. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void theNotLoggedInHomeSwitchesBetweenRegisterAndLogInAndBackLeaves() throws Exception {
        AccountRun.fresh();
        HomepageNotLoginWXActivity home = AccountRun.home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        home.findViewById(R.id.login_tv).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.regist_tv).performClick();
        assertEquals(0, pager.getCurrentItem());

        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theOwnIpIsFetchedOnceAndKept() throws Exception {
        Backend b = AccountRun.fresh();
        AccountRun.home();
        AccountRun.settleUntil(() -> b.calls.stream().anyMatch(c -> c.path.equals("/ip.php")));
        // 300 ms more after the first call lets its reply arrive before a second home opens; a
        // count of one shows the second home reused the kept IP.
        AppRun.settle(300);
        AccountRun.home();
        assertEquals(1, b.calls.stream().filter(c -> c.path.equals("/ip.php")).count());
    }

    @Test
    public void aLostSessionLogsOutWithTheReason() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小明", "+86-13800000000", null, "secret1");
        AppRun.loginAs(user);
        // Clearing the token on the backend's user leaves the app's stored session holding a token
        // the backend no longer matches.
        user.token = null; // the server no longer knows this session
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.old_psw_et)).setText("secret1");
        ((EditText) change.findViewById(R.id.new_psw_et)).setText("newpass2");
        ((EditText) change.findViewById(R.id.new_ensure_psw_et)).setText("newpass2");
        change.findViewById(R.id.action_bar_right_tv).performClick();

        // The rejected password change must send the app to the not-logged-in home with a dialog
        // asking for a new log-in, and must leave the password unchanged.
        Activity home = AccountRun.next();
        assertEquals(HomepageNotLoginWXActivity.class, home.getClass());
        assertFalse(LocalUserInfoUtils.isLogin());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("请重新登录"));
        assertEquals("secret1", user.password);
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小明", "+86-13800000000", null, "secret1");
        // The token is copied before log-out so it can be compared with the user's token
        // afterwards, which must have changed.
        String token = user.token;
        AppRun.loginAs(user);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The wait until the push alias is set gives the log-out an alias to remove.
        AccountRun.settleUntil(() -> !AccountRun.pushAliases().isEmpty());
        assertTrue(AccountRun.pushAliases().contains(String.valueOf(user.id)));
        settings.findViewById(R.id.exit_account_tv).performClick();
        // Log-out asks for confirmation first; the latest dialog is that confirmation, and its
        // confirm text is tapped.
        AccountRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");

        Activity home = AccountRun.next();
        assertEquals(HomepageNotLoginWXActivity.class, home.getClass());
        assertFalse(LocalUserInfoUtils.isLogin());
        assertNotEquals("the server ended the session", token, user.token);
        AccountRun.settleUntil(() -> AccountRun.pushAliases().isEmpty());
        assertTrue("pushes no longer reach the user on this phone", AccountRun.pushAliases().isEmpty());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        Backend b = AccountRun.fresh();
        AppRun.loginAs(b.addUser("小明", "+86-13800000000", null, "secret1"));
        Activity from = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppRun.settle(300);
        // Clearing the queue drops intents the settings screen started while settling, so next()
        // sees only those the links start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        SameUrlHandler.handleUrl(from, Uri.parse("same2.0://user/1000"), false);
        Activity profile = AccountRun.next();
        assertEquals(UserInfoActivity.class, profile.getClass());
        assertFalse(profile.isFinishing());
        SameUrlHandler.handleUrl(from, Uri.parse("same2.0://channel/7"), false);
        Activity channel = AccountRun.next();
        assertEquals(ChannelInfoActivity.class, channel.getClass());
        // A samewebview- link opens WebViewActivity for a result from the given activity, with
        // that prefix dropped so the intent data is the plain http URL.
        SameUrlHandler.handleUrl(from, Uri.parse("samewebview-http://app.example/rules.html"), false);
        Intent web = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.example/rules.html", web.getDataString());
    }

    @Test
    public void aServerActionAsksAndOpensTheChosenLink() throws Exception {
        Backend b = AccountRun.fresh();
        Backend.User user = b.addUser("小明", "+86-13800000000", null, "secret1");
        // The action is queued on the backend before log-in; it must show after log-in as a dialog
        // with the body text and one option whose url is the user's own profile link.
        b.actions.add(new JsonParser().parse("{type:'choices', id:'welcome', body:{content_type:'text/plain', text:'欢迎回来'},"
                + " options:[{title:'看看我的主页', url:'same2.0://user/" + user.id + "'}]}").getAsJsonObject());
        HomepageNotLoginWXActivity home = AccountRun.home();
        home.findViewById(R.id.login_tv).performClick();
        Fragment login = AccountRun.page(home, LoginBottomFragment.class);
        ((EditText) login.getView().findViewById(R.id.login_username_et)).setText("13800000000");
        ((EditText) login.getView().findViewById(R.id.login_password_et)).setText("secret1");
        login.getView().findViewById(R.id.next_step_tv).performClick();
        AccountRun.settleUntil(() -> LocalUserInfoUtils.isLogin());
        // Clearing the started intents after log-in removes the home's hand-off, so the next
        // intent read is the one the option tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // The dialog is taken as the latest one, so no other dialog may show after the action's
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("欢迎回来"));
        AccountRun.tap(dialog.getWindow().getDecorView(), "看看我的主页");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("same2.0://user/" + user.id, next.getDataString());
    }
}
