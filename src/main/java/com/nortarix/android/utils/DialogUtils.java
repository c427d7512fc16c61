/*
 * Builds and shows the app's modal dialogs on the platform Dialog class. The main kinds are a
 * generic dialog assembled in code from an optional title, picture, content view and a vertical
 * stack of tappable rows, and a menu variant. It also provides loading spinners, a text-input
 * dialog, a paged image guide and two chat-room dialogs. Callers describe each row with a
 * DialogButton subclass, whose overridable getters supply text, gravity, color and style and whose
 * onClick receives the owning dialog. Most show helpers record the owner activity and call show
 * only while it is not finishing, and dismissDialog applies the same owner check. DimmedDialog
 * saves and restores window dim settings around show and dismiss.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.CreateNewChatRoomActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.activity.WebViewActivity;
import com.nortarix.android.adapter.SimpleImagePagerAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.widget.imageview.CustomRoundedCornerNetworkImageView;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

    /**
     * Log tag for the error and debug messages written in this class.
     */
    public static final String TAG = "DialogUtils";

    /**
     * 本地图片url格式;
     */
    public static final String LOCAL_IMAGE_PREFIX = ":local:";
    /**
     * dimed dialog
     */
    public static class DimmedDialog extends Dialog {
        /**
         * Dim level applied while shown, where 0 is no dimming and 1 is full; public so callers
         * can change it before show.
         */
        public float dimAmount = 0.30f;
        /**
         * Window dim amount captured by show so dismiss can put it back.
         */
        float originDimAmount;
        /**
         * Whether FLAG_DIM_BEHIND was already set before show; dismiss uses it to decide between
         * re-adding and clearing the flag.
         */
        boolean originDimed = false;
        /**
         * True between a show that applied dimming and the matching dismiss.
         */
        boolean dimmed = false;

        public DimmedDialog(Context context) {
            super(context);
        }

        public DimmedDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Restores only when show applied its dimming, then resets the guard so the next show
            // captures fresh originals.
            if (dimmed) {
                dimmed = false;
                // The flag is put back exactly as found: re-added if it was on originally, cleared
                // if show was what turned it on.
                if (originDimed) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.dimAmount = originDimAmount;
                getWindow().setAttributes(lp);
            }
        }

        @Override
        public void show() {
            // A repeated show while already dimmed skips this block, so the values saved as
            // originals are never the dialog's own applied dim values.
            if (!dimmed) {
                dimmed = true;
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                originDimAmount = lp.dimAmount;
                // Masks the dim bit out of the flags word; non-zero means the window already
                // dimmed what is behind it.
                originDimed = (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
                lp.dimAmount = dimAmount;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
            // The attributes are changed before super.show, so the window is shown with the new
            // dim settings.
            super.show();
        }

    }

    /**
     * Wraps a ready-made view in a default-themed dialog without showing it or setting an owner,
     * so dismissDialog leaves it alone unless the caller sets an owner.
     */
    public static Dialog createCustomDialog(Context c, View customView) {
        Dialog dialog = new Dialog(c, R.style.defaultDialogTheme);
        dialog.setContentView(customView);
        return dialog;
    }

    /**
     * create loading dialog which show loading progress dialog
     */
    public static Dialog createLoadingDialog(Context c, String title) {
        // Returned unshown and without an owner activity; the caller decides when and how to show
        // it.
        Dialog dialog = new Dialog(c, R.style.defaultDialogTheme);
        View contentView = LayoutInflater.from(c).inflate(R.layout.layout_loading_holo_dialog, null);
        dialog.setContentView(contentView);
        TextView titleTv = (TextView) contentView.findViewById(R.id.dialog_title_tv);
        // A null or empty title removes the title row entirely, so only the spinner layout
        // remains.
        if (TextUtils.isEmpty(title))
            titleTv.setVisibility(View.GONE);
        else
            titleTv.setText(title);

        return dialog;
    }

    /**
     * create a spliter for dialog item
     */
    static ImageView createSpliter(Context c) {
        // A bare view whose only drawing is the divider color; the caller sizes it, for example
        // full width by 0.5dp in createDialog.
        ImageView iv = new ImageView(c);
        iv.setBackgroundColor(c.getResources().getColor(R.color.divide_line_other));
        return iv;
    }

    /**
     * create custom view for content
     */
    public static View customViewForContent(Context c, boolean withoutHeader, String content) {
        // Null or empty content returns null, which createDialog treats as no custom view.
        // Otherwise a padded text view is built; withoutHeader raises its top padding from 5dp to
        // 25dp, so text placed under a title sits close to it.
        TextView tv;
        if (TextUtils.isEmpty(content)) {
            tv = null;
        } else {
            Resources r = c.getResources();
            tv = new TextView(c);
            tv.setText(content);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            // Padding is given in dp and converted for the screen density; at density 2.0, 25dp
            // becomes 50px and 5dp becomes 10px.
            tv.setPadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, r.getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    withoutHeader ? 25 : 5, r.getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, r.getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, r.getDisplayMetrics())));

            tv.setTextColor(c.getResources().getColor(R.color.text_blue));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        return tv;
    }

    /**
     * Always uses the headerless 25dp top padding, whether or not the dialog it ends up in has a
     * title.
     */
    public static View customViewForContent(Context c, String content) {
        return customViewForContent(c, true, content);
    }

    /**
     * The black theme gets a gray divider; every other value, including the -1 passed by the
     * theme-less createDialog overload, gets the blue one.
     */
    public static int getDivideLineColorResId(int theme){
        switch (theme){
            case R.style.defaultDialogTheme_Black:
                return R.color.chat_room_top_text_gray;
            default:
                return R.color.text_blue;
        }
    }

    public static Dialog showDialog(Context c, boolean dismissable, boolean autoDismissDialogOnClick, String title, String content, DialogButton[] buttons) {
        // Content top padding follows whether a title exists; the two boolean flags are passed in
        // createDialog's parameter order.
        Dialog dialog = createDialog(c, autoDismissDialogOnClick, dismissable, title, null, customViewForContent(c, TextUtils.isEmpty(title), content), buttons);
        // Shows only when createDialog could record the context as owner, which requires an
        // Activity context, and that activity is not finishing; otherwise the dialog is returned
        // unshown.
        if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static Dialog createDialog(Context c, boolean dismissDialogAfterClickItem, final boolean dismissable, String title, String pictureUrl, View customView, final DialogButton[] buttons) {
        // -1 selects the default dialog theme in the full overload and the blue divider in
        // getDivideLineColorResId.
        return createDialog(c, -1, dismissDialogAfterClickItem, dismissable, title, pictureUrl, customView, buttons);
    }
    /**
     * The layout is filled in this order: title, picture, custom view, a divider, then one row per
     * button. Null buttons are dropped, and destructive buttons are moved ahead of the rest while
     * keeping their relative order. A theme of 0 or less falls back to the default theme. Each
     * row's click runs the button's onClick with this dialog and then dismisses it when
     * dismissDialogAfterClickItem is set. The dialog is returned unshown.
     */
    public static Dialog createDialog(Context c, int theme, boolean dismissDialogAfterClickItem, final boolean dismissable, String title, String pictureUrl, View customView, final DialogButton[] buttons) {
        int dialogTheme = R.style.defaultDialogTheme;
        if(theme > 0){
            dialogTheme = theme;
        }
        final Dialog dialog = new Dialog(c, dialogTheme);
        LinearLayout contentView = new LinearLayout(c);
        contentView.setBackgroundResource(R.color.transparent);
        contentView.setOrientation(LinearLayout.VERTICAL);
        dialog.setContentView(contentView, new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
        // Non-dismissable dialogs ignore the back key and outside touches; dismissable ones keep
        // the theme's behaviour.
        if (!dismissable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        final Resources res = c.getResources();

        // Divider thickness is 0.5dp rounded to pixels: 1px at density 2.0, and also 1px at
        // density 1.0 because Math.round rounds 0.5 up.
        int px_05 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, res.getDisplayMetrics()));
        // add title
        if (!TextUtils.isEmpty(title)) {
            // When only buttons follow the title, its bottom padding stays 25dp; with a picture or
            // custom view below, it shrinks to 4dp so that content sits close under it.
            boolean onlyHasTitle = TextUtils.isEmpty(pictureUrl) && customView == null;
            TextView tv = new TextView(c);
            tv.setText(title);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setPadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, res.getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, res.getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    25, res.getDisplayMetrics())), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    onlyHasTitle ? 25 : 4, res.getDisplayMetrics())));
            // This compares the raw theme argument, so the gray title appears only when the black
            // theme is passed explicitly.
            if(theme == R.style.defaultDialogTheme_Black){
                tv.setTextColor(c.getResources().getColor(R.color.chat_room_text_gray));
            }else{
                tv.setTextColor(c.getResources().getColor(R.color.text_blue));
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            // Long titles are kept to one line and end in an ellipsis.
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            contentView.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        if (!TextUtils.isEmpty(pictureUrl)) {
            // The corner type given to the image view is 0 when a title sits above the picture and
            // 3 when the picture is the topmost element.
            int cornerType = 0;
            if(TextUtils.isEmpty(title)){
                cornerType = 3;
            }

            final CustomRoundedCornerNetworkImageView imgNiv = new CustomRoundedCornerNetworkImageView(c, cornerType);
            imgNiv.setScaleType(ImageView.ScaleType.FIT_XY);
            imgNiv.setRectAdius(DisplayUtils.dip2px(c, 13));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentView.addView(imgNiv, params);
            // Height is unknown until the view is measured, so the first layout pass sets it from
            // the width at a 60:44 ratio; for example, a 600px-wide picture gets 440px.
            imgNiv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the height is computed once, not on every later layout
                    // pass.
                    imgNiv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int height = (int) (imgNiv.getMeasuredWidth() * ((float) 44 / 60));
                    imgNiv.getLayoutParams().height = height;
                }
            });
            // A value made of LOCAL_IMAGE_PREFIX followed by a decimal drawable resource id shows
            // that bundled drawable instead of loading a URL. For example, the prefix plus 12345
            // gives resource id 12345. A non-numeric tail makes Integer.valueOf throw
            // NumberFormatException.
            if (pictureUrl.startsWith(LOCAL_IMAGE_PREFIX)) {
                int resId = Integer.valueOf(pictureUrl.substring(LOCAL_IMAGE_PREFIX.length()));
                imgNiv.setDefaultImageResId(resId);
            } else {
                // Any other value is fetched as a network image through the shared Volley image
                // loader.
                imgNiv.setImageUrl(pictureUrl, VolleyTool.getInstance(c).getmImageLoader());
            }
        }

        // The custom view spans the full width, centered within its row.
        if (customView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            contentView.addView(customView, params);
        }

        // The buttons array itself must not be null, since its length is read here. The loop that
        // follows splits non-null buttons into destructive and other lists; for example, [normal
        // A, destructive B, null] becomes [B, A].
        List<DialogButton> buttonList = new ArrayList<>(buttons.length);
        List<DialogButton> redButtonList = new ArrayList<>();
        List<DialogButton> normalButtonList = new ArrayList<>();

        for (DialogButton button : buttons) {
            if (button != null && button.getStyle() == DialogButton.STYLE_DESTRUCTIVE) {
                redButtonList.add(button);
            } else if (button != null) {
                normalButtonList.add(button);
            }
        }

        buttonList.addAll(redButtonList);
        buttonList.addAll(normalButtonList);

        // Counts the non-null entries the caller passed, before any automatic row is appended.
        int validButtonCount = 0;
        for (DialogButton button : buttons) {
            if (button != null) {
                validButtonCount++;
            }
        }

        // When there is exactly one real button and the dialog neither auto-dismisses nor can be
        // cancelled, an extra cancel-titled row with an empty action is appended after it.
        if (validButtonCount == 1 && !dismissDialogAfterClickItem && !dismissable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            buttonList.add(new DialogButton() {
                @Override
                public String getTitle() {
                    return c.getString(R.string.dialog_title_confirm_cancel);
                }

                @Override
                public void onClick(Dialog dialog) {
                }

            });
        } else if (validButtonCount == 0) {
            // With no real buttons at all, one OK-titled row with an empty action is added, so the
            // built dialog always has at least one row.
            buttonList.add(new DialogButton() {
                @Override
                public String getTitle() {
                    return c.getString(R.string.dialog_title_confirm_ok);
                }

                @Override
                public void onClick(Dialog dialog) {
                }
            });
        }
        DialogButton [] buttons1 = buttonList.toArray(new DialogButton[]{});
        if (buttons1.length > 0) {
            // The divider above the rows is skipped only when a picture is shown with no custom
            // view beneath it.
            if (customView != null || TextUtils.isEmpty(pictureUrl)) {
                ImageView divideLine = createSpliter(c);
                divideLine.setBackgroundResource(getDivideLineColorResId(theme));
                contentView.addView(divideLine, LinearLayout.LayoutParams.MATCH_PARENT, px_05);

            }
            for (int i = 0; i < buttons1.length; i++) {
                final DialogButton button = buttons1[i];
                TextView tv = new TextView(c);
                tv.setText(button == null ? c.getString(R.string.tv_cancel) : button.getTitle());
                // Gravity comes from the button; the DialogButton default is left and vertically
                // centered.
                tv.setGravity(button.getGravity());
                tv.setPadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        25, res.getDisplayMetrics())), 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        25, res.getDisplayMetrics())), 0);
                // An explicit color resource from getTextColor wins when it is a positive id.
                // Otherwise destructive rows are red and OK or normal rows are black; the default
                // -1 counts as no color.
                if (button != null && button.getTextColor() > 0) {
                    tv.setTextColor(c.getResources().getColor(button.getTextColor()));
                } else if (button != null && button.getStyle() == DialogButton.STYLE_OK) {
                    tv.setTextColor(c.getResources().getColor(R.color.text_black));
                } else if (button != null && button.getStyle() == DialogButton.STYLE_DESTRUCTIVE) {
                    tv.setTextColor(c.getResources().getColor(R.color.red_other));
                } else{
                    tv.setTextColor(c.getResources().getColor(R.color.text_black));
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Each row is full width and 47dp high, for example 94px at density 2.0.
                contentView.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        47, res.getDisplayMetrics())));
                // The button's action runs before the optional auto-dismiss, so onClick still
                // receives a showing dialog.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the click for event tracing before handling it.
                        NBSEventTrace.onClickEvent(view);
                        if (button != null) {
                            button.onClick(dialog);
                        }
                        if (dismissDialogAfterClickItem) {
                            DialogUtils.dismissDialog(dialog);
                        }
                    }
                });
                // Hook that lets the button restyle its finished TextView; it runs after the
                // defaults above, so its changes take effect.
                if (button != null) {
                    button.getButtonView(tv);
                }
            }
        }

        // Only an Activity context becomes owner; with any other context, the show helpers and
        // dismissDialog skip this dialog.
        if (c instanceof Activity) {
            dialog.setOwnerActivity((Activity) c);
        }

        return dialog;
    }

    /**
     * 纯菜单弹出框
     */
    public static Dialog createMenuDialog(Context c, int theme, boolean dismissDialogAfterClickItem, final boolean dismissable, final DialogButton[] buttons) {
        // A null context yields null rather than a dialog.
        if(c == null)
            return null;
        int dialogTheme = R.style.defaultDialogTheme;
        if(theme > 0){
            dialogTheme = theme;
        }
        final Dialog dialog = new Dialog(c, dialogTheme);
        LinearLayout contentView = new LinearLayout(c);
        contentView.setBackgroundResource(R.color.transparent);
        contentView.setOrientation(LinearLayout.VERTICAL);
        dialog.setContentView(contentView, new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
        if (!dismissable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        int px_05 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, c.getResources().getDisplayMetrics()));

        // Null entries are dropped, but unlike createDialog there is no destructive-first
        // reordering; rows keep the caller's order.
        List<DialogButton> buttonList = new ArrayList<>(buttons.length);

        for (DialogButton button : buttons) {
            if (button != null) {
                buttonList.add(button);
            }
        }

        int validButtonCount = 0;
        for (DialogButton button : buttons) {
            if (button != null) {
                validButtonCount++;
            }
        }

        // Same automatic-row rules as createDialog: a no-op cancel row after a single real button
        // on a non-dismissable, non-auto-dismissing dialog, or an OK row when none are given.
        if (validButtonCount == 1 && !dismissDialogAfterClickItem && !dismissable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            buttonList.add(new DialogButton() {
                @Override
                public String getTitle() {
                    return c.getString(R.string.dialog_title_confirm_cancel);
                }

                @Override
                public void onClick(Dialog dialog) {
                }

            });
        } else if (validButtonCount == 0) {
            buttonList.add(new DialogButton() {
                @Override
                public String getTitle() {
                    return c.getString(R.string.dialog_title_confirm_ok);
                }

                @Override
                public void onClick(Dialog dialog) {
                }
            });
        }
        DialogButton [] buttons1 = buttonList.toArray(new DialogButton[]{});

        // Rows are built by addDialogButton; this menu form adds no title, picture or divider. The
        // dialog is returned unshown.
        addDialogButton(c, contentView, buttons1, dialog, dismissDialogAfterClickItem);

        if (c instanceof Activity) {
            dialog.setOwnerActivity((Activity) c);
        }

        return dialog;
    }

    /**
     * 添加一组菜单项按钮
     * @return true 有一组菜单按钮 并添加成功, false 没有菜单按钮
     */
    private static boolean addDialogButton(Context context, LinearLayout contentView, final DialogButton[] buttons, final Dialog dialog, final boolean dismissDialogAfterClickItem){
        // Returns false and adds nothing for a null or empty button array, or when both context
        // and contentView are null. Otherwise it adds one inflated row per button, each full width
        // and 47dp high with its click wired, and returns true.
        if((context == null && contentView == null) || buttons == null || buttons.length <= 0)
            return false;

        for (int i = 0; i < buttons.length; i++) {
            final DialogButton button = buttons[i];
            // Each row is a fresh inflation of the icon-plus-text item layout, with no parent, so
            // the addView call below sets its size.
            LinearLayout buttonItem = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_text_with_drawable_left, null);

            TextView tv = (TextView) buttonItem.findViewById(R.id.chat_action_title);
            // The left icon is requested at a 17dp square size through the image URL formatter;
            // without a URL, the icon view keeps whatever its layout defines.
            if(StringUtils.isNotEmpty(button.getDrawableLeftUrl())) {
                NetworkImageView icon = (NetworkImageView) buttonItem.findViewById(R.id.chat_action_icon);
                icon.setImageUrl(ImageUtils.formateImageUrl(button.getDrawableLeftUrl(), DisplayUtils.dip2px(SameApplication.getAppContext(), 17), DisplayUtils.dip2px(SameApplication.getAppContext(), 17)), VolleyTool.getInstance(SameApplication.getAppContext()).getmImageLoader());
            }

            // Text, gravity, color and size are set only for a non-empty title, using the same
            // color rules as createDialog; a row with an empty title keeps the layout's defaults.
            if(StringUtils.isNotEmpty(button.getTitle())){
                tv.setText(button == null ? SameApplication.getAppContext().getString(R.string.tv_cancel) : button.getTitle());
                tv.setGravity(button.getGravity());
                if (button != null && button.getTextColor() > 0) {
                    tv.setTextColor(context.getResources().getColor(button.getTextColor()));
                } else if (button != null && button.getStyle() == DialogButton.STYLE_OK) {
                    tv.setTextColor(context.getResources().getColor(R.color.text_black));
                } else if (button != null && button.getStyle() == DialogButton.STYLE_DESTRUCTIVE) {
                    tv.setTextColor(context.getResources().getColor(R.color.red_other));
                } else{
                    tv.setTextColor(context.getResources().getColor(R.color.text_black));
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            contentView.addView(buttonItem, LinearLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    47, context.getResources().getDisplayMetrics())));
            // The whole row is clickable, not just its text; the action runs before the optional
            // auto-dismiss.
            buttonItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    if (button != null) {
                        button.onClick(dialog);
                    }
                    if (dismissDialogAfterClickItem) {
                        DialogUtils.dismissDialog(dialog);
                    }
                }
            });
            // Final per-row hook, called after the text has been styled.
            if (button != null) {
                button.getButtonView(tv);
            }
        }

        return true;
    }
    /**
     * Shows a cancellable dialog that dismisses itself after any row is tapped.
     */
    public static Dialog showDialog(Context c, String title, String content, DialogButton... buttons) {
        return showDialog(c, true, true, title, content, buttons);
    }

    /**
     * 钱包操作的结果，成功时写明金额
     */
    public static Dialog showWithdrawResultDialog(Activity activity, boolean succeed, String amountText) {
        // The title depends on success. On success the content is amountText followed by a fixed
        // suffix, and on failure it is amountText alone. The single acknowledgement row has an
        // empty action and closes the dialog through auto-dismiss.
        return showDialog(activity, succeed ? "操作成功" : "操作失败", succeed ? amountText + "已到账" : amountText,
                new DialogButton() {
                    @Override
                    public String getTitle() {
                        return "知道了";
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                    }
                });
    }

    public static Dialog showDialog(Context context, String title, String pictureUrl, String content, DialogButton[] buttons) {
        // Always cancellable and auto-dismissing; the content uses the 25dp top padding whether or
        // not there is a title. pictureUrl may be a network address or the local-resource form
        // handled in createDialog.
        Dialog dialog = createDialog(context, true, true, title, pictureUrl, customViewForContent(context, content), buttons);
        if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        // Acts only on a showing dialog whose owner activity exists and is not finishing; a dialog
        // without an owner is left open. Any exception from dismiss is logged instead of thrown.
        if (dialog != null && dialog.isShowing()) {
            Activity ownActivity = dialog.getOwnerActivity();
            if (ownActivity != null && !ownActivity.isFinishing()) {

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtils.e(TAG, "error dismiss dialog", e);
                }
            }
        }
    }

    public static Dialog createFullScreenLoadingDialog(Context context) {
        // An AlertDialog with no builder content, given a transparent background so only the
        // loading layout is visible.
        final Dialog loadingDialog = new AlertDialog.Builder(context).create();

        Window mwindow = loadingDialog.getWindow();

        mwindow.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp = mwindow.getAttributes();
        // Offsets the window by 0 pixels in x and -200 pixels in y from where its gravity places
        // it.
        lp.x = 0;
        lp.y = -200;
        // Dims the content behind the window to 30 percent of full dimming.
        lp.dimAmount = 0.30f;
        mwindow.setAttributes(lp);
        if (context instanceof Activity) {
            loadingDialog.setOwnerActivity((Activity) context);
        }

        // Outside touches do not cancel it; the back key still can, since cancelable is left
        // unchanged.
        loadingDialog.setCanceledOnTouchOutside(false);
        try {
            // show comes before setContentView because AlertDialog installs its own layout when
            // first shown, which would replace content set earlier. Any exception is logged and
            // the dialog is still returned.
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.general_loading_progress);
        } catch (Exception e) {
            LogUtils.e(TAG, "createLoadingDialog", e);
        }
        return loadingDialog;
    }

    public static Dialog showFullScreenLoadingDialog(final Activity activity) {
        // The create call has already tried to show the dialog; the owner check below guards this
        // second show call.
        final Dialog loadingDlg = createFullScreenLoadingDialog(activity);
        loadingDlg.setOwnerActivity(activity);

        if (loadingDlg.getOwnerActivity() != null && !loadingDlg.getOwnerActivity().isFinishing()) {
            loadingDlg.show();
        }
        return loadingDlg;
    }

    /**
     * show a user custom edit dialog;
     *
     * @param autoDismissDialogOnClick if true, dialog will be dismissed when the
     *                                 confirm button is clicked
     * @param editItem                 gravity, text color and text size of the input
     */
    public static Dialog showCommonEditDialog(final Activity context, int theme, String title, String editString,
                                              String editHint, int inputType, final boolean autoDismissDialogOnClick, DialogButton editItem,
                                              final EditDialogListener listener) {
        // A theme of 0 or less uses the default theme.
        int dialogTheme = R.style.defaultDialogTheme;
        if(theme > 0){
            dialogTheme = theme;
        }
        final Dialog editDialog = new Dialog(context, dialogTheme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common_new_edit, null);
        TextView titleTv = (TextView) contentView.findViewById(R.id.dialog_title_tv);
        titleTv.setText(title);

        editDialog.setContentView(contentView);

        final EditText editText = (EditText) contentView.findViewById(R.id.dialog_input_et);
        editText.setInputType(inputType);
        // The hint and initial text are applied only when non-empty, so the layout's own values
        // remain otherwise.
        if (!TextUtils.isEmpty(editHint)) {
            editText.setHint(editHint);
        }
        if (!TextUtils.isEmpty(editString)) {
            editText.setText(editString);
        }
        // Only the gravity, text color and text size of editItem are read; a color of -1 keeps the
        // layout color.
        if(editItem != null) {
            editText.setGravity(editItem.getGravity());
            if (editItem.getTextColor() != -1) {
                editText.setTextColor(context.getResources().getColor(editItem.getTextColor()));
            }
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, editItem.getTextSize());
        }

        TextView confirmBtn = (TextView) contentView.findViewById(R.id.dialog_confirm_tv);
        // Hides the keyboard and dismisses first when autoDismissDialogOnClick is set, then hands
        // the dialog and EditText to the listener, which reads the text itself. With auto-dismiss
        // off, the listener decides when to close.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                InputMethodUtils.hideInputMethod(context, editText);
                if (autoDismissDialogOnClick) {
                    DialogUtils.dismissDialog(editDialog);
                }
                if (listener != null) {
                    listener.onSummit(editDialog, editText);
                }
            }
        });

        TextView cancelBtn = (TextView) contentView.findViewById(R.id.dialog_cancel_tv);
        // Always dismisses and then reports onCancel. This path uses dismiss, not cancel, so the
        // OnCancelListener set below does not run.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                InputMethodUtils.hideInputMethod(context, editText);
                DialogUtils.dismissDialog(editDialog);
                if (listener != null) {
                    listener.onCancel(editDialog);
                }
            }
        });

        // Compared against the resolved theme: the black theme recolors the title, both actions
        // and the input, and every other theme keeps the layout colors.
        if(dialogTheme == R.style.defaultDialogTheme_Black){
            titleTv.setBackgroundResource(R.drawable.dialog_common_title_black_bg);
            titleTv.setTextColor(context.getResources().getColor(R.color.dialog_text_black));
            confirmBtn.setTextColor(context.getResources().getColor(R.color.dialog_text_black));
            cancelBtn.setTextColor(context.getResources().getColor(R.color.dialog_text_black));
            editText.setTextColor(context.getResources().getColor(R.color.white));
            editText.setHintTextColor(context.getResources().getColor(R.color.white));
        }

        editDialog.setOwnerActivity(context);
        if (editDialog.getOwnerActivity() != null && !editDialog.getOwnerActivity().isFinishing()) {
            editDialog.show();
        }
        // A back key press or outside touch cancels without going through the cancel button, so
        // the keyboard is hidden here too. The listener's onCancel is not called on this path.
        editDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.d(TAG, "onCancel");
                InputMethodUtils.hideInputMethod(context, editText);

            }
        });

        return editDialog;
    }

    /**
     * show a general guideline dialog
     */
    public static Dialog showGuidelineDialog(final Activity context, List<String> images) {

        // Pages the given images in a ViewPager whose height is set from its width after the first
        // layout. An action label reads as the next step until the last page, where it switches to
        // a closing label. Tapping it advances one page with animation, or dismisses the dialog on
        // the last page.
        final Dialog dialog = new Dialog(context, R.style.defaultDialogTheme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common_guideline, null);

        final ViewPager imagesVp = (ViewPager) contentView.findViewById(R.id.images_vp);
        final SimpleImagePagerAdapter imagesAdapter = new SimpleImagePagerAdapter(context, images);
        imagesVp.setAdapter(imagesAdapter);

        imagesVp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imagesVp.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Same 60:44 ratio as the dialog picture; a 540px-wide pager becomes 396px tall.
                int height = (int) (imagesVp.getMeasuredWidth() * ((float) 44 / 60));
                imagesVp.getLayoutParams().height = height;
            }
        });

        final TextView nextActionTv = (TextView) contentView.findViewById(R.id.next_action_tv);
        nextActionTv.setText("下一步");
        imagesVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With three images, pages 0 and 1 keep the next-step label and page 2 switches to
                // the closing label. A single image never fires this callback, so its label stays
                // next-step, although tapping it dismisses.
                if (imagesVp.getCurrentItem() == imagesAdapter.getCount() - 1) {
                    nextActionTv.setText("知道了");
                } else {
                    nextActionTv.setText("下一步");
                }
            }
        });

        nextActionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // The >= test means a tap on the last page dismisses, and so does a tap when the
                // adapter reports zero pages and the count minus one is -1.
                if (imagesVp.getCurrentItem() >= imagesAdapter.getCount() - 1) {
                    DialogUtils.dismissDialog(dialog);
                } else {
                    imagesVp.setCurrentItem(imagesVp.getCurrentItem() + 1, true);
                }
            }
        });

        dialog.setContentView(contentView);

        // The owner is set explicitly so the guarded show below and later dismissDialog calls both
        // work.
        dialog.setOwnerActivity(context);
        if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    public static View getHeadDialogItem(String avatar, String text) {
        // Builds an avatar-and-name header with 25dp padding on all sides, inflated from the
        // application context; the name uses the chat room gray color.
        View view = LayoutInflater.from(SameApplication.getAppContext()).inflate(R.layout.item_user_head_with_name, null);
        int padding = DisplayUtils.dip2px(SameApplication.getAppContext(), 25);
        view.setPadding(padding, padding, padding, padding);

        RoundedCornerNetworkImageView iconNiv = (RoundedCornerNetworkImageView) view.findViewById(R.id.user_head_niv);
        TextView nameTv = (TextView) view.findViewById(R.id.user_name_tv);

        nameTv.setTextColor(SameApplication.getAppContext().getResources().getColor(R.color.chat_room_text_gray));

        // The avatar is requested at a 40dp square size through the image URL formatter.
        iconNiv.setImageUrl(ImageUtils.formateImageUrl(avatar, DisplayUtils.dip2px(SameApplication.getAppContext(), 40), DisplayUtils.dip2px(SameApplication.getAppContext(), 40)), VolleyTool.getInstance(SameApplication.getAppContext()).getmImageLoader());
        nameTv.setText(text);
        return view;
    }

    public static void showChatUserDialog(final BaseActivity context, final long userId, final String avatar, final String name){

        // The sheet is built with the user header as custom content and these rows: report,
        // private chat, profile, a kick row only for room managers targeting someone else, then
        // cancel. No row is destructive, so createDialog keeps this order.
        View view = getHeadDialogItem(avatar, name);

        // Read once when the sheet is built; a later change in manager status does not alter an
        // open sheet.
        final boolean isRoomManagerMySelf = ChatServiceManager.getInstance().isRoomManagerMySelf();

        List<DialogButton> dialogButtons = new ArrayList<DialogButton>();
        DialogButton reportBtn = new DialogButton() {
            @Override
            public String getTitle() {
                return context.getString(R.string.tv_chat_report);
            }

            @Override
            public void onClick(Dialog dialog) {
                // The report dialog is opened with the same black theme as this sheet.
                ReportUtils.getInstance().showReportDialog(context, context.getHttpAPIShortcuts(), ReportUtils.REPORT_TYPE_CHAT, userId, R.style.defaultDialogTheme_Black);
            }

            @Override
            public int getGravity() {
                return Gravity.CENTER;
            }

            @Override
            public int getTextColor() {
                return R.color.chat_room_text_red;
            }
        };
        DialogButton chatBtn = new DialogButton() {
            @Override
            public String getTitle() {
                return context.getString(R.string.chat_private);
            }

            @Override
            public int getGravity() {
                return Gravity.CENTER;
            }

            @Override
            public void onClick(Dialog dialog) {
                ChatMsgActivity.start(context, userId, false, name, avatar);
            }
        };
        DialogButton profileBtn = new DialogButton() {
            @Override
            public String getTitle() {
                return context.getString(R.string.view_home);
            }

            @Override
            public int getGravity() {
                return Gravity.CENTER;
            }

            @Override
            public void onClick(Dialog dialog) {
                Intent i = new Intent(context, UserInfoActivity.class);
                // The profile screen receives the user id as a string and the display name as
                // extras.
                i.putExtra("user_id", String.valueOf(userId));
                i.putExtra("user_name", name);
                context.startActivity(i);
            }
        };

        DialogButton cancelBtn = new DialogButton() {
            @Override
            public String getTitle() {
                return context.getString(R.string.cancel);
            }

            @Override
            public int getGravity() {
                return Gravity.CENTER;
            }

            @Override
            public void onClick(Dialog dialog) {

            }
        };

        dialogButtons.add(reportBtn);
        dialogButtons.add(chatBtn);
        dialogButtons.add(profileBtn);

        // The kick row is added only when the local user manages the room and the tapped user is
        // not the local user.
        if(isRoomManagerMySelf
                && LocalUserInfoUtils.getSharedInstance().getUserId() != userId){
            DialogButton kickBtn = new DialogButton() {
                @Override
                public String getTitle() {
                    return context.getString(R.string.chat_kick_out);
                }

                @Override
                public int getGravity() {
                    return Gravity.CENTER;
                }

                @Override
                public void onClick(Dialog dialog) {
                    // kick user
                    context.getHttpAPIShortcuts().postDTOTransparent(":chatroom:/imagent/chatroom/kickuser", HttpAPI.map("kick_id", String.valueOf(userId)), BaseDto.class, new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(BaseDto result, String message) {
                            super.onSuccess(result, message);
                        }

                        @Override
                        public void onFail(int status, String message) {
                            super.onFail(status, message);
                        }
                    });
                }
            };

            dialogButtons.add(kickBtn);
        }

        dialogButtons.add(cancelBtn);

        // Black theme, auto-dismiss after any row, and no cancelling by the back key or an outside
        // touch; no title or picture.
        Dialog dialog = createDialog(context, R.style.defaultDialogTheme_Black, true, false, null, null, view, dialogButtons.toArray(new DialogButton[dialogButtons.size()]));
        // Shown directly, without the owner check used by the other show helpers.
        dialog.show();
    }

    public static void showRoomManagerDialog(final Activity context){
        // A top-anchored panel with three click targets: create a room, open a fixed rules web
        // page, or tap the root area to close. Each target dismisses the panel directly rather
        // than through dismissDialog.
        final Dialog roomManagerDialog = new Dialog(context, R.style.room_manager_dialog);
        View customView = LayoutInflater.from(context).inflate(R.layout.layout_chat_room_manager, null);
        customView.findViewById(R.id.create_chat_room_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                CreateNewChatRoomActivity.start(context, null);
                // The next screen is started first and the panel is closed afterwards.
                roomManagerDialog.dismiss();
            }
        });
        customView.findViewById(R.id.new_home_ab_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                roomManagerDialog.dismiss();
            }
        });

        customView.findViewById(R.id.chat_room_rule_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                WebViewActivity.start(context, "http://app-host.example/app/chatroom_faq.html", null);
                roomManagerDialog.dismiss();
            }
        });

        roomManagerDialog.setContentView(customView);
        // A touch outside the panel closes it.
        roomManagerDialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = roomManagerDialog.getWindow().getAttributes();
        // Anchors the window at the top of the screen and dims what is behind it at 0.5; set
        // before show so the first display already uses them.
        params.gravity = Gravity.TOP;

        params.windowAnimations = 1;
        params.dimAmount = 0.5f;
        roomManagerDialog.getWindow().setAttributes(params);

        roomManagerDialog.show();
    }

    /**
     * Subclasses must supply a title and an action; the other getters have defaults, which
     * createDialog, addDialogButton and showCommonEditDialog read when building views.
     */
    public abstract static class DialogButton {

        /**
         * STYLE_DESTRUCTIVE moves a row first in createDialog and colors it red; STYLE_OK and
         * STYLE_NORMAL both render black.
         */
        public static final int STYLE_NORMAL = 0;
        public static final int STYLE_OK = 1;
        public static final int STYLE_DESTRUCTIVE = 2;

        public abstract String getTitle();

        /**
         * call when click this action
         *
         * @param dialog the dialog which the action is in
         */
        public abstract void onClick(Dialog dialog);

        public int getStyle() {
            return DialogButton.STYLE_NORMAL;
        }

        /**
         * Default gravity: left and vertically centered.
         */
        public int getGravity() {
            return Gravity.CENTER| Gravity.LEFT;
        }
        /**
         * -1 means no explicit color: the row builders require a positive resource id, and the
         * edit dialog skips exactly -1.
         */
        public int getTextColor() {
            return -1;
        }
        /**
         * Read only by showCommonEditDialog, as the input text size in dp.
         */
        public int getTextSize() {
            return 14;
        }

        /**
         * Left icon URL for menu rows; null or empty means no icon is loaded.
         */
        public String getDrawableLeftUrl(){
            return null;
        }

        /**
         * Called after a row's TextView has been styled, so an override can make final changes to
         * it.
         */
        public void getButtonView(TextView buttonTv) {

        }
    }

    /**
     * Fixed title and color resource set at construction; subclasses still supply onClick. A color
     * of 0 or less leaves row coloring to the style rules.
     */
    public static abstract class SimpleDialogButton extends DialogButton {

        private String mLabel;
        private int mColorRes;

        public SimpleDialogButton(String label, int textColorRes) {
            mLabel = label;
            mColorRes = textColorRes;

        }

        @Override
        public String getTitle() {
            return mLabel;
        }

        @Override
        public int getTextColor() {
            return mColorRes;
        }
    }

    /**
     * onSummit receives the dialog and its EditText after a confirm tap, already dismissed if
     * auto-dismiss is on; onCancel follows the cancel button's dismiss.
     */
    public interface EditDialogListener {
        void onSummit(Dialog dialog, EditText editText);

        void onCancel(Dialog dialog);
    }
}
