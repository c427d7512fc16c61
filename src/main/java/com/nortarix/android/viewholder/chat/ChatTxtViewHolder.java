/*
 * Renders a plain text chat message and offers copy and report actions on long press. handleItem
 * sets the text, attaches the long-press handler and collapses an invisible avatar.
 * showTxtActionDialog builds the two-button dialog through DialogUtils. The top padding comes from
 * the voice-message dimension, overriding the base class value.
 */
package com.nortarix.android.viewholder.chat;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

public class ChatTxtViewHolder extends BaseChatViewHolder {

    public ChatTxtViewHolder(ChatViewHolderFactory factory, int type, View convertView) {
        super(factory, type, convertView);
    }

    @Override
    public ChatTxtViewHolder handleItem(int position, final ChatMessage entity) {
    	super.handleItem(position, entity);
        TextView contentTv = (TextView) getView(R.id.tv_chatcontent);
        contentTv.setText(entity.media.getTxt());
        // 文本长按菜单
        contentTv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The menu opens only for non-empty text, but returning true always consumes the
                // press, so an empty message gets no menu and passes the press on to nothing else.
                if (!TextUtils.isEmpty(entity.media.getTxt())) {
                    showTxtActionDialog(entity);
                }
                return true;
            }
        });
        RoundedCornerNetworkImageView avatarRcniv = (RoundedCornerNetworkImageView)
        		getView(R.id.chat_avatar_rcniv);
        // An INVISIBLE avatar is switched to GONE so it stops taking space; a VISIBLE one is left
        // as it is.
        if(avatarRcniv.getVisibility() == View.INVISIBLE){
        	avatarRcniv.setVisibility(View.GONE);
        }
        return this;
    }
    
    /**
     * 文本消息弹出框
     */
    protected void showTxtActionDialog(final ChatMessage entity) {
        DialogUtils.showDialog(mContext,
        		mContext.getString(R.string.info_txt),
                null,
                new DialogUtils.DialogButton[]{
                new DialogUtils.DialogButton() {
					
					@Override
					public String getTitle() {
						return mContext.getString(R.string.copy_txt);
					}
					
					@Override
					public void onClick(Dialog dialog) {
						// Copy uses the factory's context for both the clipboard and the long
						// confirmation toast, and it places the whole message text on the
						// clipboard.
						ClipboardManager cmb = (ClipboardManager) getHolderFactory().getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(entity.media.getTxt());
                        Toast.makeText(getHolderFactory().getContext(), R.string.copy_txt_success, Toast.LENGTH_LONG).show();
					}
				},
                new DialogUtils.DialogButton() {
					
					@Override
					public String getTitle() {
						return mContext.getString(R.string.tv_chat_report);
					}
					
					@Override
					public void onClick(Dialog dialog) {
						// Report does anything only when the context is a ChatMsgActivity.
						if (mContext instanceof ChatMsgActivity) {
							mContext.showReportDialog();
						}
					}
				}}
        );
    }

    @Override
    protected int getDefaultPaddingTop(ChatMsgActivity mContext, ChatMessage entity, ChatMessage beforeEntity) {
        return (int) mContext.getResources().getDimension(R.dimen.chat_voice_padding_top);
    }
}
