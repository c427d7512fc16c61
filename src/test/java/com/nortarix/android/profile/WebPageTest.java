/*
 * Opens pages served by the test backend in WebViewActivity and plays the page's script by hand.
 * open loads the URL, fires onPageFinished itself and settles, which is when the activity sets up
 * the bridge; callHandler then posts messages to the registered native object by reflection. Each
 * reply is read back through getLastEvaluatedJavascript, so every assert applies to the newest
 * evaluated script only.
 */
package com.nortarix.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.RegisterBandingUserPhoneActivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/**
 * A page of the app's own site in the in-app browser. Robolectric's WebView runs no script, so
 * the test does what the page's script would: it calls the bridge and follows links.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * open asserts that exactly the given URL was loaded, then calls onPageFinished because the
     * shadow WebView never reports a finished load. Anything the activity does when the page
     * finishes, such as evaluating the bridge-ready script, therefore happens before open returns.
     */
    private WebViewActivity open(String url) {
        Intent intent = new Intent().putExtra(WebViewActivity.KEY_URL, url).putExtra(WebViewActivity.KEY_TITLE, "");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
        shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), url);
        AppRun.settle(100);
        return page;
    }

    /** What the page's script sends with WebViewJavascriptBridge.callHandler. */
    private static void callHandler(WebView webView, String message) throws Exception {
        // Looks up the object registered through addJavascriptInterface under the name the page
        // script uses. If none was registered, this is null and getClass throws.
        Object bridge = shadowOf(webView).getJavascriptInterface("_WebViewJavascriptBridgeNative");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets invoke reach postMessage even when the bridge's class is not public.
        post.setAccessible(true);
        post.invoke(bridge, message);
        // The settle lets the handler run and evaluate its reply before the caller reads it.
        AppRun.settle(100);
    }

    @Test
    public void thePageAsksTheBridgeForTheDeviceIdAndClosesItself() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        WebViewActivity page = open(b.url() + "/pages/help.html");
        ShadowWebView web = shadowOf(page.getWebView());
        assertTrue(web.getLastEvaluatedJavascript().contains("WebViewJavascriptBridgeReady"));

        // The message follows the bridge format: handlerName picks the native handler, data
        // carries its arguments, and callbackId comes back as responseId, so the page can match
        // the reply to its request.
        callHandler(page.getWebView(), "{\"handlerName\":\"getConfigs\",\"data\":{\"keys\":[\"device_id\"]},\"callbackId\":\"cb_1\"}");
        String answer = web.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"responseId\":\"cb_1\"")
                && answer.contains("\"device_id\":\"" + SameApplication.getDeviceId_2() + "\""));

        // This message has no callbackId, so no reply is expected; the assert checks only that the
        // activity finishes.
        callHandler(page.getWebView(), "{\"handlerName\":\"finish\",\"data\":{}}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLocationRequestStillWaitingForAFixStopsWhenThePageCloses() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so the request registers a listener and waits for a fix, instead of
        // ending at once.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WebViewActivity page = open(b.url() + "/pages/help.html");

        callHandler(page.getWebView(), "{\"handlerName\":\"requestLocation\",\"data\":{},\"callbackId\":\"cb_3\"}");
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        page.finish();
        // Finishing the page must remove the listener even though no fix ever arrived.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aPageUploadsAFileThroughTheBridge() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        WebViewActivity page = open(b.url() + "/pages/upload.html");
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        Files.write(photo.toPath(), "照片".getBytes(StandardCharsets.UTF_8));

        // The photo parameter carries a local path and MIME type; the test expects the app to
        // upload the file's bytes and reply on cb_2.
        callHandler(page.getWebView(), "{\"handlerName\":\"request\",\"callbackId\":\"cb_2\",\"data\":{\"url\":\"/v2/\","
                + "\"params\":{\"photo\":{\"path\":\"" + photo.getAbsolutePath() + "\",\"mime_type\":\"image/jpeg\"}}}}");
        ShadowWebView web = shadowOf(page.getWebView());
        ProfileRun.settleUntil(() -> web.getLastEvaluatedJavascript().contains("cb_2"));

        // Takes the first stored key; the test relies on this upload being the only file in the
        // backend.
        String key = b.files.keySet().iterator().next();
        assertEquals("照片", new String(b.files.get(key), StandardCharsets.UTF_8));
        String answer = web.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"responseId\":\"cb_2\"") && answer.contains(key));
    }

    @Test
    public void bookingAChannelFromAPageAsksAGuestToRegisterFirst() throws Exception {
        Backend b = AppRun.backend();
        // Clearing the shared session turns the app's user into a guest.
        LocalUserInfoUtils.getSharedInstance().clear();
        WebViewActivity page = open(b.url() + "/pages/channel.html");

        WebView webView = page.getWebView();
        // true means the app handles the custom-scheme link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "same2.0://book-channel/channel/7"));
        AppRun.settle(500);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterBandingUserPhoneActivity.class.getName(), next.getComponent().getClassName());
        // A guest must be sent to registration before any booking request reaches the backend.
        assertTrue(b.calls.stream().noneMatch(c -> c.path.contains("/book")));
    }
}
