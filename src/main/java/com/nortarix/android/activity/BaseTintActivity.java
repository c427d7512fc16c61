/*
 * Activity that paints the status bar and the action bar background the same color. super.onCreate
 * calls the overridden initActionBar, which colors the bar, and then the status bar is tinted on
 * KitKat and above. Both use getTintColor, so a subclass changes both by overriding that one
 * method.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.nortarix.android.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 状态栏和 actionbar 染成同一种颜色的页面
 */
public class BaseTintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent status flag lets the window draw under the status bar, where
            // SystemBarTintManager places its tinted view.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getTintColor());
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The root is looked up inside the custom view that super.initActionBar has just set,
            // which is why super must run first.
            View root = actionBar.getCustomView().findViewById(R.id.ab_root);
            root.setBackgroundColor(getTintColor());
        }
    }

    /**
     * 状态栏和 actionbar 的颜色
     */
    protected int getTintColor() {
        // The default color is the white resource; subclasses override this method to change it.
        return getResources().getColor(R.color.white);
    }
}
