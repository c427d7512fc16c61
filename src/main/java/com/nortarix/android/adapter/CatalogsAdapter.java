package com.nortarix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.bean.ContactGroupDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows chat catalogs in two sections: touched ones (touch_time != 0) first, then the rest.
 * Positions run across both lists as one sequence.
 */
public class CatalogsAdapter extends BaseAdapter {
    public static final String TAG = CatalogsAdapter.class.getSimpleName();

    /**
     * Size in dip. It is converted to pixels each time a row is bound.
     */
    public static final int AVATAR_IMAGE_WIDTH = 33;

    Context mContext;
    /**
     * Both lists are null until the first setItems call, and every reader treats null as empty.
     */
    List<ChatCatalog> fixedItems;
    List<ChatCatalog> otherItems;

    public CatalogsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Removes from whichever list holds the catalog, matched with equals. Nothing changes if it is
     * in neither list.
     */
    public void removeItems(ChatCatalog toRemove) {
        if (fixedItems != null) {
            fixedItems.remove(toRemove);
        }

        if (otherItems != null) {
            otherItems.remove(toRemove);
        }
        notifyDataSetChanged();
    }

    /**
     * A null list leaves both sections empty. Each section keeps the input order.
     */
    public void setItems(List<ChatCatalog> items) {
        LogUtils.d(TAG, "setItems");
        List<ChatCatalog> fixedOnes = new ArrayList<ChatCatalog>();
        List<ChatCatalog> normalOnes = new ArrayList<ChatCatalog>();
        if (items != null) {
            for (ChatCatalog cc : items) {
                // catalogs that were touched are pinned to the top
                if (cc.touch_time == 0) {
                    normalOnes.add(cc);
                } else {
                    fixedOnes.add(cc);
                }
            }
        }
        // Fresh lists are stored, so removeItems never alters the list the caller passed in.
        fixedItems = fixedOnes;
        otherItems = normalOnes;

        notifyDataSetChanged();
    }

    /**
     * Only rebinds the rows, so the relative times from formatTime are worked out again.
     */
    public void refreshContactUpdatedDate() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (fixedItems == null ? 0 : fixedItems.size()) +
                (otherItems == null ? 0 : otherItems.size());
    }

    @Override
    public Object getItem(int position) {
        return getChatContact(position);
    }

    /**
     * Maps a flat position onto the two sections. With 2 fixed and 3 others, position 3 is
     * otherItems[1], and positions 5 and up return null.
     */
    public ChatCatalog getChatContact(int position) {
        int fixedCount = fixedItems == null ? 0 : fixedItems.size();
        int otherCount = otherItems == null ? 0 : otherItems.size();
        ChatCatalog catalog = null;
        if (position < fixedCount) {
            catalog = fixedItems.get(position);
        } else {
            int otherPosition = position - fixedCount;
            if (otherPosition < otherCount) {
                catalog = otherItems.get(otherPosition);
            }
        }
        return catalog;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_listview_item,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.contact_root);
            viewHolder.imageView = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.contact_lv_image);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.contact_name);
            viewHolder.latest = (TextView) convertView.findViewById(R.id.latest);
            viewHolder.tvDraft = (TextView) convertView.findViewById(R.id.draft);
            viewHolder.tvUpdateTime = (TextView) convertView.findViewById(R.id.time);
            viewHolder.tvNotice = convertView.findViewById(R.id.round_shape);
            viewHolder.divideLineIv = (ImageView) convertView.findViewById(R.id.divider_image);
            viewHolder.viewDivide = convertView.findViewById(R.id.contact_divide);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // Runs for recycled rows too, so every branch below must reset each view it touches.
        updateView(position, viewHolder);
        return convertView;
    }

    public void updateView(final int position, ViewHolder viewHolder) {
        final ChatCatalog contact = getChatContact(position);
        // A position past both lists hides the row instead of failing.
        if (contact == null) {
            viewHolder.rlRoot.setVisibility(View.GONE);
        } else {
            viewHolder.rlRoot.setVisibility(View.VISIBLE);

            UserInfo user = contact.user;
            ContactGroupDto group = contact.group;
            ChatMessage msg = contact.getMsg();

            String avatar = "";
            String name = "";
            if (group != null) {
                avatar = group.avatar;
                name = group.name;
            } else {
                // A missing or incomplete user is looked up in the cache by the friend id taken
                // from the catalog id.
                if (user == null || user.needInfo()) {
                    user = UserInfoCacheManager.getInstance().getCacheAddMemory(ChatCatalog.catalogIdToFriendId(contact.id));
                }

                if (user != null) {
                    avatar = user.getAvatar();
                    final String userId = String.valueOf(user.getUserId());
                    final String userName = user.username;
                    viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            Intent intent = new Intent(mContext, UserInfoActivity.class);
                            intent.putExtra("user_id", userId);
                            intent.putExtra("user_name", userName);
                            mContext.startActivity(intent);
                        }
                    });

                    name = user.getUsername();
                }
            }

            // Clearing the bitmap stops a recycled row from showing the previous avatar.
            if (!TextUtils.isEmpty(avatar)) {
                int imaegWidth = DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH);
                 viewHolder.imageView.setImageUrl(ImageUtils.formateImageUrl(avatar, imaegWidth,imaegWidth),
                         VolleyTool.getInstance(mContext).getmImageLoader());
            } else {
                viewHolder.imageView.setImageBitmap(null);
            }

            viewHolder.tvName.setText(name);
            // Hidden by default; only the branches below that need the label show it again.
            viewHolder.tvDraft.setVisibility(View.GONE);
            String draft = contact.draft;
            if (StringUtils.isNotEmpty(draft)) {
                viewHolder.tvDraft.setVisibility(View.VISIBLE);
                viewHolder.tvDraft.setText(mContext.getString(R.string.draft_msg_draft));
                viewHolder.tvDraft.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHolder.latest.setText(draft);
            } else if (msg != null && msg.media != null) {
                // With no unread badge, user 177 shows the vote tip instead of the last message.
                if (contact.badge == 0 && user != null && 177L == user.getUserId()) {
                    viewHolder.latest.setText(mContext.getResources().getString(R.string.tv_vote_msg_tip));
                } else {
                    viewHolder.tvDraft.setVisibility(View.VISIBLE);
                    int statusInt = msg.status;
                    if (ChatMessage.MSG_SENDING == statusInt) {
                        viewHolder.tvDraft.setText(mContext.getString(R.string.draft_msg_sending));
                        viewHolder.tvDraft.setTextColor(mContext.getResources().getColor(R.color.gray));
                    } else if (ChatMessage.MSG_SENT_FAILED == statusInt) {
                        viewHolder.tvDraft.setText(mContext.getString(R.string.draft_msg_failed));
                        viewHolder.tvDraft.setTextColor(mContext.getResources().getColor(R.color.red));
                    } else {
                        viewHolder.tvDraft.setText("");
                        viewHolder.tvDraft.setVisibility(View.INVISIBLE);
                    }
                    String latest = msg.getContactDisplayStr();
                    if (contact.group != null && contact.group.id > 0) {

                        viewHolder.latest.setText(latest);
                    } else {
                        viewHolder.latest.setText(latest);
                    }
                }
            } else if (user != null && 177L == user.getUserId()) {
                LogUtils.d(TAG, "voter");
                viewHolder.latest.setText(mContext.getResources().getString(R.string.tv_vote_msg_tip));
            } else {
                LogUtils.d(TAG, "draft== null latest == null");
                viewHolder.latest.setText("");
                viewHolder.tvDraft.setText("");
                Gson gson = GsonHelper.getGson();
                LogUtils.d(TAG, String.format("contact:%s", gson instanceof Gson
                        ? NBSGsonInstrumentation.toJson(gson, contact) : gson.toJson(contact)));
            }

            // Rows without a message show no time.
            Long upatedAt = null;
            if (msg != null) {
                upatedAt = msg.time;
            }
            if (upatedAt != null) {
                String time = StringUtils.formatTime(mContext,upatedAt);
                viewHolder.tvUpdateTime.setText(time);
            } else {
                
                viewHolder.tvUpdateTime.setText("");
            }
            final int msgBadge = contact.badge;
            LogUtils.d(TAG, String.format("updateView: pos:%d , badge:%d", position, msgBadge));

            // Any nonzero badge shows only a dot, not the count.
            if (msgBadge == 0) {
                viewHolder.tvNotice.setVisibility(View.GONE);
            } else {
                viewHolder.tvNotice.setVisibility(View.VISIBLE);
            }

            if (position == (getCount() - 1)) {
                viewHolder.divideLineIv.setVisibility(View.GONE);
            } else {
                viewHolder.divideLineIv.setVisibility(View.VISIBLE);
            }

            // This runs after the last-row check and overrides it. The last touched row shows the
            // section divider instead of the line. With 2 touched items that is position 1. With
            // none, the index is -1 and no row matches.
            int topGroupSize = fixedItems == null ? 0 : fixedItems.size();
            if(position == topGroupSize - 1) {
                viewHolder.viewDivide.setVisibility(View.VISIBLE);
                viewHolder.divideLineIv.setVisibility(View.GONE);
            } else {
                viewHolder.viewDivide.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored in each inflated row's tag so findViewById runs once per row view.
     */
    public static class ViewHolder {
        RelativeLayout rlRoot;
        RoundedCornerNetworkImageView imageView;
        TextView tvName;
        TextView latest;
        TextView tvDraft;
        TextView tvUpdateTime;
        View tvNotice;
        ImageView divideLineIv;
        View viewDivide;
    }
}
