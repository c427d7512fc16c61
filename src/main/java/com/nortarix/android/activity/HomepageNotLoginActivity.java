/*
 * Hosts the logged-out home screen by placing a FoundNotLoginFragment into R.id.content. It shows
 * a one-button dialog when the launching intent carries a non-empty "reason" extra. Each resume
 * requests the server config again, and the back key exits the whole app instead of popping the
 * fragment.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.utils.StringUtils;

/**
 * 未登录的首页
 */
public class HomepageNotLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_not_login);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        FoundNotLoginFragment foundFt = new FoundNotLoginFragment();
        transaction.replace(R.id.content, foundFt);
        // The transaction is added to the back stack, but onKeyDown consumes back presses, so the
        // back key never pops this entry.
        transaction.addToBackStack(null);
        transaction.commit();

        String reason = getIntent().getStringExtra("reason");
        if (StringUtils.isNotEmpty(reason)) {
            showForceLogoutDialog(reason);
        }
        SameApplication.sameApp.fetchIP(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The third argument evaluates to 600000. The request runs on every return to the
        // foreground, not only on first creation.
        ServerConfigUtils.requestServerConfig(this, false, 10 * 60 * 1000, null);
    }

    private void showForceLogoutDialog(String reason) {
        DialogUtils.showDialog(this, false, true, null, reason,
                new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return "知道了";
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                    }
                }});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the press, so the default back handling never runs after
        // exitApp.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            ((SameApplication) getApplication()).exitApp(HomepageNotLoginActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
