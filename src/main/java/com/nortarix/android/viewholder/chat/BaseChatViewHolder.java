/*
 * Base holder for one chat list row, binding a ChatMessage onto a recycled row view. handleItem
 * does the binding. For the local user's messages it sets up the send-status views. It also loads
 * the sender's avatar and name from the user cache, groups consecutive messages from one sender,
 * and decides the timestamp or notice row, the report tip and the paddings. Context, adapter and
 * inflater come from the ChatViewHolderFactory. The constructor calls getTallBitMapOption,
 * getImageCornerRadius and getImagePostProcessor, so subclass overrides run before the subclass's
 * own fields are set. mHolderData holds the bound message, and async callbacks check it so they
 * can skip rows that have since been rebound.
 */
package com.nortarix.android.viewholder.chat;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.adapter.ChatMsgViewAdapter;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.EnhancedRoundedBitmapDisplayer;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BaseChatViewHolder {

    /**
     * Avatar size in dp. It is converted to pixels for both sides of the requested image URL, so
     * at a density of 3 the request is 99×99 px.
     */
    private static final int USER_AVATAR_WIDTH = 33;

    private final String TAG = "BaseChatViewHolder";

    /** 当前holder */
    public String mUuid = UUID.randomUUID().toString();

    private ChatViewHolderFactory mHolderFactory;

    private int mHolderType;
    private View mConvertView;
    /**
     * Cache of findViewById results, keyed by view id, so repeated binds of a recycled row skip
     * the view-tree search.
     */
    private SparseArray<View> mViews;
    private ChatMessage mHolderData;

    protected LayoutInflater mInflater;
    protected ChatMsgViewAdapter mAdapter;
    protected ChatMsgActivity mContext;
    protected DisplayImageOptions mDisplayImageOptions;

    /**
     * setTag(this) stores the holder on the row view so it can be read back from a recycled view.
     * initParams must run before handleItem, which uses mContext and mAdapter.
     */
    public BaseChatViewHolder(ChatViewHolderFactory factory, int type, View convertView) {
        mHolderFactory = factory;
        mHolderType = type;
        mConvertView = convertView;
        mViews = new SparseArray<View>();
        mConvertView.setTag(this);

        initParams();

        // 构造默认ImageOption
        int radius = DisplayUtils.dip2px(convertView.getContext(), getImageCornerRadius());
        // Caches images in memory and on disk, and shows an empty drawable while loading so a
        // reused row shows nothing instead of the previous image. Images are drawn with rounded
        // corners of the radius in pixels and scaled exactly to the view.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder() //
        .cacheOnDisk(true).cacheInMemory(true) //
        .showImageOnLoading(new Drawable() {// empty drawable shown while loading
            @Override
            public void draw(Canvas canvas) {
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }
        })//
        .displayer(new EnhancedRoundedBitmapDisplayer(radius, getTallBitMapOption(), Matrix.ScaleToFit.FILL)) //
        .imageScaleType(ImageScaleType.EXACTLY);

        // A post-processor is added only when a subclass returns one, since the default is null.
        BitmapProcessor postProcessor = getImagePostProcessor();
        if (postProcessor != null) {
            builder.postProcessor(postProcessor);
        }

        mDisplayImageOptions = builder.build();
    }

    protected Matrix.ScaleToFit getTallBitMapOption() {
        return Matrix.ScaleToFit.FILL;
    }

    protected int getImageCornerRadius() {
        return 15;
    }

    protected BitmapProcessor getImagePostProcessor() {
        return null;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public ChatViewHolderFactory getHolderFactory() {
        return mHolderFactory;
    }

    /**
     * An id missing from the row returns null and is not cached, so it is searched again on every
     * call. Callers must null-check optional views, as is done for userNameTv.
     */
    protected View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            if (view != null) {
                mViews.put(viewId, view);
            }
        }
        return view;
    }

    protected ChatMessage getHolderData() {
        return mHolderData;
    }

    public int getHolderType() {
        return mHolderType;
    }

    // holder types of messages sent by the local user
    public boolean isMyselfChatMsg() {
        // Returns true only for these holder type values. Only holders that return true bind
        // sending_bar and failed_status, so those layouts must contain both views.
        return mHolderType == 7 //
                || mHolderType == 9 //
                || mHolderType == 5 //
                || mHolderType == 11 //
                || mHolderType == 13 //
                || mHolderType == 1 //
                || mHolderType == 3 //
                || mHolderType == 18 //
                || mHolderType == 15;
    }

    public String getUuid() {
        return mUuid;
    }

    /**
     * Because this method is static, a subclass getLayoutId hides it rather than overriding it,
     * and calls through this class always get -1.
     */
    public static int getLayoutId() {
        return -1;
    }

    public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
        mHolderData = entity;

        final boolean isMyselfMsg = isMyselfChatMsg();
        if (isMyselfMsg) {
            // The sending bar is always hidden. The failed icon shows only for MSG_SENT_FAILED,
            // and tapping it opens the resend/delete dialog.
            ProgressBar sendingBar = (ProgressBar) getView(R.id.sending_bar);
            final ImageView sendFailedIv = (ImageView) getView(R.id.failed_status);

            sendingBar.setVisibility(View.GONE);
            int status = entity.status;
            if (ChatMessage.MSG_SENDING == status) {
                sendFailedIv.setVisibility(View.GONE);
            } else if (ChatMessage.MSG_SENT_FAILED == status) {// 发送失败，点击可重发或删除
                sendFailedIv.setVisibility(View.VISIBLE);
                sendFailedIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        showPopupWindow(entity);
                    }
                });
            } else {
                sendFailedIv.setVisibility(View.GONE);
            }
        }

        final boolean isMsgChatroom = entity.isChatroom();
        final RoundedCornerNetworkImageView avatarRcniv = (RoundedCornerNetworkImageView) getView(R.id.chat_avatar_rcniv);
        avatarRcniv.setDefaultImageResId(R.drawable.placeholder_avatar);
        // 复用的行先清掉上一条消息发送者的头像、名字和点击，等本条发送者的资料
        avatarRcniv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
        avatarRcniv.setOnClickListener(null);
        final TextView userNameTv = (TextView) getView(R.id.chat_user_name_tv);
        if (userNameTv != null) {
            userNameTv.setText("");
        }
        // The callback may run after this row has been rebound, which is why each branch compares
        // getHolderData() with the captured entity.
        UserInfoCacheManager.getInstance().getCacheOrLoadIfNotExist(entity.fuid, new HttpAPI.Listener<UserInfo>() {

            @Override
            public void onSuccess(final UserInfo result, String message) {
                super.onSuccess(result, message);
                if (getHolderData() != entity) {
                    return;
                }
                // A user with an empty avatar is handled like a missing user, so both the image
                // and the name stay cleared.
                if (result != null && !TextUtils.isEmpty(result.getAvatar())) {
                    avatarRcniv.setImageUrl(ImageUtils.formateImageUrl(result.getAvatar(),
                            DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH),
                            DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH)),
                            VolleyTool.getInstance(mContext).getmImageLoader());

                    // if not myself, can view user
                    if (!isMyselfMsg) {
                        avatarRcniv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSEventTrace.onClickEvent(v);
                                viewOnClick_userNiv(result, isMsgChatroom);
                            }
                        });
                    }
                    if (userNameTv != null) {
                        userNameTv.setText(result.getUsername());
                    }
                } else {
                    avatarRcniv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
                    if (userNameTv != null) {
                        userNameTv.setText("");
                    }
                    LogUtils.d(TAG, "user == null");
                }
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                if (getHolderData() != entity) {
                    return;
                }
                avatarRcniv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
                if (userNameTv != null) {
                    userNameTv.setText("");
                }
                LogUtils.d(TAG, "onFail:" + message);
            }
        });

        TextView sendTimeTv = (TextView) getView(R.id.tv_sendtime);
        ProgressBar loadingBar = (ProgressBar) getView(R.id.loading);

        // For position 0 this stays false, which gives the first row the 25dp top padding.
        boolean isBeforeSameUser = false;
        ChatMessage beforeEntity = null;
        // 如果与前一条消息是同一用户，隐藏用户名和头像
        if (position > 0) {
            // position indexes the adapter's data list, so the message before this one is at
            // position - 1.
            beforeEntity = mAdapter.getData().get(position - 1);
            Long fromUid = entity.fuid;
            Long beforeFromUid = beforeEntity.fuid;
            // Both sender ids must be non-null and equal. A null on either side counts as a
            // different sender.
            if (beforeFromUid != null && fromUid != null && fromUid == beforeFromUid.longValue()) {
                isBeforeSameUser = true;
            } else {
                isBeforeSameUser = false;
            }
            int viewType = mAdapter.getItemViewType(position);
            int beforeViewType = mAdapter.getItemViewType(position - 1);
            if (beforeViewType == 2
                    || beforeViewType == 3
                    || viewType == 2
                    || viewType == 3 || !isBeforeSameUser) {// 与前一不同的用户,显示用户名与头像
                if (entity.isChatroom() && userNameTv != null) {// 如果是讨论组，显示名字
                    userNameTv.setVisibility(View.VISIBLE);
                }
                avatarRcniv.setVisibility(View.VISIBLE);
            } else {// 与前一用户相同
                // INVISIBLE keeps the avatar's layout space, while GONE removes the name's space.
                avatarRcniv.setVisibility(View.INVISIBLE);
                if (userNameTv != null) {
                    userNameTv.setVisibility(View.GONE);
                }
            }
            // time is in seconds, so the limit is 1800. For example, messages at 10:00:00 and
            // 10:31:00 are 1860 seconds apart, so the timestamp is shown.
            if (entity.time - beforeEntity.time > 60 * 30) {// 与前一消息相差时间大于半小时，显示时间戳
                sendTimeTv.setVisibility(View.VISIBLE);
            } else {// 与前一消息相差时间较小，不显示时间戳
                sendTimeTv.setVisibility(View.GONE);
            }
        } else {// 第一条消息，头像与消息时间都必须显示
            if (entity.isChatroom() && userNameTv != null) {// 如果是讨论组，显示名字
                userNameTv.setVisibility(View.VISIBLE);
            }
            avatarRcniv.setVisibility(View.VISIBLE);
            sendTimeTv.setVisibility(View.VISIBLE);
        }
        // Seconds are multiplied by 1000 to get milliseconds, then formatted in the device's
        // default time zone. The text is always set, even when the row is hidden.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sendTimeTv.setText(sf.format(new Date(entity.time * 1000)));

        // 聊天举报提醒
        if (!getHolderData().isChatroom()//
                && !isMyselfMsg //
                && position == 0 //
                && getHolderFactory().getAdapter().getCount() == 1 //
                && getHolderData().type != 2
        ) {
            // Shown only when the only row in the adapter is an incoming one-to-one message whose
            // type is not 2. The tip replaces the date text and keeps the row visible, because
            // position 0 always shows it. The last two characters become a blue underlined span
            // that opens the report dialog. LinkMovementMethod is what lets that span receive
            // taps. The tip string must have at least two characters.
            String reportTips = mContext.getString(R.string.tv_chat_report_tips);
            SpannableStringBuilder ssb = new SpannableStringBuilder(reportTips);
            ssb.setSpan(new StringUtils.UnderLineClickableSpan(//
                            reportTips.substring(reportTips.length() - 2), //
                            mContext.getResources().getColor(R.color.text_blue), //
                            new StringUtils.UnderLineClickableSpan.HandleClickListener() {
                                @Override
                                public void onClick(View v, String clickString) {
                                    showBaseChatActionDialog();
                                }
                            }), //
                    reportTips.length() - 2, reportTips.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sendTimeTv.setText(ssb);
            sendTimeTv.setMovementMethod(new LinkMovementMethod());
        }

        // 处理语音贴图
        if (7 == entity.type) {
            // Type 7 overrides the earlier timestamp decision. Op 3 shows a cancellation notice
            // naming the author: the local username for the user's own message, otherwise the
            // cached catalog name or a fallback string. Any other op hides the row and clears its
            // text.
            if (entity.op == 3) {
                String author;
                if (entity.fuid != LocalUserInfoUtils.getSharedInstance().getUserId()) {
                    author = ChatCatalog.getUsername(entity.fuid);
                    if (TextUtils.isEmpty(author))
                        author = mContext.getString(R.string.tv_sticker_audio_author_not_me);
                } else {
                    author = LocalUserInfoUtils.getSharedInstance().getUsername();
                }
                sendTimeTv.setVisibility(View.VISIBLE);
                sendTimeTv.setText(mContext.getString(R.string.tv_user_cancel_sticker_audio_msg, author));
            } else {
                sendTimeTv.setVisibility(View.GONE);
                sendTimeTv.setText("");
            }
        }

        // A visible time row always brings back the avatar, and the name in chatrooms, so a
        // same-sender message after a time break shows its sender again.
        if (sendTimeTv.getVisibility() == View.VISIBLE) {
            avatarRcniv.setVisibility(View.VISIBLE);
            if (entity.isChatroom() && userNameTv != null) {
                userNameTv.setVisibility(View.VISIBLE);
            }
        }

        // The loading bar appears only on the top row, and only while the adapter reports more
        // data.
        if (position == 0) {
            if (mAdapter.isHasMoreData()) {
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            loadingBar.setVisibility(View.GONE);
        }

        int paddingBottom = 0;
        // Only the last row gets 20dp bottom padding. Other rows are reset to 0 so a recycled row
        // does not keep the extra space.
        if (position == mAdapter.getCount() - 1) {
            paddingBottom = DisplayUtils.dip2px(mContext, 20);
        }

        mConvertView.setPadding(mConvertView.getPaddingLeft(), mConvertView.getPaddingTop(),
                mConvertView.getPaddingRight(), paddingBottom);

        // A same-sender row gets getDefaultPaddingTop, which is 8dp by default and which
        // subclasses can base on both messages. Otherwise the padding is 25dp. This depends only
        // on the sender match, not on the view-type check above.
        int paddingTop = (isBeforeSameUser) ? getDefaultPaddingTop(mContext, entity, beforeEntity) : DisplayUtils
                .dip2px(mContext, 25);
        // The layout must have chat_root as a LinearLayout, or this cast throws.
        LinearLayout root = (LinearLayout) mConvertView.findViewById(R.id.chat_root);
        root.setPadding(root.getPaddingLeft(), paddingTop, root.getPaddingRight(), root.getPaddingBottom());
        return this;
    }

    protected int getDefaultPaddingTop(ChatMsgActivity mContext, ChatMessage entity, ChatMessage beforeEntity) {
        return DisplayUtils.dip2px(mContext, 8);
    }

    private void initParams() {
        this.mContext = mHolderFactory.getContext();
        this.mAdapter = mHolderFactory.getAdapter();
        this.mInflater = mHolderFactory.getInflater();
    }

    /**
     * 重发消息命令
     */
    private void showPopupWindow(final ChatMessage entity) {
        // Resend marks the message as sending, saves it and refreshes the list before sending it
        // again by seq. Delete removes the message from storage and from the adapter's list, then
        // refreshes.
        DialogUtils.DialogButton[] b = new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {

            @Override
            public String getTitle() {
                return mContext.getString(R.string.resend_msg);
            }

            @Override
            public void onClick(Dialog dialog) {
                entity.status = ChatMessage.MSG_SENDING;
                entity.save();
                mAdapter.notifyDataSetChanged();

                ChatServiceController.sendMessage(entity.seq, false);
            }
        }, //
                new DialogUtils.DialogButton() {

                    @Override
                    public String getTitle() {
                        return mContext.getString(R.string.delete_msg);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        entity.delete();
                        mAdapter.getData().remove(entity);
                        mAdapter.notifyDataSetChanged();
                    }
                } };
        DialogUtils.showDialog(mContext, mContext.getString(R.string.tv_top_channel_dialog_title), null, b);
    }

    /**
     * A dialog with one report button, which opens the activity's report dialog.
     */
    protected void showBaseChatActionDialog() {
        DialogUtils.DialogButton[] b = new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {

            @Override
            public String getTitle() {
                return mContext.getString(R.string.tv_chat_report);
            }

            @Override
            public void onClick(Dialog dialog) {
                if (mContext instanceof ChatMsgActivity) {
                    mContext.showReportDialog();
                }
            }
        }//
        };
        DialogUtils.showDialog(mContext, mContext.getString(R.string.info_txt), null, b);
    }

    /**
     * In a chatroom, tapping the avatar opens a dialog with the user's id, avatar and name.
     * Otherwise it opens the profile screen, passing the user id as a string.
     */
    protected void viewOnClick_userNiv(UserInfo user, boolean isChatroom) {// 查看用户
        if (isChatroom) {// 讨论组情况下
            DialogUtils.showChatUserDialog(mContext, user.getUserId(), user.getAvatar(), user.getUsername());
        } else {
            UserInfoActivity.startActivity(mContext, String.valueOf(user.getUserId()));
        }
    }
}
