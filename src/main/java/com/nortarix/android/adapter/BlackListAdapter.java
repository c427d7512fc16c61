/*
 * Lists blocked users, each row showing an avatar, a name and an unblock button. Tapping unblock
 * posts to /unblack/user/<id> through the HttpAPI shortcuts passed in. On success the entry is
 * removed from the backing list, the list redraws, and BlackListUtils drops the id locally. The
 * adapter keeps the caller's list reference, so that removal also changes the caller's list.
 * setData swaps in a different list and redraws.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.List;

public class BlackListAdapter extends BaseAdapter {
    private List<UserInfo> mBlackLists;
    private LayoutInflater mInflater;
    private Context mContext;
    private HttpAPI.HttpAPIShortcuts mHttp;
    /**
     * Avatar side in dp; it is converted to pixels for both the width and height of the requested
     * image URL.
     */
    private static final int USER_AVATAR_WIDTH = 36;

    public BlackListAdapter(Context context, List<UserInfo> blackLists, HttpAPI.HttpAPIShortcuts http) {
        mContext = context;
        mBlackLists = blackLists;
        mHttp = http;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setData(List<UserInfo> blackLists) {
        mBlackLists = blackLists;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return mBlackLists == null ? 0 : mBlackLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mBlackLists == null ? null : mBlackLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null != convertView) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_black_list_user, null);
            holder.avatarNiv = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.user_avatar_niv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.user_name_tv);
            holder.unblackTv = (TextView) convertView.findViewById(R.id.unblack_user_tv);
            convertView.setTag(holder);
        }

        // This indexes the list without a null check; getView is only asked for positions below
        // getCount, which is 0 when the list is null.
        final UserInfo userInfo = mBlackLists.get(position);
        if (userInfo != null) {
            holder.avatarNiv.setImageUrl(ImageUtils.formateImageUrl(userInfo.getAvatar(), DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH),
                    DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH)), VolleyTool.getInstance(mContext).getmImageLoader());
            holder.nameTv.setText(userInfo.getUsername());

            // The listener is replaced on every bind, so a recycled row acts on its current user;
            // position and userInfo are captured as final at bind time.
            holder.unblackTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    // The user id is formatted straight into the path, e.g. id 42 gives
                    // /unblack/user/42, and no body is sent.
                    mHttp.postDTOBlocking(String.format("/unblack/user/%s", userInfo.getUserId()), null, BaseDto.class, new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(BaseDto result, String message) {
                            super.onSuccess(result, message);

                            // Removal uses the index captured when the row was bound, and the id
                            // passed on below comes from the entry actually removed at that index.
                            UserInfo user = mBlackLists.remove(position);
                            BlackListAdapter.this.notifyDataSetChanged();
                            // Keeps the locally stored blacklist in step with the server after a
                            // successful unblock.
                            BlackListUtils.removeBlackUser(mContext, user.getUserId());
                        }

                        @Override
                        public void onFail(int errno, String errmsg) {
                            // Only the base listener's failure handling runs; the row stays in the
                            // list and the local blacklist is unchanged.
                            super.onFail(errno, errmsg);
                        }
                    });
                }
            });
        }

        return convertView;

    }

    /**
     * Caches the three row views so that rebinding a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public RoundedCornerNetworkImageView avatarNiv;
        public TextView nameTv;
        public TextView unblackTv;
    }
}
