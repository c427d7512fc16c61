/*
 * Checks for an app update through the update agent and, when one is found, shows a dialog whose
 * confirm button starts the download. checkVersion turns off the agent's own popup and registers
 * its listener before calling update, so the result is handled only here. When isToastMsg is set,
 * no-update and timeout results are also reported by toast.
 */
package com.nortarix.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

public class UmengUdateUtils {

    public static void checkVersion(final Context c, final boolean isToastMsg) {
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, final UpdateResponse updateInfo) {
                // A Yes status without update info shows nothing.
                if (updateStatus == UpdateStatus.Yes && updateInfo != null) {
                    showUpdateDialog(c, updateInfo);
                }
                if (isToastMsg) {
                    if (updateStatus == UpdateStatus.No) {
                        Toast.makeText(SameApplication.sameApp, R.string.toast_no_need_update, Toast.LENGTH_SHORT).show();
                    } else if (updateStatus == UpdateStatus.Timeout) {
                        Toast.makeText(SameApplication.sameApp, R.string.toast_update_time_out, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        UmengUpdateAgent.update(c);

    }

    private static void showUpdateDialog(final Context c, final UpdateResponse updateInfo) {
        // The title and confirm label come from resources and the body is the update log; the
        // second button slot is null.
        DialogUtils.showDialog(c, c.getString(R.string.dialog_title_new_version), updateInfo.updateLog,
                new DialogUtils.DialogButton[]
                {new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return c.getString(R.string.dialog_title_confirm_ok);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        UmengUpdateAgent.startDownload(c, updateInfo);
                    }
                },
                        null
                });
    }
}
