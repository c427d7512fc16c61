/*
 * Binds a chat message shown as a tappable link image with an optional caption. A tap adds a
 * chatroom_id query parameter to the message's link and passes the result to the app's url
 * handler. A long press opens the shared chat action dialog.
 */
package com.nortarix.android.viewholder.chat;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

public class ChatHongbaoViewHolder extends BaseChatViewHolder {
    private static final String TAG = ChatHongbaoViewHolder.class.getSimpleName();

    public ChatHongbaoViewHolder(ChatViewHolderFactory factory, int itemViewType, View convertView) {
        super(factory, itemViewType, convertView);
    }

    @Override
    public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
        super.handleItem(position, entity);
        ImageView linkNiv = (ImageView) getView(R.id.link_imageview);
        linkNiv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showBaseChatActionDialog();
                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            }
        });

        linkNiv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	NBSEventTrace.onClickEvent(v);
                String url;
                // An empty link_url only logs the message id, and nothing opens.
                if (StringUtils.isEmpty(entity.linkDto().link_url)) {
                    LogUtils.i(TAG, entity.getMid() + " link_url 为空");
                } else {
                    // Chatroom messages pass the target id tuid as chatroom_id, and all others
                    // pass 0. For example, a link whose query is a=1 becomes a=1&chatroom_id=0 for
                    // a private chat, because appendQueryParameter keeps the existing parameters.
                    if (entity.isChatroom()) {
                        Uri.Builder builder = Uri.parse(entity.linkDto().link_url).buildUpon();
                        builder.appendQueryParameter("chatroom_id", "" + entity.tuid);
                        url = builder.toString();
                    } else {
                        Uri.Builder builder = Uri.parse(entity.linkDto().link_url).buildUpon();
                        builder.appendQueryParameter("chatroom_id", "0");
                        url = builder.toString();
                    }
                    SameUrlHandler.handleUrl(mContext, Uri.parse(url), false);
                }
            }
        });

        TextView msgTv = (TextView) getView(R.id.msg_tv);
        // Only type 17 shows the caption. Other types hide it and clear the text, so a caption
        // from an earlier binding of this view does not remain.
        if (entity.type == 17) {
            msgTv.setVisibility(View.VISIBLE);
            msgTv.setText(entity.media.getTxt());
        } else {
            msgTv.setVisibility(View.GONE);
            msgTv.setText("");
        }
        return this;
    }
}
