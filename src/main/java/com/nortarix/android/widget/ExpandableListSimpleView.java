/*
 * Binds one ChannelSenseDto entry to a list row: author name, relative creation time, a like count
 * with an icon chosen by digit count, the avatar and an optional verified identity badge.
 * updateInfo fills the views from the DTO on each call, clearing the badge first, so a reused row
 * does not keep the previous entry's identity. Tapping the avatar opens the author's
 * UserInfoActivity when NotLoginUtils.gotoRegister returns true, and the divider argument picks
 * between a thin line and a bar.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.IdentityDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ExpandableListSimpleView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    public static final String TAG = ExpandableListSimpleView.class.getSimpleName();

    public RelativeLayout mContainerRl;
    private TextView mUserNameTv;
    private TextView mUpdateTimeTv;
    private TextView mLikeTv;
    private TextView mUserIdentifyTv;
    private NetworkImageView mUserNiv;
    private ImageView mLikeImg;
    /**
     * Kept so the avatar click can read the user and channel of the last bound entry.
     */
    private ChannelSenseDto mInfo;

    public ExpandableListSimpleView(Context context) {
        super(context);
        init(context);
    }

    public ExpandableListSimpleView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public ExpandableListSimpleView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.layout_list_expandable_simple_item, this);

        // find views
        mContainerRl = (RelativeLayout) findViewById(R.id.channel_expandable_tv_container);
        mUserNiv = (NetworkImageView) findViewById(R.id.channel_expandable_user_image);
        // Only the avatar gets a click listener here; the container's listener comes from
        // updateInfo.
        mUserNiv.setOnClickListener(this);
        mLikeTv = (TextView) findViewById(R.id.expandable_like_count);
        mLikeImg = (ImageView) findViewById(R.id.expandable_like_img);
        mUserNameTv = (TextView) findViewById(R.id.expandable_user_name);
        mUpdateTimeTv = (TextView) findViewById(R.id.expandable_update_time);
        mUserIdentifyTv = (TextView) findViewById(R.id.expandable_user_identify);

    }

    public void updateInfo(ChannelSenseDto info, int dividerBarVisibility, OnClickListener onContainerClickListener) {
        this.mInfo = info;
        mUserNameTv.setText(info.user != null ? info.user.getUsername() : "");

        String createAt = info.created_at;
        mUpdateTimeTv.setText(!TextUtils.isEmpty(createAt) ? StringUtils.formatTime(mContext, createAt) : "");

        // Counts are shortened by digit count: 1 or 2 digits stay as written with the small icon,
        // 3 digits stay as written with the large icon, 4 digits become thousands with one decimal
        // (1234 gives 1.2k), 5 digits tens of thousands with one decimal (12345 gives 1.2w), 6
        // digits whole tens of thousands (123456 gives 12w), and more show ....
        String text = String.valueOf(info.likes);
        int length = text.length();
        if (length < 3) {
            mLikeImg.setImageResource(R.drawable.ranklist_like_small);
        } else {
            mLikeImg.setImageResource(R.drawable.ranklist_like);
            if (length == 4) {
                float textf = info.likes / 1000.0F;
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                text = decimalFormat.format(textf) + "k";
            } else if (length == 5) {
                float textf = (float) info.likes / (float) 10000;
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                text = decimalFormat.format(textf) + "w";
            } else if (length == 6) {
                float textf = info.likes / 10000;
                DecimalFormat decimalFormat = new DecimalFormat("##");
                text = decimalFormat.format(textf) + "w";
            } else if (length > 6) {
                text = "...";
            }
        }
        mLikeTv.setText(text);

        // The badge is cleared before the user checks, so an entry with no user, no meta or no
        // identity title leaves it hidden.
        if (mUserIdentifyTv != null) {
            mUserIdentifyTv.setText("");
            mUserIdentifyTv.setVisibility(View.GONE);
        }
        if (info.user != null) {
            UserInfo userInfoDto = info.user;
            // The avatar URL is requested as a square of 33 dp converted to pixels.
            int avatarWidth = DisplayUtils.dip2px(mContext, 33);
            String imgIcon = ImageUtils.formateImageUrl(userInfoDto.getAvatar(), avatarWidth, avatarWidth);
            mUserNiv.setImageUrl(imgIcon, VolleyTool.getInstance(mContext).getmImageLoader());
            if (userInfoDto.meta != null && mUserIdentifyTv != null) {
                ArrayList<IdentityDto> identityDtos = userInfoDto.meta.verified_identities;
                String identify = null;
                IdentityDto identityDto = null;
                // Only the first verified identity is shown; identityDto is non-null whenever
                // identify is non-empty, which the color lookups below rely on.
                if (identityDtos != null && identityDtos.size() > 0) {
                    identityDto = identityDtos.get(0);
                    identify = identityDto.title;
                }

                if (StringUtils.isNotEmpty(identify)) {
                    mUserIdentifyTv.setText(identify);
                    if (StringUtils.isNotEmpty(identityDto.color)) {
                        mUserIdentifyTv.setTextColor(Color.parseColor(identityDto.color));
                    }

                    if (StringUtils.isNotEmpty(identityDto.background_color)) {
                        // The cast requires the badge's background to be a GradientDrawable, whose
                        // fill color is then replaced.
                        GradientDrawable drawable = (GradientDrawable) mUserIdentifyTv.getBackground();
                        drawable.setColor(Color.parseColor(identityDto.background_color));
                    }

                    mUserIdentifyTv.setVisibility(View.VISIBLE);
                } else {
                    mUserIdentifyTv.setText("");
                    mUserIdentifyTv.setVisibility(View.GONE);
                }
            }
        } else {
            mUserNiv.setImageResource(R.drawable.placeholder_avatar);
        }


        if (mContainerRl != null) {
            mContainerRl.setOnClickListener(onContainerClickListener);
        }

        setDivilerBarVisibility(dividerBarVisibility);
    }

    @Override
    public synchronized void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.channel_expandable_user_image:
                // The cast requires this view's context to be a ChannelInfoActivity; the profile
                // opens only when gotoRegister returns true and a user is bound.
                boolean isLogin = NotLoginUtils.gotoRegister((ChannelInfoActivity) mContext);
                if (isLogin && mInfo != null && mInfo.user != null) {
                    Intent i = new Intent(mContext, UserInfoActivity.class);
                    i.putExtra("user_id", String.valueOf(mInfo.user.getUserId()));
                    i.putExtra("user_name", mInfo.user.getUsername());
                    i.putExtra("channel_name", mInfo.channel.getName());
                    mContext.startActivity(i);
                }

                break;
        }
    }

    /**
     * The thin line and the bar are complementary: a VISIBLE bar hides the line, while GONE or
     * INVISIBLE shows the line and gives the bar that same visibility.
     */
    private void setDivilerBarVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            findViewById(R.id.channel_expandable_divider_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.channel_expandable_divider_line).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.channel_expandable_divider_bar).setVisibility(visibility);
    }
}
