/*
 * Shows the same remote action as a menu dialog, with one button per option and no cancel button
 * or body. It relies on mData parsed by the parent's onCreate and on the parent's cancel and
 * dismiss reporting, and replaces only how the dialog is built. A click normally goes to
 * mActionInterpreter, except when the option would open the chat that is already on screen.
 */
package com.nortarix.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.utils.DialogUtils;

import java.util.List;

public class RemoteMenuActionFragment extends RemoteActionFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RemoteActionDialogListener listener = SameApplication.sameApp.mActionInterpreter;

        // Unlike the parent there is no cancel slot, so the array holds exactly one button per
        // option.
        DialogUtils.DialogButton[] buttons = new DialogUtils.DialogButton[mData.options.size()];
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            buttons[i] = new DialogUtils.DialogButton() {
                @Override
                public String getTitle() {
                    return mData.options.get(index).title;
                }

                @Override
                public void onClick(Dialog dialog) {
                    RemoteActionDto.ActionOptionDto data = mData.options.get(index);
                    Activity activity = RemoteMenuActionFragment.this.getActivity();

                    // When the current screen is ChatMsgActivity and SameUrlHandler.isOpenMsgUrl
                    // accepts the option URL, the first path segment is compared with this chat's
                    // id. For example, a URL whose path is /42 while chat 42 is open switches the
                    // bottom bar to the send bar and returns without calling the listener.
                    if(activity!=null&&activity instanceof ChatMsgActivity&&SameUrlHandler.isOpenMsgUrl(Uri.parse(data.url))){
                        Uri uri = Uri.parse(data.url);
                        List<String> paths = uri.getPathSegments();
                        if(paths.size()>0){
                            String userId = paths.get(0);
                            String chatId = String.valueOf(((ChatMsgActivity) activity).getChatId());
                            if(userId.equals(chatId)){
                                ((ChatMsgActivity) activity).updateBottom(ChatMsgActivity.BottomBarType.TYPE_SEND_BAR,null);
                                return;
                            }
                        }
                    }
                    listener.onClickOption(mData.options.get(index));
                }

                @Override
                public String getDrawableLeftUrl() {
                    return mData.options.get(index).icon;
                }
            };
        }

        // Falls back to the application context when no activity is current, so the menu can still
        // be built.
        Context context = SameApplication.sameApp.getCurrentActivity();
        if(context == null){
            context = SameApplication.getAppContext();
        }
        return DialogUtils.createMenuDialog(
                context, -1, true,true, buttons);
    }
}
