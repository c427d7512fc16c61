/*
 * Shows a server-described action as a dialog. onCreate parses the JSON in the "data" argument
 * into mData, and onCreateDialog turns it into one button per option plus a cancel button. The
 * body is plain text, an image URL or a JavaScript-enabled WebView. Option clicks and closes go to
 * the application-wide mActionInterpreter listener, and each show and each button click sends an
 * analytics event tagged with the action id. The WebViewPage methods let the shared WebView
 * handlers reach that WebView; most return null or do nothing because the dialog has no action
 * bar, title or native views.
 */
package com.nortarix.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.music.MusicWidgetView;

import java.util.List;

import junit.framework.Assert;

public class RemoteActionFragment extends DialogFragment implements
        WebViewCommonHandlers.WebViewPage {

    /**
     * Filled by initData from onCreate, which the fragment lifecycle runs before onCreateDialog;
     * the menu subclass reads it too.
     */
    protected RemoteActionDto mData = null;
    private View mCustomView = null;
    private WebViewJavascriptBridge mBridge = null;

    /**
     * Implemented by the application's mActionInterpreter, which is where these dialogs get their
     * listener; onClickOption receives the chosen option object itself.
     */
    public interface RemoteActionDialogListener {
        void onClickOption(RemoteActionDto.ActionOptionDto option);
        void onDismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    protected void initData(){
        Gson gson = GsonHelper.getGson();
        // Expects the arguments bundle to hold the action as a JSON string under "data"; a
        // fragment created without arguments gets null from getArguments() and throws here.
        mData = gson.fromJson(getArguments().getString("data"),RemoteActionDto.class);
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The cancel path and the dismiss path both report onDismiss, so the interpreter hears
        // about back-press and outside-touch closes as well as closes from a button.
        final RemoteActionDialogListener listener = SameApplication.sameApp.mActionInterpreter;
        listener.onDismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final RemoteActionDialogListener listener = SameApplication.sameApp.mActionInterpreter;
        listener.onDismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stops with junit's AssertionFailedError when the action has no body.
        Assert.assertNotNull(mData.body);
        final Context context = SameApplication.sameApp.getCurrentActivity();
        final RemoteActionDialogListener listener = SameApplication.sameApp.mActionInterpreter;

        // One slot per option plus a final slot for cancel. The loop also fills that final slot,
        // but the slot is overwritten below before any getter runs, so options.get is never called
        // with index options.size().
        DialogUtils.DialogButton[] buttons = new DialogUtils.DialogButton[mData.options.size() + 1];
        for (int i=0; i < buttons.length; i++) {
            final int index = i;
            buttons[i] = new DialogUtils.DialogButton() {
                @Override
                public String getTitle() {
                    return mData.options.get(index).title;
                }
                @Override
                public void onClick(Dialog dialog) {
                    // Analytics event whose category is the action id with a fixed prefix and
                    // whose label is the option title.
                    SameAnalyticHelper.sendEvent(false, "弹框-" + mData.id, mData.options.get(index).title);
                    listener.onClickOption(mData.options.get(index));
                }

                @Override
                public String getDrawableLeftUrl() {
                    return mData.options.get(index).icon;
                }
            };
        }
        buttons[mData.options.size()] = new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                // Uses the server's cancel_text when present, otherwise the localized cancel
                // string.
                return mData.cancel_text != null ? mData.cancel_text : context.getString(R.string.tv_cancel);
            }

            @Override
            public void onClick(Dialog dialog) {
                SameAnalyticHelper.sendEvent(false, "弹框-" + mData.id, "取消");
                DialogUtils.dismissDialog(dialog);
            }
        };


        String imageUrl = null;

        // The body type picks the content: "text/plain" becomes a text view, any type starting
        // with "image" only passes its URL to createDialog, and "text/html" becomes a WebView. Any
        // other type leaves mCustomView unchanged.
        if (mData.body == null) {
            mCustomView = null;
        } else if (mData.body.content_type.equals("text/plain")) {
            mCustomView = DialogUtils.customViewForContent(context, mData.body.text);
        } else if (mData.body.content_type.startsWith("image")) {
            imageUrl = mData.body.url;

        } else if (mData.body.content_type.equals("text/html")) {
            WebView wv = new WebView(context);
            // JavaScript must be on for the bridge below to exchange messages with the page.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip
            // it; on newer ones the page may start media without a tap.
            if (Build.VERSION.SDK_INT >= 17) {
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            // The bridge is built with this fragment as its WebViewPage, so the common handlers
            // registered next call back into the methods below; the page is loaded through the
            // bridge rather than directly on the WebView.
            mBridge = new WebViewJavascriptBridge(this, wv,
                    new WebViewCommonHandlers.SameWebViewChromeClient());
            WebViewCommonHandlers.registerCommonHandles(this, mBridge);
            mBridge.loadUrl(mData.body.url);

            mCustomView = wv;

        }

        SameAnalyticHelper.sendEvent(false, "弹框-" + mData.id, "展示");

        Dialog dialog = DialogUtils.createDialog(SameApplication.sameApp.getCurrentActivity(), true, true, null,
                imageUrl, mCustomView, buttons);

        // Only the value 1 locks the dialog, so that neither the back key nor a touch outside
        // closes it.
        if(mData.not_cancelable==1){
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mHttp exists only if getHttpAPIShortcuts was called, so requests are cancelled only in
        // that case.
        if(mHttp!=null){
            mHttp.cancelAll();
        }
    }



    @Override
    public LinearLayout getWebViewActionBarContainer() {
        return null;
    }

    @Override
    public SameMusicActionBarButton getNaviMusicPlayItemView() {
        return null;
    }

    @Override
    public String getWebViewRefrencePath() {
        return null;
    }

    /**
     * Created on the first request and reused afterwards, so every handler that writes a result
     * fills the same Intent.
     */
    Intent mResultIntent;
    @Override
    public Intent getWebViewResultIntent() {
        if (mResultIntent == null)
            mResultIntent = new Intent();
        return mResultIntent;
    }

    @Override
    public void reloadWebView() {
        WebViewCommonHandlers.reloadWebView(this);
    }

    @Override
    public WebView getWebView() {
        // Non-null only for "text/html" bodies, where mCustomView holds the WebView.
        return  mCustomView!=null&&mCustomView instanceof WebView?(WebView)mCustomView:null;
    }

    @Override
    public List<View> getNativeViews(int parts) {
        return null;
    }

    @Override
    public TextView getTitleTextView() {
        return null;
    }

    @Override
    public MusicWidgetView getMediaWidgetView() {
        return null;
    }

    @Override
    public void showBlocking() {

    }

    @Override
    public void hideBlocking(String backPath, String backJson) {

    }

    /**
     * Built lazily with the hosting activity as its context; onDestroy cancels whatever requests
     * it still has running.
     */
    private  HttpAPI.HttpAPIShortcuts mHttp = null;
    @Override
    public HttpAPI.HttpAPIShortcuts getHttpAPIShortcuts() {
        if (mHttp == null) {
            mHttp = new HttpAPI.HttpAPIShortcuts();
            mHttp.setContext(getActivity());
        }
        return mHttp;
    }
}
