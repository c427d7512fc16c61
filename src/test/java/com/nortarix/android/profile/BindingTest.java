/*
 * Exercises the phone and WeChat binding screens against a stub backend that records the codes it
 * sends and the user's fields. Binding and unbinding a phone both go through a second, started
 * verification screen. The test types into it the code the backend stored for the full number. For
 * binding, the verification result is also handed back to the first screen. WeChat binding needs
 * the WeChat package to look installed, and a second click on the same button undoes it.
 */
package com.nortarix.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.BandingUserPhoneActivity;
import com.nortarix.android.activity.BandingWechatActivity;
import com.nortarix.android.activity.UnbandingUserPhoneActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** Binding a phone number or a WeChat account to the logged-in user, and unbinding them. */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    @Test
    public void aPhoneIsBoundWithTheCodeTheServerSent() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = ProfileRun.login(b, "小明", null);
        Activity phone = Robolectric.buildActivity(BandingUserPhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.banding_phone_number_et)).setText("13800000001");
        phone.findViewById(R.id.receive_identifying_code_tv).performClick();
        // Binding waits for the verification screen to be started, while unbinding below waits for
        // the code itself to exist; each then follows the started activity.
        ProfileRun.settleUntil(() -> shadowOf(phone).peekNextStartedActivity() != null);

        Activity identify = AppRun.followStartedActivity();
        ((EditText) identify.findViewById(R.id.banding_identify_number_et)).setText(b.authCodes.get("+86-13800000001"));
        identify.findViewById(R.id.identifying_done_tv).performClick();
        ProfileRun.settleUntil(identify::isFinishing);
        // Robolectric does not route activity results on its own, so the verification result is
        // delivered to the phone screen by hand before the phone screen is expected to be
        // finishing.
        ProfileRun.returnResult(phone, identify);

        assertEquals("+86-13800000001", u.mobile);
        assertEquals("13800000001", LocalUserInfoUtils.getSharedInstance().getUserMobile());
        assertTrue(identify.isFinishing());
        assertTrue(phone.isFinishing());
    }

    @Test
    public void aPhoneIsUnboundWithTheCodeSentToIt() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = ProfileRun.login(b, "小红", "+86-13900000002");
        Activity unbind = Robolectric.buildActivity(UnbandingUserPhoneActivity.class).setup().get();
        // No number is typed here: the code is sent for the number the user already has,
        // "+86-13900000002".
        unbind.findViewById(R.id.receive_identifying_code_tv).performClick();
        ProfileRun.settleUntil(() -> b.authCodes.containsKey("+86-13900000002"));

        Activity identify = AppRun.followStartedActivity();
        ((EditText) identify.findViewById(R.id.banding_identify_number_et)).setText(b.authCodes.get("+86-13900000002"));
        identify.findViewById(R.id.identifying_done_tv).performClick();
        ProfileRun.settleUntil(identify::isFinishing);

        assertNull(u.mobile);
        assertTrue(identify.isFinishing());
    }

    @Test
    public void weChatIsBoundThroughWeChatAndUnboundAgain() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = ProfileRun.login(b, "小刚", null);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers a package under the WeChat package name with the shadow package manager before
        // the bind screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        Activity bind = Robolectric.buildActivity(BandingWechatActivity.class).setup().get();
        TextView commit = (TextView) bind.findViewById(R.id.banding_wechat_commit_tv);

        commit.performClick();
        AppRun.followStartedActivity(); // WeChat answers through wxapi.WXEntryActivity
        ProfileRun.settleUntil(() -> LocalUserInfoUtils.getSharedInstance().getWechat() != null);
        // One button toggles: after binding it shows the unbind string, and after unbinding it is
        // back to the bind string.
        assertEquals(bind.getString(R.string.unbanding), commit.getText().toString());
        assertEquals(u.wechatKey, LocalUserInfoUtils.getSharedInstance().getWechat().key);

        commit.performClick();
        ProfileRun.settleUntil(() -> LocalUserInfoUtils.getSharedInstance().getWechat() == null);
        assertNull(u.wechatKey);
        assertEquals(bind.getString(R.string.banding_wechat), commit.getText().toString());
    }
}
