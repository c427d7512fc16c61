/*
 * Shows replies newest-first by reading the backing list from its end, and hands actions to a
 * ReplyAdapterListener held through a WeakReference so the adapter does not keep it alive. Each
 * row's ViewHolder wires its click handlers once, at inflation, and update swaps in the row's
 * ReplyDto; the handlers read that current reply, so recycled rows act on the reply they show.
 * Body taps go to onChooseBody, the more button offers delete or report depending on whether the
 * current user may delete the reply, and avatar taps route a user URI through SameUrlHandler.
 */
package com.nortarix.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ReplyDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReplyAdapter extends BaseAdapter {
    /**
     * Callers fill this list directly; getItem reads it in reverse, so its last element is shown
     * at the top.
     */
    public ArrayList<ReplyDto> replies = new ArrayList<ReplyDto>();
    /**
     * Weak so the adapter does not keep the listener alive; every use checks get() for null before
     * calling it.
     */
    WeakReference<ReplyAdapterListener> listener;

    public ReplyAdapter(ReplyAdapterListener listener) {
        super();
        this.listener = new WeakReference<ReplyAdapterListener>(listener);
    }

    public interface ReplyAdapterListener {
        public void onChooseDelete(ReplyDto reply);
        public void onChooseReport(ReplyDto reply);
        public void onChooseBody(ReplyDto reply);
        public Activity getActivity();
    }

    @Override
    public int getCount() {
        return replies == null ? 0 : replies.size();
    }

    @Override
    public Object getItem(int position) {
        ReplyDto reply = null;
        int count = replies == null ? 0 : replies.size();
        // Reverses order: with 3 replies, position 0 maps to index 2 and position 2 to index 0,
        // and out-of-range positions return null.
        if (count != 0 && position < count) {
            reply = replies.get(count - 1 - position);
        }
        return reply;
    }

    @Override
    public long getItemId(int position) {
        ReplyDto reply = ((ReplyDto) getItem(position));
        // The item id is the reply's own id, or 0 when there is no reply at that position.
        return reply == null ? 0 : reply.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView != null)
            viewHolder = (ViewHolder) convertView.getTag();

        // Also re-inflates when a reused view carries no ViewHolder tag.
        if (viewHolder == null) {
            // Inflated against the parent with attachToRoot false, so the parent's layout params
            // apply without adding the view twice.
            convertView = LayoutInflater.from(SameApplication.getAppContext()).inflate(R.layout.reply_listview_item, parent,
                    false);

            // The holder shares the same weak reference, so its click handlers never hold the
            // listener strongly.
            viewHolder = new ViewHolder(convertView, listener);
            convertView.setTag(viewHolder);
        }

        ReplyDto data = (ReplyDto) getItem(position);
        if (data != null)
            viewHolder.update(data);

        return convertView;
    }

    private static class ViewHolder {

        public static final int USER_AVATAR_WIDTH = 33;
        View reply_layout;
        RoundedCornerNetworkImageView reply_user_image;
        TextView reply_user_name;
        View reply_more;
        TextView reply_time;
        TextView reply_content;

        WeakReference<ReplyAdapterListener> listener;
        /**
         * The reply currently bound; update sets it and every click handler reads it at tap time.
         */
        ReplyDto data;

        public ViewHolder(View convertView,WeakReference<ReplyAdapterListener> l) {
            listener = l;

            reply_layout = convertView.findViewById(R.id.reply_layout);
            reply_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    ReplyAdapterListener l = listener.get();
                    // data stays null until the first update, so a tap before binding does
                    // nothing.
                    if(l != null && data != null){
                        l.onChooseBody(data);
                    }
                }
            });

            reply_user_image = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.reply_user_image);
            reply_user_name = (TextView) convertView.findViewById(R.id.reply_user_name);
            reply_content = (TextView) convertView.findViewById(R.id.reply_content);
            reply_time = (TextView) convertView.findViewById(R.id.reply_time);
            reply_more = convertView.findViewById(R.id.reply_more);
            reply_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    ReplyAdapterListener l = listener.get();
                    if(l != null){

                        // Logged-out users get a toast and no menu.
                        if (!LocalUserInfoUtils.isLogin()) {
                            Toast.makeText(SameApplication.sameApp, "请先登入", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // after login

                        final ReplyDto replyData = data;
                        Activity context = l.getActivity();
                        if (replyData == null || context == null)
                            return;
                        boolean canBeDeletedByMe = data.canBeDeletedByCurrentUser();
                        // Exactly one of delete or report is offered, never both.
                        boolean canReport = !canBeDeletedByMe;

                        ArrayList<DialogUtils.DialogButton> buttons = new ArrayList<DialogUtils.DialogButton>();
                        if (canBeDeletedByMe) {
                            buttons.add(new DialogUtils.DialogButton() {
                                @Override
                                public int getStyle() {
                                    return STYLE_DESTRUCTIVE;
                                }

                                @Override
                                public String getTitle() {
                                    return "删除";
                                }

                                @Override
                                public void onClick(Dialog dialog) {
                                    ReplyAdapterListener l = listener.get();
                                    if(l != null){
                                        l.onChooseDelete(replyData);
                                    }
                                }
                            });
                        }
                        if (canReport) {
                            buttons.add(new DialogUtils.DialogButton() {
                                @Override
                                public int getStyle() {
                                    return STYLE_DESTRUCTIVE;
                                }

                                @Override
                                public String getTitle() {
                                    return "举报";
                                }

                                @Override
                                public void onClick(Dialog dialog) {
                                    ReplyAdapterListener l = listener.get();
                                    if(l != null){
                                        l.onChooseReport(replyData);
                                    }
                                }
                            });
                        }
                        // DialogUtils takes an array, so the list is copied into one sized to hold
                        // the single button.
                        DialogUtils.DialogButton[] buttonArray = new DialogUtils.DialogButton[buttons.size()];
                        buttons.toArray(buttonArray);

                        DialogUtils.showDialog(context, "更多", null, buttonArray);
                    }
                }
            });
            reply_user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // A user_id of 0 falls back to the nested user's id when a user object is
                    // present.
                    long userId = data.user_id;
                    if (userId == 0 && data.user != null) {
                        userId = data.user.getUserId();
                    }
                    SameUrlHandler.handleUrl(
                            SameApplication.sameApp,
                            Uri.parse(String.format("same2.0://user/%s", userId)),
                            false
                    );
                }
            });
        }

        /**
         * Every view is set on each call, with empty values where data is missing, so nothing from
         * a previously bound reply remains.
         */
        public void update(ReplyDto data) {
            Context context = SameApplication.sameApp;
            this.data = data;

            if (data.user != null && data.user.avatar != null) {
                reply_user_image.setImageUrl(
                        ImageUtils.formateImageUrl(
                                data.user.avatar,
                                DisplayUtils.dip2px(context,USER_AVATAR_WIDTH),
                                DisplayUtils.dip2px(context,USER_AVATAR_WIDTH)
                        ),
                        VolleyTool.getInstance(context).getmImageLoader()
                );
            } else {
                // An empty URL makes NetworkImageView drop any image left from the previous
                // binding.
                reply_user_image.setImageUrl("",VolleyTool.getInstance(context).getmImageLoader());
            }

            if (data.user != null && data.user.username != null) {
                reply_user_name.setText(data.user.username);
            } else {
                reply_user_name.setText("");
            }

            // A created_at of 0 or less counts as unknown and leaves the time blank.
            if (data.created_at > 0) {
                reply_time.setText(StringUtils.formatTime(context, data.created_at));
            } else {
                reply_time.setText("");
            }

            if (data.content != null) {
                reply_content.setText(data.content);
            } else {
                reply_content.setText("");
            }
        }

    }
}
