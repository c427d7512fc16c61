/*
 * Sends a tapped link in text to SameUrlHandler, first turning http and https addresses into the
 * "samewebview-" form.
 */
package com.nortarix.android.utils;

import android.net.Uri;
import android.view.View;

import com.nortarix.android.app.SameUrlHandler;

public class SameHandleClickListener implements StringUtils.URLSpanNotUnderLine.HandleClickListener {

    @Override
    public void onClick(View widget, String clickString) {
        Uri u = Uri.parse(clickString.trim());
        // Only web schemes are rewritten: a trimmed https address gets "samewebview-" in front, so
        // its scheme then reads "samewebview-https"; other schemes are passed through unchanged.
        if ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme())) {
            u = Uri.parse("samewebview-" + clickString.trim());
        }
        SameUrlHandler.handleUrl(widget.getContext(), u, false);
    }
}
