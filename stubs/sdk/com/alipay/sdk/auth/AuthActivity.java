// Stand-in for the Alipay SDK's sign-in activity, with the members the app's AuthWebViewClient
// calls. There is no Alipay server here: the activity opens no page and answers "not signed in"
// (RESULT_CANCELED) at once; sends nothing.
package com.alipay.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AuthActivity extends Activity {

    /** Runs the page timeout. */
    final Handler f = new Handler(Looper.getMainLooper());

    /** A page that takes too long ends the sign-in unanswered. */
    final Runnable g = new Runnable() {
        @Override
        public void run() {
            c();
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A page address that is not http(s) hands the sign-in result back to the app: the activity
     * returns it and closes. Web pages are left to the WebView.
     */
    boolean b(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
        return true;
    }

    /** A page started loading; this stand-in shows no loading indicator. */
    void b() {
    }

    /** The page finished loading. */
    void c() {
    }

    @Override
    protected void onDestroy() {
        f.removeCallbacks(g);
        super.onDestroy();
    }
}
