/*
 * Binds a list of UserInfo rows into list item views, and draws one sentinel row, whose user id
 * equals MORE_ITEM_ID, as a centred "see all users" entry instead of a user. setItems replaces the
 * list and triggers a redraw. getView reuses rows through a ViewHolder kept in the view tag and
 * restyles each row fully, because a recycled view may last have shown the other kind of row.
 * Tapping the chat icon on another user's row opens ChatMsgActivity for that user.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;

import java.util.List;

public class OnlineUserNewAdapter extends BaseAdapter {

    /**
     * Sentinel user id that marks the "see all" row rather than a real user; getView compares each
     * item's id against it to pick the layout branch.
     */
    public static final long MORE_ITEM_ID = -1;
    private List<UserInfo> items;

    private LayoutInflater inflater;
    private Context context;
    private static final int USER_AVATAR_WIDTH = 36;

    /**
     * The inflater comes from the application context, while the passed context is kept for
     * resources, the image loader and starting the chat screen.
     */
    public  OnlineUserNewAdapter(Context context) {
        this.context = context;
        inflater =  LayoutInflater.from(SameApplication.getAppContext());
    }

    /**
     * The list is held by reference, not copied; passing null makes getCount return 0 and shows an
     * empty list.
     */
    public void setItems(List<UserInfo>newItems){
        this.items=newItems;
        notifyDataSetChanged();
    }

    public List<UserInfo> getItems() {
        return items;
    }
    @Override
    public int getCount(){
        return items!=null?items.size():0;
    }

    @Override
    public Object getItem(int position){
        return items!=null?items.get(position):null;
    }

    @Override
    public long getItemId(int position){
        // Ids are plain positions, so they do not follow a user when setItems reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // A non-null convertView was inflated by this method earlier and carries its ViewHolder as
        // its tag.
        if(convertView!=null){
            holder = (ViewHolder)convertView.getTag();
        }else{
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.online_user_item_type,null);
            holder.avatarNiv = (NetworkImageView) convertView.findViewById(R.id.channel_lv_image);
            holder.nameTv = (TextView) convertView.findViewById(R.id.channel_lv_name);
            holder.msgTv = (TextView) convertView.findViewById(R.id.channel_num);
            holder.chatIv = (ImageView) convertView.findViewById(R.id.channel_type_iv);
            convertView.setTag(holder);
        }

        final UserInfo item=items.get(position);
        if (item != null) {
            if (item.getUserId() != MORE_ITEM_ID) {
                String avatarUrl = item.getAvatar();
                // Converts 36 dp to pixels for the current density, e.g. 72 px at density 2.0, and
                // uses it for both sides of the requested avatar image.
                int width = DisplayUtils.dip2px(context,USER_AVATAR_WIDTH);
                avatarUrl = ImageUtils.formateImageUrl(avatarUrl,width,width);
                // Visibility, background, text colour and gravity are reset here because a
                // recycled view may last have been the sentinel row, which hides the avatar and
                // centres blue text.
                holder.avatarNiv.setVisibility(View.VISIBLE);
                holder.avatarNiv.setBackgroundDrawable(null);
                holder.avatarNiv.setImageUrl(avatarUrl, VolleyTool.getInstance(context).getmImageLoader());
                holder.nameTv.setTextColor(context.getResources().getColor(R.color.dark_gray));
                holder.nameTv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                holder.nameTv.setText(item.getUsername());

                // An empty latest message hides the line completely, so the row does not keep a
                // gap or an older text from a recycled view.
                if(StringUtils.isEmpty(item.latest)) {
                    holder.msgTv.setVisibility(View.GONE);
                } else {
                    holder.msgTv.setVisibility(View.VISIBLE);
                    holder.msgTv.setText(item.latest);
                }

                // The signed-in user's own row gets no chat button; the id is compared against the
                // current user held by LocalUserInfoUtils.
                if (item.getUserId() == LocalUserInfoUtils.getSharedInstance().getUserId()) {
                    holder.chatIv.setVisibility(View.GONE);
                } else {
                    holder.chatIv.setVisibility(View.VISIBLE);
                    // item is final so the listener captures this row's user, and a new listener
                    // is set on each bind, so a recycled view never opens a chat with the user it
                    // showed before.
                    holder.chatIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            ChatMsgActivity.start(
                                    context,
                                    item.getUserId(),
                                    false,
                                    item.getUsername(),
                                    item.getAvatar()
                            );
                        }
                    });
                }
            } else {
                // Clearing the URL before hiding stops a recycled view from loading or keeping the
                // previous user's avatar.
                holder.avatarNiv.setImageUrl(null, VolleyTool.getInstance(context).getmImageLoader());
                holder.avatarNiv.setVisibility(View.GONE);
                holder.nameTv.setText(R.string.tv_check_all_users);
                holder.nameTv.setGravity(Gravity.CENTER);
                holder.nameTv.setTextColor(context.getResources().getColor(R.color.text_blue));
                holder.msgTv.setVisibility(View.GONE);
                holder.chatIv.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
    private static class ViewHolder {
        NetworkImageView avatarNiv;
        TextView nameTv;
        TextView msgTv;
        ImageView chatIv;
    }
}
