/*
 * Drives a WeChat account flow under Robolectric from first login to a repeat login. A package
 * registered with the shadow package manager makes the app see WeChat as installed, and
 * logInWithWeChat then taps through the login sheet until the app reports a session. After the
 * first login, the backend's single user must own the stored token. The profile screen must
 * prefill the WeChat nickname, upload a picked picture as the avatar, and save the new name in
 * both the backend and the local user store before the home opens. Logging out in settings and
 * logging in again must reuse that same user and token.
 */
package com.nortarix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.R;
import com.nortarix.android.activity.HomepageNotLoginWXActivity;
import com.nortarix.android.activity.LoginBottomFragment;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.RegisterAfterBandingWXActivity;
import com.nortarix.android.activity.SettingsActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** Logging in with WeChat (the stand-in plays an installed WeChat), completing the new profile (avatar and name), and coming back. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    @Test
    public void aNewWeChatUserLogsInCompletesTheProfileAndLaterLogsInAgainToTheHome() throws Exception {
        // b exposes the backend's users and uploaded files, which the assertions below read
        // directly instead of going through the app.
        Backend b = AccountRun.fresh();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        // Registering a package with the WeChat package name is what lets the app find WeChat
        // installed and offer its login path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        logInWithWeChat(AccountRun.home());

        // Taking the first value assumes the login created exactly one user; with no user the
        // iterator throws NoSuchElementException.
        Backend.User user = b.users.values().iterator().next();
        assertEquals(user.token, LocalUserInfoUtils.getSharedInstance().getUserToken());
        Activity profile = AccountRun.next();
        assertEquals(RegisterAfterBandingWXActivity.class, profile.getClass());
        // Despite its id, this field holds the editable name, prefilled from the WeChat nickname
        // as the next assertion checks.
        EditText name = (EditText) profile.findViewById(R.id.register_identify_code_et);
        assertEquals(user.wechatNickname, name.getText().toString());

        profile.findViewById(R.id.register_photo_rniv).performClick();
        AccountRun.pickPicture(profile);
        // True once some stored file key k turns into a URL equal to the avatar: with key "a1",
        // b.url() + "/files/a1" must be exactly user.avatar.
        BooleanSupplier uploaded = () -> b.files.keySet().stream().anyMatch(k -> (b.url() + "/files/" + k).equals(user.avatar));
        AccountRun.settleUntil(uploaded);
        assertTrue("the picked picture is uploaded and set as the avatar", uploaded.getAsBoolean());

        name.setText("阿青");
        profile.findViewById(R.id.register_commit_btn).performClick();
        // The wait watches the local store; the backend record is asserted right after it, so both
        // sides must hold the new name.
        AccountRun.settleUntil(() -> "阿青".equals(LocalUserInfoUtils.getSharedInstance().getUsername()));
        assertEquals("阿青", user.username);
        assertEquals("阿青", LocalUserInfoUtils.getSharedInstance().getUsername());
        assertEquals(NewHomepageActivity.class, AccountRun.next().getClass());

        // log out in the settings, then log in with the same WeChat on this phone
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.exit_account_tv).performClick();
        AccountRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        logInWithWeChat((HomepageNotLoginWXActivity) AccountRun.next());
        // Still one user after the second WeChat login, so the same WeChat identity was matched to
        // the existing account instead of registering a new one.
        assertEquals(1, b.users.size());
        assertEquals(user.token, LocalUserInfoUtils.getSharedInstance().getUserToken());
        assertEquals(NewHomepageActivity.class, AccountRun.next().getClass());
    }

    /**
     * Opens the login sheet from the given not-logged-in home, taps its WeChat option, consumes
     * the activity WeChat answers through, and returns only once LocalUserInfoUtils reports a
     * login.
     */
    private static void logInWithWeChat(HomepageNotLoginWXActivity home) throws Exception {
        home.findViewById(R.id.login_tv).performClick();
        Fragment login = AccountRun.page(home, LoginBottomFragment.class);
        login.getView().findViewById(R.id.wechat_login_tv).performClick();
        AccountRun.next(); // WeChat answers through wxapi.WXEntryActivity
        AccountRun.settleUntil(() -> LocalUserInfoUtils.isLogin());
    }
}
