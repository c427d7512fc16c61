/*
 * Shows a full-screen, non-cancelable dialog holding a ShowcaseView placed at x, y, with the given
 * background resource and empty text, and dismisses the dialog when the showcase hides. Show and
 * dismiss both happen only while the owner activity is set and not finishing.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nortarix.android.R;
import com.nortarix.android.widget.showcaseview.ShowcaseView;

public class ShowcaseDialogUtils {

    public static void showPopupShowcase(final Context context, int x, int y, int resourceId){
        final Dialog dialog = new Dialog(context, R.style.ShowcaseFullScreenDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.layout_fullscreen_showcase, null);
        final ShowcaseView scv = (ShowcaseView) contentView.findViewById(R.id.showcase_scv);
        scv.setShowcasePosition(x, y);
        scv.blockNonShowcasedTouches(true);
        scv.setShouldHideIfOutside(false);
        scv.getShowcaseView().setBackgroundResource(resourceId);
        scv.getShowcaseView().setText("");
        scv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
            }
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                // Back presses and outside touches cannot cancel this dialog, so the showcase
                // hiding is what closes it here.
                if(dialog != null && dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()){
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        dialog.setOwnerActivity((Activity) context);
        if(dialog != null && dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()){
            dialog.show();
        }
    }
}
