/*
 * Shows a reason-picker dialog for reporting a chat, a profile, a "sense" or a reply, and posts
 * the chosen reason to a type-specific server path. One process-wide instance keeps the state of
 * the current report in fields: activity, HTTP helper, type, target id, chosen reason index and
 * chat screenshot. showReportDialog sets these fields, and button clicks, preReport and doReport
 * read them later, so only one report can be in progress and a new call overwrites the previous
 * one. The flow runs showReportDialog → initReasonBtn → ReportDialogButton.onClick (a free-text
 * dialog for the last reason) → preReport, which uploads the screenshot for chat reports first →
 * doReport, which sends the request and resets the index.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.http.HttpAPI;

import java.util.HashMap;
import java.util.Map;

public class ReportUtils {
    public static final String TAG = ReportUtils.class.getSimpleName();
    /**
     * Chat and profile reports share the user reason arrays and the "/indict/user" path; sense and
     * reply each have their own arrays and path.
     */
    public static final int REPORT_TYPE_CHAT = 1;
    public static final int REPORT_TYPE_PROFILE = 2;
    public static final int REPORT_TYPE_SENSE = 3;
    public static final int REPORT_TYPE_REPLY = 4;

    private static class ReportHolder {
        /**
         * Created on the first getInstance call, when ReportHolder is initialized; JVM class
         * initialization runs this only once.
         */
        private static final ReportUtils INSTANCE = new ReportUtils();
    }

    public static ReportUtils getInstance() {
        return ReportHolder.INSTANCE;
    }

    private HttpAPI.HttpAPIShortcuts mHttp;
    private String[] mReportReasons;
    /**
     * Position of the chosen reason in both the display array (mReportReasons) and the values
     * array loaded in preReport; it is reset to -1 on cancel and after doReport.
     */
    private int mReportReasonPos;
    private int mDialogTheme;
    private Activity mActivity;
    private int mReportType;
    private long mReportId; // report target id
    private Bitmap mReportBm; // report screen shot
    private DialogUtils.DialogButton[] mButtons;

    private ReportUtils() {
    }

    /**
     * @param activity   - 当前Activity
     * @param http       - HttpAPI
     * @param reportType - 举报类型
     * @param id         - 举报对象id
     */
    public void showReportDialog(Activity activity, HttpAPI.HttpAPIShortcuts http,
                                 int reportType, long id) {
        // Delegates with dialogTheme -1, which is passed on unchanged to DialogUtils.createDialog
        // and showCommonEditDialog.
        showReportDialog(activity, http, reportType, id, -1);
    }

    /**
     * @param activity    - 当前Activity
     * @param http        - HttpAPI
     * @param reportType  - 举报类型
     * @param id          - 举报对象id
     * @param dialogTheme - Dialog样式
     */
    public void showReportDialog(final Activity activity, HttpAPI.HttpAPIShortcuts http,
                                 final int reportType, long id, int dialogTheme) {
        LogUtils.d(TAG, "showReportDialog");
        // These fields are overwritten on every call, so any unfinished earlier report loses its
        // state.
        this.mHttp = http;
        this.mActivity = activity;
        this.mReportId = id;
        this.mReportType = reportType;
        this.mDialogTheme = dialogTheme;

        if (reportType == REPORT_TYPE_CHAT) {
            // The screenshot arrives through a callback. If it has not arrived when a reason is
            // chosen, preReport shows the screenshot-error toast instead of reporting.
            ImageUtils.getScreentShot(mActivity.getWindow().getDecorView(), new ImageUtils.OnScreenShotListener() {
                @Override
                public void onScreenShotReturn(String photoPath) {
                    try {
                        // The previous screenshot is recycled before it is replaced, so its pixel
                        // memory is released. Exceptions are only printed.
                        if (mReportBm != null) {
                            mReportBm.recycle();
                        }
                        mReportBm = ImageUtils.decodeThumbnailBitmapFromFile(photoPath, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // For an unknown report type initReasonBtn returns false and no dialog is shown, although
        // the fields above are already set.
        if (initReasonBtn(activity, reportType)) {
            Dialog dialog = DialogUtils.createDialog(activity, dialogTheme, true, true,
                    "请给我个理由", null, null, mButtons);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling clears the chosen index and frees the screenshot, so a chat
                    // report needs a fresh showReportDialog call.
                    mReportReasonPos = -1;
                    if (mReportBm != null) {
                        mReportBm.recycle();
                        mReportBm = null;
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Loads the reason strings for the type and builds one button per string, each carrying its
     * array index. Returns false for an unknown type and leaves mReportReasons and mButtons
     * unchanged.
     */
    private boolean initReasonBtn(Context context, int reportType) {
        boolean ret = true;
        switch (reportType) {
            case REPORT_TYPE_CHAT:
            case REPORT_TYPE_PROFILE:
                this.mReportReasons = context.getResources().getStringArray(R.array.report_user_reason_entries);
                break;
            case REPORT_TYPE_SENSE:
                this.mReportReasons = mActivity.getResources().getStringArray(R.array.report_sense_reason_entries);
                break;
            case REPORT_TYPE_REPLY:
                this.mReportReasons = context.getResources().getStringArray(R.array.report_reply_reason_entries);
                break;
            default:
                ret = false;

        }

        if (ret) {
            // For example, five reason strings give buttons with indexes 0 to 4. The index later
            // selects the matching entry in the values array.
            this.mButtons = new DialogUtils.DialogButton[mReportReasons.length];
            for (int i = 0; i < mReportReasons.length; i++) {
                mButtons[i] = new ReportDialogButton(mReportReasons[i], i);
            }
        }

        return ret;

    }

    private class ReportDialogButton extends DialogUtils.DialogButton {
        private String title;
        private int index;

        public ReportDialogButton(String title, int index) {
            this.title = title;
            this.index = index;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void onClick(Dialog dialog) {
            LogUtils.d(TAG, "onClick：" + index);
            // Picking the last reason opens a text input instead of reporting at once. The typed
            // text is sent as the reason, while the last entry of the values array is still sent
            // as the mode.
            if (mReportReasons != null && index == mReportReasons.length - 1) {
                DialogUtils.showCommonEditDialog(mActivity, mDialogTheme, "输入你的举报理由", null, null, InputType.TYPE_CLASS_TEXT, false,
                        new DialogUtils.DialogButton() {
                            @Override
                            public int getGravity() {
                                return Gravity.CENTER;
                            }

                            @Override
                            public String getTitle() {
                                return "";
                            }

                            @Override
                            public void onClick(Dialog dialog) {
                            }

                            @Override
                            public int getTextColor() {
                                return R.color.dark_gray_other;
                            }

                            @Override
                            public int getTextSize() {
                                return super.getTextSize();
                            }
                        }, new DialogUtils.EditDialogListener() {

                            @SuppressWarnings("deprecation")
                            @Override
                            public void onSummit(Dialog dialog, EditText ev) {
                                String report_reason = ev.getEditableText().toString();
                                if (TextUtils.isEmpty(report_reason)) {
                                    ToastUtil.showToast(mActivity, "举报理由不能为空", Toast.LENGTH_SHORT);
                                } else if (report_reason.length() < 10) {
                                    ToastUtil.showToast(mActivity, "举报理由至少10个字", Toast.LENGTH_SHORT);
                                } else {
                                    // The index is stored only after the text passes validation,
                                    // just before the dialog is dismissed.
                                    mReportReasonPos = index;
                                    dialog.dismiss();
                                    preReport(report_reason);
                                }
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                            }
                        });
            } else {
                // Every other reason reports at once, using the button title as the reason text.
                if (index >= 0) {
                    mReportReasonPos = index;
                    preReport(title);
                }
            }
        }

        @Override
        public int getTextColor() {
            return R.color.dark_gray_other;
        }
    }

    @Override
    public boolean equals(Object o) {

        // Uses Object identity, so two references are equal only when they point to the same
        // instance.
        return super.equals(o);
    }

    /**
     * Empty reason → toast. Chat report without a screenshot → toast. Chat report with a
     * screenshot → upload it, then report with the returned URL as src. Any other type → report at
     * once. The chosen index picks the server "mode" value, and the reason text goes separately.
     */
    private void preReport(final String reason) {
        LogUtils.d(TAG, "preReport:" + reason);
        if (StringUtils.isEmpty(reason)) {
            ToastUtil.showToast(mActivity, R.string.toast_not_choose_report_reason, Toast.LENGTH_SHORT);
        } else if (mReportType == REPORT_TYPE_CHAT && mReportBm == null) {
            ToastUtil.showToast(mActivity, "截屏信息出错", Toast.LENGTH_SHORT);
        } else if (mReportBm != null && mReportType == REPORT_TYPE_CHAT) {
            LogUtils.d(TAG, String.format("mReportBm:%d,%d", mReportBm.getHeight(), mReportBm.getWidth()));
            // Asynchronous: the report is sent only if the upload succeeds with a non-empty URL.
            // On failure only a log line is written, and the screenshot is kept.
            mHttp.uploadPhoto(mReportBm, new HttpAPI.Listener<UploadResultDto>() {
                @Override
                public void onSuccess(UploadResultDto result, String msg) {
                    super.onSuccess(result, msg);
                    String src = result.url;
                    if (!TextUtils.isEmpty(src)) {
                        int valueResourceID;
                        // Same type-to-values mapping as the non-chat branch; chat, and any type
                        // not listed, fall to the user values.
                        switch (mReportType) {
                            case REPORT_TYPE_SENSE:
                                valueResourceID = R.array.report_sense_reason_values;
                                break;
                            case REPORT_TYPE_REPLY:
                                valueResourceID = R.array.report_reply_reason_values;
                                break;
                            default:
                                valueResourceID = R.array.report_user_reason_values;
                        }
                        String[] reasonValues = mActivity.getResources().getStringArray(valueResourceID);
                        if (mReportBm != null) {
                            mReportBm.recycle();
                            mReportBm = null;
                        }
                        // The index is read when the upload finishes, not when the reason was
                        // tapped.
                        doReport(mHttp, mReportType, mReportId, reasonValues[mReportReasonPos], reason, src);
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    super.onFail(errorCode, errorMessage);
                    LogUtils.e(TAG, "upload report screenshot error: " + errorCode);
                }
            });
        } else {
            int valueResourceID;
            switch (mReportType) {
                case REPORT_TYPE_SENSE:
                    valueResourceID = R.array.report_sense_reason_values;
                    break;
                case REPORT_TYPE_REPLY:
                    valueResourceID = R.array.report_reply_reason_values;
                    break;
                default:
                    valueResourceID = R.array.report_user_reason_values;
            }
            String[] reasonValues = mActivity.getResources().getStringArray(valueResourceID);
            doReport(mHttp, mReportType, mReportId, reasonValues[mReportReasonPos], reason, null);
        }

    }

    /**
     * Sends mode and reason, and src only when a screenshot URL is given. The target id fills the
     * path's %s; for example, type SENSE and id 42 give "/indict/sense/42". An unknown type throws
     * a RuntimeException before anything is sent.
     */
    private void doReport(HttpAPI.HttpAPIShortcuts http, int type, long id, String mode, String reason, String src) {
        LogUtils.d(TAG, "doReport:" + mode);
        String url;
        Map<String, String> params = new HashMap<>();
        params.put("mode", mode);
        params.put("reason", reason);
        if (!TextUtils.isEmpty(src)) {
            params.put("src", src);
        }

        switch (type) {
            case REPORT_TYPE_CHAT:
            case REPORT_TYPE_PROFILE:
                url = "/indict/user/%s";
                break;
            case REPORT_TYPE_SENSE:
                url = "/indict/sense/%s";
                break;
            case REPORT_TYPE_REPLY:
                url = "/indictment/reply/%s";
                break;
            default:
                throw new RuntimeException("ReportUtils.doReport(), WRONG reportType");
        }

        if (http != null) {
            http.postEmptyDTOTransparent(String.format(url, id), params, new HttpAPI.Listener<BaseDto>() {
                @Override
                public void onSuccess(BaseDto dto, String msg) {
                    super.onSuccess(dto, msg);
                    // The thank-you toast appears only if the stored activity is still alive when
                    // the response arrives.
                    if (mActivity != null && !mActivity.isFinishing()) {
                        Toast.makeText(mActivity, "感谢您的举报，您为samer的内心平静做出了贡献", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // Reset right after the request is issued, without waiting for its response; this also
        // happens when http is null and nothing is sent.
        mReportReasonPos = -1;
    }
}
