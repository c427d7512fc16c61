/*
 * A horizontal icon-and-label button for one action on a sense: like, paid "golden" like, like
 * plus sticker, chat with the author, share, reply or add a sticker. setDto binds an action config
 * and a sense, reads a cached like status for golden-like, then redraws. A tap is routed by the
 * action string to a handler that changes the sense's counters at once, sends the HTTP request,
 * and undoes the change in onFail. Each change redraws this view and posts footer events over
 * EventBus. Handlers capture the sense in a local, so a late reply changes the sense it began
 * with. setDto must run before the first tap, because the click handlers read mActionDto and
 * mChannelSenseDto without null checks.
 */
package com.nortarix.android.widget.sense;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.ReplyListActivity;
import com.nortarix.android.activity.SenseDetailInfoAvtivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.adapter.SimpleImagePagerAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.GoldenLikeRawBodyDto;
import com.nortarix.android.bean.GoldenLikeResponseDto;
import com.nortarix.android.bean.NewChannelInfoDetailChannelDto;
import com.nortarix.android.bean.SenseLikedStatus;
import com.nortarix.android.beaninterpreter.SenseActionConst;
import com.nortarix.android.beaninterpreter.SenseActionInterpreter;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.SameCommonUtils;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.FloatBar;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SenseActionView extends LinearLayout implements SenseActionConst {
    private static final String TAG = SenseActionView.class.getSimpleName();
    /**
     * Icon width and height in pixels, converted from 34dp in init and reused to size image URLs
     * in updateView.
     */
    private int IV_SIZE_ACTION ;
    /**
     * Minimum label width in pixels, 20dp or 8dp depending on needBigGap, set in init.
     */
    private int TV_MIN_SIZE ; //right view not need
    /**
     * Label text size, read as dip units by setTextSize.
     */
    private int TV_TEXTSIZE_DP ;
    private int TV_TEXTCOLOR = 0;

    private ChannelDetailConfigDto.SenseActionDto.OneActionDto mActionDto;
    private ChannelSenseDto mChannelSenseDto;
    private NetworkImageView iv;
    private TextView tv;
    private LoveActionListener mLoveActionListener;

    private View.OnLongClickListener mAcitonLongClickListener;
    private View.OnClickListener mActionClickListener;
    private View.OnClickListener mShareSenseListener = null;

    private Activity mContext;
    private boolean mIsMostRight; // 是否是最右边的操作。

    private ViewGroup mBottomBarRoot;

    /**
     * Random per-instance key for the FloatBar shown while a tip is sent. It is made once in the
     * constructor, so it stays the same when setDto rebinds the view.
     */
    private String uuid = null;

    /**
     * needBigGip is passed to init as needBigGap and picks the wider label spacing.
     */
    public SenseActionView(final Activity context, ViewGroup bottomBarRoot, final boolean isMostRight, final boolean needBigGip) {
        super(context);
        mContext = context;
        mBottomBarRoot = bottomBarRoot;
        uuid = UUID.randomUUID().toString();
        mIsMostRight = isMostRight;
        init(needBigGip);
    }

    /**
     * Builds the two children, icon first and label second, so the icon sits left of the label in
     * the horizontal layout. The whole LinearLayout is the click target, so a tap on either child
     * reaches mActionClickListener.
     */
    private void init(final boolean needBigGap) {
        IV_SIZE_ACTION = DisplayUtils.dip2px(mContext, 34);
        TV_MIN_SIZE = DisplayUtils.dip2px(mContext, needBigGap ? 20 : 8); //right view not need
        TV_TEXTSIZE_DP = 14;
        TV_TEXTCOLOR = Color.parseColor("#a1a1a1");
        // 7dp of bottom padding under icon and label.
        setPadding(0, 0, 0, DisplayUtils.dip2px(mContext, 7));

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);

        // Must run before setOnClickListener, otherwise the field is still null and no click
        // listener would be attached.
        initOnclickListener();
        setOnClickListener(mActionClickListener);
        NetworkImageView iv = new NetworkImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams params = new LayoutParams(IV_SIZE_ACTION, IV_SIZE_ACTION);
        this.addView(iv, params);
        this.iv =  iv;

        TextView tv = new TextView(mContext);
        tv.setTextColor(TV_TEXTCOLOR);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TV_TEXTSIZE_DP);
        // The label's minimum width acts as the gap before the next action. The rightmost action
        // has no neighbour, so its gap is removed.
        if(!mIsMostRight) {
            tv.setMinWidth(TV_MIN_SIZE);
        } else {
            tv.setMinWidth(0);
        }
        this.addView(tv);
        this.tv = tv;
    }

    /**
     * Stores the bindings, starts the cache-only like-status read, then redraws. A cache hit runs
     * updateView again with the stored status.
     */
    public void setDto(ChannelDetailConfigDto.SenseActionDto.OneActionDto actionDto, final ChannelSenseDto senseDto,
                       final LoveActionListener listener,
                       final View.OnClickListener shareListener) {
        mActionDto = actionDto;
        mChannelSenseDto = senseDto;
        mLoveActionListener = listener;
        mShareSenseListener = shareListener;
        requestRemoteStatusData();
        updateView();
    }

    /**
     * Redraws from the current action and sense, and is called again after every optimistic change
     * or rollback. It also re-applies the long-click listener, so a view rebound to another action
     * drops or gains it.
     */
    private void updateView() {
        final String action = mActionDto.action;
        // Hides the chat action only when the sense has an author whose id equals the local user
        // id. A null user keeps it visible.
        if("talk".equals(action) && mChannelSenseDto.user != null && mChannelSenseDto.user.getUserId() == LocalUserInfoUtils.getUserID() ) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(mActionDto.icon)) {
                // The remote selected icon is used only if it is non-empty and the action counts
                // as selected; otherwise the normal remote icon is loaded, sized IV_SIZE_ACTION
                // square.
                if(!TextUtils.isEmpty(mActionDto.selected_icon) && isSenseActionSelected(action, mChannelSenseDto)) {
                    iv.setImageUrl(ImageUtils.formateImageUrl(mActionDto.selected_icon, IV_SIZE_ACTION, IV_SIZE_ACTION),
                            VolleyTool.getInstance(getContext()).getmImageLoader());
                } else {
                    iv.setImageUrl(ImageUtils.formateImageUrl(mActionDto.icon, IV_SIZE_ACTION, IV_SIZE_ACTION),
                            VolleyTool.getInstance(getContext()).getmImageLoader());
                }
            } else {
                // With no remote icon, falls back to a bundled drawable chosen by action and like
                // state.
                loadDefaultActionIcon(action, mChannelSenseDto);
            }
            if(TextUtils.isEmpty(mActionDto.title)) {
                tv.setText("");
            } else {
                tv.setText(mActionDto.title);
            }
            setLongClickListener();
        }
    }

    /**
     * True only for the three like-type actions with is_liked exactly 1. Every other action, and
     * any other is_liked value, gives false.
     */
    private boolean isSenseActionSelected(final String action, final ChannelSenseDto senseDto) {
        boolean selected = false;
        switch (action) {
            case "like":
            case "[like]&&[create-sticker]":
            case "golden-like":
                if(senseDto.is_liked == 1) {
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            default:
                break;
        }
        return selected;
    }

    /**
     * For like and golden-like, is_liked 0 picks the normal drawable and any other value the
     * selected one. Unlisted actions leave resId at 0.
     */
    private void loadDefaultActionIcon(final String action, final ChannelSenseDto senseDto) {
        int resId = 0;
        switch (action) {
            case "like":
            case "golden-like":
                resId = senseDto.is_liked == 0 ? R.drawable.ic_action_like_normal : R.drawable.ic_action_like_selected;
                break;
            case "[like]&&[create-sticker]":
                resId = senseDto.is_liked == 0 ? R.drawable.ic_action_collect_normal : R.drawable.ic_action_collect_selected;
                break;
            case "gift":
                resId = R.drawable.ic_action_gift;
                break;
            case "reply":
                resId = R.drawable.ic_action_reply;
                break;
            case "talk":
                resId = R.drawable.ic_action_chat;
                break;
            case "share":
                resId = R.drawable.ic_action_share;
                break;
            default:
                break;
        }
        iv.setDefaultImageResId(resId);
        // in some case, NetworkImageView will not do setDefaultImageResId
        // because the defaultImageRequest is null, so set the resource directly as well
        iv.setImageResource(resId);
    }

    /**
     * Builds the single click listener. It logs, stops if checkLogin fails, then compares the
     * action string against each known value. A string matching no branch does nothing.
     */
    private void initOnclickListener() {
        mActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String action = mActionDto.action;
                LogUtils.d(TAG, "click " + action);
                if(!checkLogin()) {
                    return;
                }
                if ("golden-like".equals(action)) {
                    clickGoldenLike(mLoveActionListener);
                } else if("like".equals(action)) {
                    clickFreeLike(mLoveActionListener);
                } else if("talk".equals(action)) {
                    clickTalk();
                } else if("share".equals(action)) {
                    clickShare();
                } else if("buy".equals(action)) {

                } else if("add-sticker".equals(action)) {
                    clickAddStick();
                } else if("[like]&&[create-sticker]".equals(action)) {
                    clickLikeAndAddStick();
                } else if("reply".equals(action)) {
                    clickReply();
                } else if("gift".equals(action)) {

                }
            }
        };
    }

    /**
     * The long-click listener is created once and reused across rebinds.
     */
    private void setLongClickListener() {
        if(mAcitonLongClickListener == null) {
            mAcitonLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // longClikcGoldenLike always returns true, so the long press is consumed and
                    // the normal click does not also fire.
                    return longClikcGoldenLike(mLoveActionListener);
                }
            };
        }

        // Only golden-like gets the long press. Other actions clear it so a rebound view keeps no
        // stale handler.
        if ("golden-like".equals(mActionDto.action)) {
            setOnLongClickListener(mAcitonLongClickListener);
        } else {
            setOnLongClickListener(null);
        }
    }

    /**
     * The very first golden-like tap only shows the guideline and sends nothing. After that, an
     * unliked sense gets a fixed tip and an analytics event, and a liked sense has its tip
     * cancelled.
     */
    private void clickGoldenLike(final LoveActionListener loveActionListener) {
        if(ensureIfNeedShowFirstGoldenLikeDialog()) {
            return;
        }

        if(mChannelSenseDto.is_liked == 0) {
            // 0.1f becomes Math.round(100 * 0.1f) = 10 in doLikeSenseAction, the smallest currency
            // unit.
            doLikeSenseAction(loveActionListener, 0.1f);

            Map<String, String> params = new HashMap<>();
            // Category 0 is left out of the analytics params.
            if (mChannelSenseDto.channel != null && mChannelSenseDto.channel.getCate() != 0) {
                params.put("key_channel_cate", Integer.toString(mChannelSenseDto.channel.getCate()));
            }
            // The event records the host activity only for these three activity types; other hosts
            // send no key_event_activity.
            if(mContext instanceof ChannelInfoActivity) {
                params.put("key_event_activity", ChannelInfoActivity.class.getName());
            } else if (mContext instanceof UserInfoActivity) {
                params.put("key_event_activity", UserInfoActivity.class.getName());
            } else if (mContext instanceof SenseDetailInfoAvtivity) {
                params.put("key_event_activity", SenseDetailInfoAvtivity.class.getName());
            }
            MobclickAgent.onEvent(mContext, "event_click_like", params);
        } else {
            // Cancelling a golden like updates the local state first. onFail restores it if the
            // cancel request fails.
            final ChannelSenseDto sense = mChannelSenseDto;
            // Clamped so the count never goes negative: likes 0 stays 0.
            mChannelSenseDto.likes = Math.max(0, mChannelSenseDto.likes - 1);
            mChannelSenseDto.is_liked = 0;

            updateBottomBar("like");

            // On success the fake like_status cache entry is set to false, so a later
            // requestRemoteStatusData on this sense reads it as unliked.
            SameApplication.getInstance().mHttp.postEmptyDTOTransparent(String.format(":v3_base_url:/senses/%s/tips/actions/cancel",
                    mChannelSenseDto.id), null, new HttpAPI.Listener<BaseDto>() {
                @Override
                public void onSuccess(BaseDto result, String message) {
                    super.onSuccess(result, message);
                    HttpAPI.setCache(String.format(":fake:/sense/%s/like_status", sense.id),
                            new SenseLikedStatus(false));
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    // Rollback adds one like back and marks the sense liked again, then redraws
                    // only if this view still shows that sense.
                    sense.likes = Math.max(0, sense.likes) + 1;
                    sense.is_liked = 1;
                    updateBottomBar(sense, "like");
                }
            });
        }
    }

    /**
     * Convenience form for the sense currently bound to this view.
     */
    protected void updateBottomBar(final String property) {
        updateBottomBar(mChannelSenseDto, property);
    }

    /**
     * A reply may come after setDto bound this view to another sense; the view is then left as
     * it is and only the footers of the given sense are told.
     */
    private void updateBottomBar(ChannelSenseDto sense, String property) {
        if (sense == mChannelSenseDto) {
            updateView();
        }
        // Footers are told twice by sense id: once for the changed property and once for "view",
        // because a like also bumps the view count.
        EventBus.getDefault().post(new SenseFootView.SenseFootDataChangeEvent(property, sense.id));
        EventBus.getDefault().post(new SenseFootView.SenseFootDataChangeEvent("view", sense.id));
    }

    /**
     * Shared by the golden-like tap and the long-press dialog. It bumps likes and views at once,
     * shows a pending FloatBar, and posts the tip. The reply either updates and dismisses the bar
     * or cancels it and undoes the counts. The listener hears the outcome either way.
     */
    protected void doLikeSenseAction(final LoveActionListener loveActionListener, final float moneyFloat) {
        // A negative count is first raised to 0: likes -3 becomes 1.
        mChannelSenseDto.likes = Math.max(0, mChannelSenseDto.likes ) + 1;
        mChannelSenseDto.views = Math.max(0, mChannelSenseDto.views) + 1;
        mChannelSenseDto.is_liked = 1;
        updateBottomBar("like");

        // Yuan to the smallest unit with rounding: 1.234 gives Math.round(123.4) = 123.
        final int amount = Math.round(100 * moneyFloat); //amount是"分"
        final ChannelSenseDto sense = mChannelSenseDto;
        Map<String, String> params = null;
        // An amount that rounds to 0 or below leaves params null, so the tip is posted with no
        // JSON body. An input of 0.004 gives Math.round(0.4) = 0.
        if(amount > 0) {
            Gson gson = GsonHelper.getGson();
            params = HttpAPI.rawBody(gson.toJson(new GoldenLikeRawBodyDto(amount), GoldenLikeRawBodyDto.class),
                    "application/json");
        }

        // The bar is keyed by this view's uuid, so callbacks find their own bar even when other
        // action views show one. DURATION_MAX keeps it up until the success or fail branch closes
        // it.
        FloatBar.make(mContext, mBottomBarRoot).withKey(uuid).setDuration(FloatBar.DURATION_MAX)
                .setMessage(mContext.getString(R.string.tv_reward_sense,
                        SameCommonUtils.formatLocalMoney(amount)))
                .show();
        SameApplication.getInstance().mHttp.postDTOTransparent(String.format(":v3_base_url:/senses/%s/tips",
                mChannelSenseDto.id), params,
                GoldenLikeResponseDto.class, new HttpAPI.Listener<GoldenLikeResponseDto>() {
            @Override
            public void onSuccess(final GoldenLikeResponseDto result, String detail) {
                super.onSuccess(result, detail);
                // Records the liked state in the fake cache path that requestRemoteStatusData
                // reads on later binds.
                HttpAPI.setCache(String.format(":fake:/sense/%s/like_status", sense.id),
                        new SenseLikedStatus(true));
                // The bar is looked up by this view's key, and the update is skipped if no bar is
                // found under it.
                if (FloatBar.get(uuid) != null) {
                    final FloatBar floatBar = FloatBar.get(uuid);
                    floatBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final String message;
                            // A non-empty reason from the server replaces the default success
                            // text. The message stays 2000 ms before the bar animates out.
                            if (!TextUtils.isEmpty(result.sense.reason)) {
                                message = result.sense.reason;
                            } else {
                                message = mContext.getString(R.string.tv_reward_sense_success, SameCommonUtils.formatLocalMoney(amount));
                            }
                            floatBar.setMessage(message).cancelWithAnimationDelayed(2000);
                        }
                    }, 500);
                }
                if(loveActionListener != null) {
                    loveActionListener.onSuccess();
                }
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                // The bar is closed at once on failure, with no result message.
                if (FloatBar.get(uuid) != null) {
                    FloatBar.get(uuid).cancel();
                }
                // Undoes the optimistic like but not the view increment.
                sense.likes = Math.max(0, sense.likes - 1);
                sense.is_liked = 0;
                updateBottomBar(sense, "like");
                if(loveActionListener != null) {
                    loveActionListener.onFail();
                }
            }
        });
    }

    /**
     * Opens the custom amount dialog only when checkLogin passes and the sense is not yet liked.
     * It does not show the first-time guideline. It returns true in every case.
     */
    protected boolean longClikcGoldenLike(final LoveActionListener loveActionListener) {
        if (checkLogin()) {
            if (mChannelSenseDto.is_liked == 0) {
                // The window's soft input mode is saved, then set to ADJUST_NOTHING while the
                // dialog is up, and put back 300 ms after submit or cancel.
                final int originalSoftMode = mContext.getWindow().getAttributes().softInputMode;
                mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                DialogUtils.showCommonEditDialog(mContext, -1, "给TA打赏吧(元)", "",
                        "0.1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        true, null, new DialogUtils.EditDialogListener() {
                            @Override
                            public void onSummit(Dialog dialog, EditText editText) {
                                float moneyF = 0f;
                                try {
                                    // Empty text falls back to the hint "0.1". Text that does not
                                    // parse, such as ".", leaves moneyF at 0.
                                    moneyF = Float.parseFloat(!TextUtils.isEmpty(editText.getText().toString()) ?
                                            editText.getText().toString() :
                                            editText.getHint().toString());
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                                // Zero or negative amounts show a toast and send no request.
                                if (moneyF <= 0) {
                                    ToastUtil.showToast(mContext, "没有输入打赏金额哟", Toast.LENGTH_LONG);
                                } else {
                                    doLikeSenseAction(loveActionListener, moneyF);
                                }
                                // The mode is restored after the delay, with or without a valid
                                // amount.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity or its window may be gone by the time the
                                        // delayed restore runs.
                                        if(mContext != null && mContext.getWindow() != null) {
                                            mContext.getWindow().setSoftInputMode(originalSoftMode);
                                        }
                                    }
                                }, 300 );
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mContext != null && mContext.getWindow() != null) {
                                            mContext.getWindow().setSoftInputMode(originalSoftMode);
                                        }
                                    }
                                }, 300 );
                            }
                        });
            }
        }
        return true;
    }

    /**
     * Does nothing when the sense has no author. Otherwise it opens the chat with the author and
     * passes the sense id, title, photo and, when there is a channel, its category. It logs the
     * chat analytics event afterwards.
     */
    private void clickTalk() {
        if(mChannelSenseDto.user != null) {
            Intent i = ChatMsgActivity.getStartIntent(mContext, mChannelSenseDto.user.getUserId(), false,
                    mChannelSenseDto.user.getUsername(),
                    mChannelSenseDto.user.getAvatar());
            i.putExtra("sense_id", mChannelSenseDto.id);
            NewChannelInfoDetailChannelDto channel = mChannelSenseDto.channel;
            if (channel != null) {
                i.putExtra("sense_cate", channel.getCate());
            }
            i.putExtra("sense_title", mChannelSenseDto.getTitle());
            i.putExtra("sense_photo", mChannelSenseDto.getPhoto());

            mContext.startActivity(i);

            HashMap<String, String> params = new HashMap<>();
            params.put("key_event_activity", ChannelInfoDetailAdapter.class.getName());
            if (mChannelSenseDto.channel != null && mChannelSenseDto.channel.getCate() != 0) {
                params.put("key_channel_cate", Integer.toString(mChannelSenseDto.channel.getCate()));
            }
            MobclickAgent.onEvent(SameApplication.sameApp, "event_click_chat_button", params);
        }
    }

    /**
     * A share listener from setDto takes over completely. Without one, sharing is skipped when the
     * host ChannelInfoActivity reports a private channel or the sense's channel has a non-zero
     * is_private.
     */
    private void clickShare() {
        if(mShareSenseListener != null) {
            mShareSenseListener.onClick(this);
        } else {
            if (mContext instanceof ChannelInfoActivity && ((ChannelInfoActivity) mContext).isChannelPrivate()) {
                //do nothing
            } else {
                if (mChannelSenseDto.channel != null && mChannelSenseDto.channel.is_private != 0) {
                    //do nothing
                } else {
                    ShareUtils.shareSenseByDialog(mContext, mChannelSenseDto, null);
                }
            }
        }
    }

    /**
     * Toggles on is_liked == 0. Like goes through SenseActionInterpreter.requestFreeLike, and
     * unlike posts to /sense/%s/like/destroy. Both change the counts first and undo them in
     * onFail. The listener is called only on the like path.
     */
    private void clickFreeLike(final LoveActionListener listener) {
        final ChannelSenseDto sense = mChannelSenseDto;
        if(mChannelSenseDto.is_liked == 0)  { //like
            mChannelSenseDto.likes = Math.max(0, mChannelSenseDto.likes ) + 1;
            mChannelSenseDto.views = Math.max(0, mChannelSenseDto.views) + 1;
            mChannelSenseDto.is_liked = 1;
            updateBottomBar("like");

            SenseActionInterpreter.requestFreeLike(SameApplication.getInstance().mHttp, mChannelSenseDto.id
                    , new HttpAPI.Listener<BaseDto>() {

                @Override
                public void onSuccess(BaseDto result, String message) {
                    super.onSuccess(result, message);
                    HttpAPI.setCache(String.format(":fake:/sense/%s/like_status", sense.id),
                            new SenseLikedStatus(true));

                    if(listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    sense.likes = Math.max(0, sense.likes - 1) ;
                    sense.is_liked = 0;
                    updateBottomBar(sense, "like");
                    if(listener != null) {
                        listener.onFail();
                    }
                }
            });
        } else {  //unlike
            // Unlike branch: clamps likes at 0 and writes the unliked status to the fake cache on
            // success.
            mChannelSenseDto.likes = Math.max(0, mChannelSenseDto.likes - 1) ;
            mChannelSenseDto.is_liked = 0;
            updateBottomBar("like");

            SameApplication.getInstance().mHttp.postEmptyDTOTransparent(String.format("/sense/%s/like/destroy",
                    mChannelSenseDto.id), null, new HttpAPI.Listener<BaseDto>() {
                @Override
                public void onSuccess(BaseDto result, String message) {
                    super.onSuccess(result, message);
                    HttpAPI.setCache(String.format(":fake:/sense/%s/like_status", sense.id),
                            new SenseLikedStatus(false));
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    sense.likes = Math.max(0, sense.likes) + 1;
                    sense.is_liked = 1;
                    updateBottomBar(sense, "like");
                }
            });
        }
    }

    /**
     * Marks the sense collected and posts the sticker request with no callback, using the photo as
     * both image and thumb. The listener gets onSuccess at once, without waiting for the reply.
     */
    private void clickAddStick() {
            mChannelSenseDto.isCollect = 1;
            mChannelSenseDto.collects = Math.max(0, mChannelSenseDto.collects + 1);

            SameApplication.getInstance().mHttp.postEmptyDTOTransparent(
                    "/sticker/create",
                    SameApplication.getInstance().mHttp.map("photo", mChannelSenseDto.getPhoto(),
                            "thumb", mChannelSenseDto.getPhoto(),
                            "author_id", String.valueOf(mChannelSenseDto.user.getUserId()))
                    , null);

            if(mLoveActionListener != null) {
                mLoveActionListener.onSuccess();
            }
    }

    /**
     * Wraps the caller's listener so the sticker is created only after the free like succeeds. If
     * the sense is already liked, clickFreeLike takes its unlike branch, which never calls the
     * wrapper, so no sticker is made.
     */
    private void clickLikeAndAddStick() {
        final ChannelSenseDto sense = mChannelSenseDto;
        LoveActionListener wrapperL = new LoveActionListener() {
            @Override
            public void onSuccess() {
                sense.isCollect = 1;
                sense.collects = Math.max(0, sense.collects + 1);
                if (mLoveActionListener != null) {
                    mLoveActionListener.onSuccess();
                }
                // With no photo, the like still counts as a success but no sticker request is
                // sent.
                if(sense.getPhoto() != null) {
                    SameApplication.getInstance().mHttp.postEmptyDTOTransparent(
                            "/sticker/create",
                            SameApplication.getInstance().mHttp.map("photo", sense.getPhoto(),
                                    "thumb", sense.getPhoto(),
                                    "author_id", String.valueOf(sense.user.getUserId()))
                            , null);
                } else {
                    LogUtils.d(TAG, "clickLikeAndAddStick like success but photo null, no create sticker");
                }
            }

            @Override
            public void onFail() {
                if (mLoveActionListener != null) {
                    mLoveActionListener.onFail();
                }
            }
        };
        clickFreeLike(wrapperL);
    }

    private void clickReply() {
        // The sense id is parsed as an int, so a non-numeric id throws NumberFormatException here.
        ReplyListActivity.startSenseReply(mContext, Integer.parseInt(mChannelSenseDto.id), true);
    }

    /**
     * Only golden-like reads its status, and only from the local cache at the fake like_status
     * path. That entry is written by the like, tip and cancel success callbacks. A hit overwrites
     * is_liked and redraws.
     */
    private void requestRemoteStatusData() {
        if(mActionDto != null && mChannelSenseDto != null) {
            final String action = mActionDto.action;
            if(action.equals("golden-like")) {
                String url = String.format(":fake:/sense/%s/like_status", mChannelSenseDto.id);
                SameApplication.getInstance().mHttp.withCacheControl(HttpAPI.CACHE_CONTROL_CACHE_ONLY)
                        .getDTO(url, SenseLikedStatus.class,new HttpAPI.Listener<SenseLikedStatus>() {
                    @Override
                    public void onSuccess(SenseLikedStatus result, String message) {
                        super.onSuccess(result, message);
                        mChannelSenseDto.is_liked = result.liked ? 1 : 0;
                        updateView();
                    }
                });
            }
        }
    }

    /**
     * Only a ChannelInfoActivity host can refuse, through NotLoginUtils.gotoRegister. Every other
     * host is treated as logged in.
     */
    private boolean checkLogin() {
        if(mContext instanceof ChannelInfoActivity) {
            boolean isLogin = NotLoginUtils.gotoRegister((ChannelInfoActivity) mContext);
            if(!isLogin) {
                return false;
            }
        }
        return true;
    }

    /**
     * 第一次打赏时展示打赏指引，并记录已展示过
     *
     * @return true:本次展示了打赏指引 / false:之前已展示过
     */
    private boolean ensureIfNeedShowFirstGoldenLikeDialog() {
        // The flag is saved before the dialog opens, so the guideline appears once per preferences
        // store even if it is dismissed at once.
        SharedPreferences sp = PreferencesUtils.getPrefs(mContext);
        String key = "key_have_i_sent_golden_like";
        if(!sp.getBoolean(key,false)) {
            sp.edit().putBoolean(key, true).apply();
            List<String> images = new ArrayList<>(2);
            images.add(SimpleImagePagerAdapter.makeImageUrl(R.drawable.golden_like_guideline_1));
            images.add(SimpleImagePagerAdapter.makeImageUrl(R.drawable.golden_like_guideline_2));
            DialogUtils.showGuidelineDialog(mContext, images);
            return true;
        }
        return false;
    }


    /**
     * Outcome of a like-type action. It is fired after the server reply for likes and tips, and
     * right away by clickAddStick.
     */
    public interface LoveActionListener {
        public void onSuccess();
        public void onFail();
    }
}
