/*
 * Renders one action cell under a sense item: an 18dp icon, then a count or template text for a
 * property such as like, view, vote, reply or share. The foot config (property, url, icon, txt)
 * arrives through setFootDto, or just a property through setFootDtoData, and the sense data
 * arrives through setSenseDto. Each setter calls updateView, which draws nothing until a property
 * is set. A tap opens the configured url if there is one; otherwise it routes by property to the
 * viewer, vote-user or reply-list screen. While attached, the view listens on the default EventBus
 * and redraws when an event names its own sense id and property.
 */
package com.nortarix.android.widget.sense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ReplyListActivity;
import com.nortarix.android.activity.SenseViewerActivity;
import com.nortarix.android.activity.VoteUsersActivity;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChoicesItemDto;
import com.nortarix.android.bean.VoteInfoDto;
import com.nortarix.android.beaninterpreter.SenseActionConst;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SenseFootView extends LinearLayout implements SenseActionConst {

    /**
     * Log tag; it is used when a reply cell is tapped and when vote data is missing.
     */
    private static final String TAG = SenseFootView.class.getSimpleName();
    protected NetworkImageView mIv;
    protected TextView mTv;

    /**
     * Pixel side of the square icon, converted from 18dp in init; the same size is requested when
     * the icon url is formatted.
     */
    private int                 IV_SIZE_FOOT;
    /**
     * Minimum text width in pixels, converted from 24dp.
     */
    private int                 TV_MIN_SIZE;
    /**
     * Kept in dp units because it is applied with COMPLEX_UNIT_DIP, not converted to pixels.
     */
    private int                 TV_TEXTSIZE_DP;
    private int TV_TEXTCOLOR = 0;

    // foot property
    private String  mProperty;
    /**
     * When non-empty, a tap is handed to SameUrlHandler and the property routing is skipped.
     */
    private String  mUrl;
    /**
     * Template in which "%property%" is replaced by the count; for example "%like% likes" with 12
     * likes becomes "12 likes". When empty, the bare number is shown.
     */
    private String  mTxt;
    /**
     * Remote icon url; when empty, a bundled drawable is chosen by property instead.
     */
    private String  mIcon;
    /**
     * Source of the counts and ids; it may still be null when the foot config arrives first.
     */
    protected ChannelSenseDto mChannelSenseDto;

    /**
     * The url check comes first, so a configured url overrides every property-specific screen.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTrace.onClickEvent(v);
            // clicked to handle url
            if (!TextUtils.isEmpty(mUrl)) {
                SameUrlHandler.handleUrl(getContext(), Uri.parse(mUrl), false);
            } else if(mProperty.equals("like") || mProperty.equals("view")){
                // Like and view both open the same viewer screen, keyed by sense id and channel
                // name.
                Intent intent = new Intent(getContext(), SenseViewerActivity.class);
                intent.putExtra("sense_id", mChannelSenseDto.id);
                intent.putExtra("channel_name", mChannelSenseDto.channel.getName());
                getContext().startActivity(intent);
            } else if (mProperty.equals("vote")) {
                // 查看投票用户
                if(mChannelSenseDto != null && mChannelSenseDto.media != null){
                    VoteInfoDto vote = mChannelSenseDto.media.getVote();
                    if(vote != null){
                        List<ChoicesItemDto> choicesDtoList = vote.getChoices();
                        // With no choices there are no vote users to list, so the tap does
                        // nothing.
                        if (choicesDtoList == null || choicesDtoList.size() == 0) {
                            return;
                        }

                        Intent intent = new Intent(getContext(), VoteUsersActivity.class);
                        intent.putExtra("sense_id", mChannelSenseDto.id);
                        // Only the first four choice titles are passed, as item1 to item4. A
                        // missing or null choice puts null, and any choices past the fourth are
                        // reflected only in choice_count.
                        intent.putExtra("choice_count", choicesDtoList.size());
                        intent.putExtra("item1",
                                        choicesDtoList.size() >= 1 && choicesDtoList.get(0) != null ? choicesDtoList.get(0).getTitle() : null);
                        intent.putExtra("item2",
                                        choicesDtoList.size() >= 2 && choicesDtoList.get(1) != null ? choicesDtoList.get(1).getTitle() : null);
                        intent.putExtra("item3",
                                        choicesDtoList.size() >= 3 && choicesDtoList.get(2) != null ? choicesDtoList.get(2).getTitle() : null);
                        intent.putExtra("item4",
                                        choicesDtoList.size() >= 4 && choicesDtoList.get(3) != null ? choicesDtoList.get(3).getTitle() : null);
                        getContext().startActivity(intent);
                    }
                }
            } else if( mProperty.equals("reply")){
                LogUtils.d(TAG, "click sense foot view to reply list " + mChannelSenseDto.id);
                // The sense id is passed as an int, so here it must be numeric text or parseInt
                // throws.
                ReplyListActivity.startSenseReply(getContext(), Integer.parseInt(mChannelSenseDto.id), false);
            }
        }
    };

    public SenseFootView(Context context) {
        // Delegates to the two-argument constructor, so both paths run init.
        this(context, null);
    }

    public SenseFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are built here once; the setters only change their content.
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach limits event delivery to views that
        // are on screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fixes the pixel sizes and colour, then adds the icon and the text in that order, so the icon
     * sits left of the text in the horizontal row.
     */
    private void init(){
        Context context = getContext();
        IV_SIZE_FOOT = DisplayUtils.dip2px(context, 18);
        TV_MIN_SIZE = DisplayUtils.dip2px(context, 24);
        TV_TEXTSIZE_DP = 10;
        TV_TEXTCOLOR = Color.parseColor("#a1a1a1");

        int paddingBottom = DisplayUtils.dip2px(context, 4);
        // 4dp of bottom padding only; the other sides stay 0.
        setPadding(0, 0, 0, paddingBottom);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
        // The whole row, not just the icon or text, is the click target.
        setOnClickListener(mOnClickListener);

        NetworkImageView iv = new NetworkImageView(context);
        // FIT_XY stretches any icon to fill the square IV_SIZE_FOOT box.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(IV_SIZE_FOOT, IV_SIZE_FOOT);
        addView(iv, params);
        mIv = iv;


        TextView tv = new TextView(context);
        tv.setTextColor(TV_TEXTCOLOR);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TV_TEXTSIZE_DP);
        tv.setMinWidth(TV_MIN_SIZE);
        addView(tv);
        mTv = tv;
    }

    /**
     * Redraws both children from the current foot config and sense data; the setters and the event
     * handler all call it.
     */
    private void updateView(){

        // An empty or null property returns early, so calling setSenseDto before setFootDto only
        // stores the data.
        if(TextUtils.isEmpty(mProperty)){
            return;
        }
        //set icon
        if (!TextUtils.isEmpty(mIcon)) {
            // The icon is requested at exactly the on-screen size.
            mIv.setImageUrl(ImageUtils.formateImageUrl(mIcon, IV_SIZE_FOOT,
                            IV_SIZE_FOOT), VolleyTool.getInstance(getContext())
                            .getmImageLoader());
        } else {
            // Clears any previous url, then loadDefaultIcon chooses the fallback drawable id for
            // this property.
            mIv.setImageUrl(null, VolleyTool.getInstance(getContext())
                            .getmImageLoader());
            loadDefaultIcon();
        }

        //set text
        int value = getValueOfFootProperty(mProperty, mChannelSenseDto);
        if(mTv != null){
            if (TextUtils.isEmpty(mTxt)) {
                mTv.setText(value + "");
            } else {
                mTv.setText(mTxt.replace( "%" + mProperty + "%", value + ""));
            }
        }
    }

    /**
     * Maps each known property to a bundled drawable; any other property, "buy" included, gets 0.
     */
    private void loadDefaultIcon() {
        if ("like".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_like);
        } else if ("view".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_view);
        } else if ("vote".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_vote);
        } else if ("gift".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_gift);
        } else if ("sticker-collects".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_collect);
        } else if ("reply".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_reply);
        } else if ("share".equals(mProperty)) {
            mIv.setDefaultImageResId(R.drawable.ic_foot_share);
        } else {
            mIv.setDefaultImageResId(0);
        }
    }

    /**
     * Replaces the sense data and redraws with its counts.
     */
    public void setSenseDto(ChannelSenseDto dto){
        this.mChannelSenseDto = dto;
        updateView();
    }


    /**
     * Overwrites all four foot fields at once, so a null field in the dto clears the earlier
     * value.
     */
    public void setFootDto(ChannelDetailConfigDto.SenseActionDto.FootDto dto){
        this.mProperty = dto.property;
        this.mUrl = dto.url;
        this.mIcon = dto.icon;
        this.mTxt = dto.txt;
        updateView();
    }

    /**
     * Changes only the property; url, icon and txt keep whatever an earlier setFootDto set.
     */
    public void setFootDtoData(String property){
        this.mProperty = property;
        updateView();
    }

    /**
     * Returns 0 when dto is null and for buy, gift, share and any unknown property; otherwise it
     * reads the matching counter from dto.
     */
    private int getValueOfFootProperty(String p, ChannelSenseDto dto){
        int value = 0;
        if(dto == null){
            return value;
        }
        if ("like".equals(p)) {
            value = dto.likes;
        } else if ("view".equals(p)) {
            value = dto.views;
        } else if ("buy".equals(p)) {
            value = 0;
        } else if ("gift".equals(p)) {
            value = 0;
        } else if ("reply".equals(p)) {
            value = dto.replies;
        } else if ("share".equals(p)) {
            // share has no count
        } else if ("sticker-collects".equals(p)) {
            value = dto.collects;
        } else if ("vote".equals(p)) {
            try {
                // If media or vote is missing, the NullPointerException is caught and the value
                // stays 0.
                value = dto.media.getVote().getTotal();
            } catch (NullPointerException e) {
                LogUtils.d(TAG, "no vote data");
            }
        }
        return value;
    }

    /**
     * Posted to ask every attached foot view showing this sense and property to redraw.
     */
    public static class SenseFootDataChangeEvent {
        public String property;
        public String senseId;
        public SenseFootDataChangeEvent(String property, String senseId){
            this.property = property;
            this.senseId = senseId;
        }
    }

    /**
     * The onEventMainThread name makes greenrobot EventBus deliver this on the main thread, where
     * views may be touched.
     */
    public void onEventMainThread(SenseFootDataChangeEvent e){
        if(e != null){
            // Matches by sense id first, so cells of other senses ignore the event.
            if(mChannelSenseDto != null && mChannelSenseDto.id.equals(e.senseId)){
                // Only the cell for the changed property redraws, and it recomputes its value from
                // the held mChannelSenseDto.
                if(mProperty.equals(e.property)){
                    updateView();
                }
            }
        }
    }
}
