/*
 * Shows another user's profile page. The user id comes from a user-link URI or from the "user_id"
 * extra. A UserFragment loads the profile and reports back through userInfoUpdated, and an options
 * dialog offers blacklisting, unhiding and reporting. The activity registers with EventBus in
 * onCreate and unregisters in onDestroy. While registered, a blacklist event for this user
 * replaces the fragment container with the blocked-user view. inHideList is refreshed from the
 * fragment each time the options dialog opens, and it is written back to the fragment after a
 * successful unhide.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.service.socket.ChatContactEvent;
import com.nortarix.android.service.socket.ChatContactManager;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.ReportUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.widget.imageview.HighlightImageButton;
import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity
        implements View.OnClickListener, UserFragment.Listener {

    public static final int IMAGE_REQUEST_CODE_GALLERY_FOR_REPORT = 15;

    /**
     * Possible values of inHideList, compared against what UserFragment.getInHideList returns.
     */
    public static final int IN_HIDE_LIST_FALSE = 0;
    public static final int IN_HIDE_LIST_TRUE = 1;

    private UserFragment mUserFragment;
    private HighlightImageButton mRightIv;
    private HighlightImageButton mMusicIv;
    private TextView mBackTv;
    private String mUserName;
    private String mUserAvatar;

    /**
     * Stays 0 when neither the URI nor the extra yields an id; onCreate treats any value <= 0 as
     * unresolved and falls back to the extra.
     */
    private long mUserId;

    private FragmentManager mFragmentMgr;

    /**
     * 是否在隐藏列表
     * 0: 不在
     * 1: 在
     */
    private int inHideList;

    /**
     * Blocked-result view, shown when the profile status is "is_block" or when a blacklist event
     * for this user arrives.
     */
    View mHatingUser;

    /**
     * The id travels as a string; onCreate parses it with Long.parseLong, so a non-numeric value
     * shows a toast and leaves the id at 0.
     */
    public static void startActivity(Context context, String user_id) {
        Intent i = new Intent(context, UserInfoActivity.class);
        i.putExtra("user_id", user_id);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        EventBus.getDefault().register(this);
        mBackTv = getBaseLeftTextView();
        mBackTv.setOnClickListener(this);

        mRightIv = (HighlightImageButton) getBaseRightImageView();
        mRightIv.setImageResource(R.drawable.channel_nav_more);
        mRightIv.setVisibility(View.VISIBLE);
        mRightIv.setOnClickListener(this);

        mMusicIv = (HighlightImageButton) getBaseRightImageView2();
        mMusicIv.setImageResource(R.drawable.channel_nav_play);
        mMusicIv.setOnClickListener(this);

        mHatingUser = (ImageView) findViewById(R.id.hate_user_result);
        // Runs after the default icon is set so that it overrides it for one device brand.
        if (!TextUtils.isEmpty(Build.BRAND) && Build.BRAND.equalsIgnoreCase("meizu")) {
            mRightIv.setImageResource(R.drawable.meizu_msg_nav_more);
        }

        Uri uri = getIntent().getData();

        // The URI takes priority; when it is not a user URL, a toast is shown, mUserId stays 0 and
        // the extra below is tried instead.
        if (uri != null) {// 通过uri获取用户id
            if (SameUrlHandler.isUserUrl(uri)) {
                mUserId = SameUrlHandler.getUserIdFromUrl(uri);
            } else {
                ToastUtil.showToast(this, "URI非法", Toast.LENGTH_LONG);
            }
        }

        // Long.parseLong also throws NumberFormatException for a null string, so a missing extra
        // lands in the catch with the id still 0.
        if (mUserId <= 0) {// 通过intent获取用户id
            String uid = getIntent().getStringExtra("user_id");
            try {
                mUserId = Long.parseLong(uid);
            } catch (NumberFormatException e) {
                ToastUtil.showToast(this, "无法查看用户", Toast.LENGTH_SHORT);
            }
        }

        // Sets the title from whatever mUserName holds now; the real name is filled in later by
        // userInfoUpdated.
        initUI();
        initFragment();
        // The music shortcut is hidden for users found in the local blacklist.
        if (BlackListUtils.isUserInBlackList(this, mUserId)) {
            mMusicIv.setVisibility(View.GONE);
        } else {
            mMusicIv.setVisibility(View.VISIBLE);
        }
        // Runs after the fragment transaction is committed; when gotoRegister returns false, the
        // activity finishes.
        ensureIfNeedLogin();

        mUserFragment.setUserVisibleHint(true);
        MobclickAgent.onEvent(this, "event_view_other_profile");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mUserFragment.postSendViewId();
    }

    /**
     * Reacts only to BLACK_CONTACT events whose contact id equals this user's catalog id, built
     * the same way doHateUser builds the id it passes to addBlackList.
     */
    public void onEventMainThread(ChatContactEvent event) {
        if (event.type == ChatContactEvent.ChatContactType.BLACK_CONTACT) {
            if (event.contact_id != null) {
                if (event.contact_id.equals(ChatCatalog.getCatalogId(mUserId, false)) && mHatingUser != null) {
                    mHatingUser.setVisibility(View.VISIBLE);
                    findViewById(R.id.user_info_fragment).setVisibility(View.GONE);
                }
            }
        }
    }

    private void ensureIfNeedLogin() {
        boolean isLogin = NotLoginUtils.gotoRegister(this);
        if (!isLogin) {
            finish();
        }
    }

    @Override
    public void userInfoUpdated(ProfileUserInfoDto profileUserInfo) {
        // A status of exactly "is_block" shows the blocked view; otherwise the title becomes the
        // username, or an empty string when the DTO has no user.
        if ("is_block".equals(profileUserInfo.getStatus())) {
            mHatingUser.setVisibility(View.VISIBLE);
        } else {
            mHatingUser.setVisibility(View.GONE);
            mUserName = profileUserInfo.getUser() == null ? "" : profileUserInfo.getUser().getUsername();
            mBackTv.setText(mUserName);
        }
    }

    private void initUI() {
        mBackTv.setText(mUserName);
    }

    /**
     * Passes the id as a long under "user_id" and sets the listener field directly, so the
     * fragment's userInfoUpdated callbacks reach this activity.
     */
    private void initFragment() {
        Bundle args = new Bundle();
        args.putLong("user_id", mUserId);
        mUserFragment = new UserFragment();
        mUserFragment.mListener = this;
        mUserFragment.setArguments(args);

        mFragmentMgr = getFragmentManager();
        mFragmentMgr.beginTransaction().replace(R.id.user_info_fragment, mUserFragment).commit();
    }

    /**
     * Shows a confirmation dialog whose destructive button adds this user's catalog id to the
     * blacklist through ChatContactManager.
     */
    void doHateUser() {
        DialogUtils.showDialog(this, getString(R.string.blacklist), getString(R.string.black_user_tip),
                new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                    @Override
                    public int getStyle() {
                        return STYLE_DESTRUCTIVE;
                    }

                    @Override
                    public String getTitle() {
                        return getString(R.string.black_user_yes);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        ChatContactManager.getInstance().addBlackList(UserInfoActivity.this, mHttp,
                                ChatCatalog.getCatalogId(mUserId, false));
                    }
                }, null});
    }

    /**
     * Acts only when inHideList is IN_HIDE_LIST_TRUE, the same case in which the options dialog
     * offers the unhide button. On success it drops the cached GET for the profile URL so the next
     * load fetches fresh data, resets the flag and pushes it to the fragment. Empty server
     * messages fall back to string resources.
     */
    void doHideUser() {
        if (inHideList == IN_HIDE_LIST_TRUE) {
            mHttp.postEmptyDTOBlocking(String.format("/unhide/%s", mUserId), null, new HttpAPI.Listener<BaseDto>() {
                @Override
                public void onSuccess(BaseDto result, String message) {
                    super.onSuccess(result, StringUtils.isEmpty(message) ? getResources().getString(R.string.unhide_user_success) : message);
                    HttpAPI.clearGetCache(String.format("/user/%s/profile", mUserId));
                    inHideList = IN_HIDE_LIST_FALSE;
                    if (mUserFragment instanceof UserFragment) {
                        mUserFragment.setHideValue(inHideList);
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, StringUtils.isEmpty(message) ? getResources().getString(R.string.unhide_user_failed) : message);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Dispatches by view id. The left title closes the page, the right icon opens the options,
        // and the second right icon opens the user's music-category items with the user name.
        if (v.getId() == R.id.action_bar_left_tv) {
            finish();
        } else if (v.getId() == R.id.action_bar_right_iv) {
            showMoreOptionsPopupWindow();
        } else if (v.getId() == R.id.action_bar_right_iv2) {
            CommonSenseFlowActivity.startUserSensesInCate(this, mUserId, MyMediaUtils.CATE_MUSIC, mUserName);
        }
    }

    private void showMoreOptionsPopupWindow() {
        // Builds the options in a fixed order: blacklist first, unhide only when the user is
        // hidden, report last. For example, inHideList 1 gives three buttons and 0 gives two.
        boolean isHiden = false;
        if (mUserFragment instanceof UserFragment) {
            inHideList = mUserFragment.getInHideList();
        }
        if (inHideList == IN_HIDE_LIST_TRUE) {
            isHiden = true;
        }
        List<DialogUtils.DialogButton> buttonList = new ArrayList<>();
        buttonList.add(new DialogUtils.DialogButton() {
            @Override
            public int getStyle() {
                return STYLE_DESTRUCTIVE;
            }

            @Override
            public String getTitle() {
                return getString(R.string.blacklist);
            }

            @Override
            public void onClick(Dialog dialog) {
                doHateUser();
            }
        });
        if (isHiden) {
            buttonList.add(new DialogUtils.DialogButton() {
                @Override
                public void onClick(Dialog dialog) {
                    doHideUser();
                }

                @Override
                public String getTitle() {
                    return getString(R.string.hide_user_cancel_txt);
                }
            });
        }
        buttonList.add(new DialogUtils.DialogButton() {
            @Override
            public int getStyle() {
                return STYLE_NORMAL;
            }

            @Override
            public void onClick(Dialog dialog) {
                ReportUtils.getInstance().showReportDialog(UserInfoActivity.this, mHttp, ReportUtils.REPORT_TYPE_PROFILE, mUserId);
            }

            @Override
            public String getTitle() {
                return getString(R.string.report_user);
            }
        });
        // The dialog is titled with the user's name and has no message.
        DialogUtils.showDialog(this, mUserName, null,
                buttonList.toArray(new DialogUtils.DialogButton[buttonList.size()]));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the share helper, after the base class has handled it.
        WeiboShareUtil.onActivityResult(requestCode, resultCode, data);
    }
}
