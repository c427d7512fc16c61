/*
 * Shows and hides a loading dialog for a request. showProcess builds an AlertDialog from the
 * owning HttpBase's context, or from the given Context when there is no HttpBase, and colseProcess
 * dismisses it.
 */
package com.nortarix.android.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.nortarix.android.R;

public class HttpProcess {

    private HttpBase httpbase;
    private Context mContext;
    private String text = "";
    private Dialog loadingDialog;

    public HttpProcess(Context context) {
        mContext = context;
    }

    /**
     * With this constructor, the dialog context comes from httpbase.getContext() each time a
     * dialog is built, so a later setContext takes effect.
     */
    public HttpProcess(HttpBase httpbase) {
        this.httpbase = httpbase;
    }

    /**
     * 进度提醒数值
     */
    public static final int NETWORK_AGAIN = 1;
    public static final int NETWORK_MESSAGE = 2;
    public static final int NETWORK_INTENT = 3;
    public static final int NETWORK_REG = 4;
    public static final int NETWORK_RESUME = 5;
    public static final String KEY_MSG = "message";

    /**
     * 关闭进度条
     */
    public void colseProcess() {
        // Exceptions from dismiss are printed and swallowed, so closing never throws to the
        // caller.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示进度条
     */
    public void showProcess(boolean isVisible) {
        if (isVisible) {
            // A new dialog is built only if none exists or the previous one is no longer showing,
            // so overlapping visible calls on one instance share a dialog, and the first close
            // hides it.
            if(loadingDialog == null || !loadingDialog.isShowing()){
                loadingDialog = new AlertDialog.Builder(httpbase == null ? mContext : httpbase.getContext())
                        .create();

                Window window = loadingDialog.getWindow();
                WindowManager.LayoutParams wmlp = window.getAttributes();
                wmlp.x = 0; //设置对话框相对于屏幕中心的x坐标
                wmlp.y = -200;   //设置对话框相对于屏幕中心的y坐标
                window.setAttributes(wmlp);
                loadingDialog.setCanceledOnTouchOutside(false);
                try {
                    // The layout is set after show because AlertDialog installs its own content
                    // when first shown; a failed show is printed and swallowed.
                    loadingDialog.show();
                    loadingDialog.setContentView(R.layout.general_loading_progress);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
