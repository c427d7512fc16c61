/*
 * Shows the unopened packet card, lets the user claim it, and switches to HongbaoInfoFragment once
 * the user is a recipient. onLoadView reads the packet from the arguments, fills the payer,
 * message and avatar views through refreshHongbaoViews, and routes three click targets to onClick.
 * onResume plays a one-time pop-in of the card. Tapping the unpack image on a "ready" packet
 * starts a spinning background, and 300 ms later doUnpackHongbaoAction posts the claim. Its
 * response replaces mHongbaoInfoDto, and onDone stops the spinner, so mRotationAnimator also marks
 * a claim in flight.
 */
package com.nortarix.android.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.bean.HongbaoStatusDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * 拆红包页面Fragment
 */
public class HongbaoUnpackingFragment extends BaseFragment implements View.OnClickListener{


    /**
     * Same string as HongbaoActivity.EXTRA_HONGBAO, which the activity uses as the key when it
     * builds this fragment's arguments.
     */
    public static final String EXTRA_HONGBAO = "hongbao_data";

    /**
     * Avatar size in dp; refreshHongbaoViews converts it to pixels for both the width and the
     * height of the requested image.
     */
    public static final int AVATAR_WIDTH = 80;

    private CardView mHongbaoCv;

    private ImageView mHongbaoUnpackBgIv;

    /**
     * Starts as the argument packet and is replaced by the claim response, so later redraws and
     * the info fragment see the latest state.
     */
    private HongbaoStatusDto.HongbaoInfoDto mHongbaoInfoDto;

    public static final String TAG = HongbaoUnpackingFragment.class.getSimpleName();



    /**
     * Limits the pop-in to the first onResume of this instance; later resumes skip it.
     */
    private boolean mHasShowHongbaoPopupAnim = false;

    /**
     * Kept so refreshHongbaoViews can look up views again when the claim response arrives.
     */
    private View mContentView;


    /**
     * Non-null from the tap that starts a claim until onDone; onClick ignores unpack taps while it
     * is set.
     */
    private ObjectAnimator mRotationAnimator;


    public HongbaoUnpackingFragment() {
    }

    public static HongbaoUnpackingFragment newInstance(Bundle args) {
        HongbaoUnpackingFragment fragment = new HongbaoUnpackingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHongbaoInfoDto = (HongbaoStatusDto.HongbaoInfoDto) getArguments().getSerializable(EXTRA_HONGBAO);
        // A missing packet closes the host activity.
        if(mHongbaoInfoDto == null) {
            getActivity().finish();
            return null;
        }

        View v =  inflater.inflate(R.layout.fragment_hongbao_unpacking, container, false);
        mContentView = v;

        // Needs mContentView, set just above, and a packet with a non-null payer.
        refreshHongbaoViews();


        // 卡片
        mHongbaoCv = (CardView)v.findViewById(R.id.hongbao_cv);

        // 关闭
        ImageView disable = (ImageView)v.findViewById(R.id.hongbao_disable_iv);
        disable.setOnClickListener(this);

        // 背景
        mHongbaoUnpackBgIv = (ImageView)v.findViewById(R.id.hongbao_unpack_bg_iv);


        // 拆红包
        ImageView unpack = (ImageView)v.findViewById(R.id.hongbao_unpack_iv);
        unpack.setOnClickListener(this);

        // 查看红包详细
        TextView checkOthers = (TextView)v.findViewById(R.id.hongbao_check_others_tv);
        checkOthers.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mHongbaoCv is assigned in onLoadView, which runs before onResume, so the card exists
        // here.
        if(!mHasShowHongbaoPopupAnim) {
            mHasShowHongbaoPopupAnim = true;
            // Starts at 70% size and grows to full size in 150 ms; the overshoot interpolator
            // passes 1.0 briefly before settling.
            mHongbaoCv.setScaleX((float) 0.7);
            mHongbaoCv.setScaleY((float) 0.7);
            mHongbaoCv.animate().setDuration(150).setInterpolator(new OvershootInterpolator()).scaleX(1).scaleY(1)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Setting scale 1 on both end and cancel leaves the card at full size
                            // even if the animation is interrupted.
                            mHongbaoCv.setScaleX(1);
                            mHongbaoCv.setScaleY(1);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mHongbaoCv.setScaleX(1);
                            mHongbaoCv.setScaleY(1);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }

    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.hongbao_disable_iv:
                getActivity().finish();
                break;
            case R.id.hongbao_unpack_iv:
                // A claim is already running; only the request's onDone clears the animator.
                if(mRotationAnimator != null) {
                    break;
                }
                // Only an exact "ready" state starts a claim. "finished" in any letter case shows
                // a toast, and any other state does nothing on tap.
                if("ready".equals(mHongbaoInfoDto.state)) {

                    mHongbaoUnpackBgIv.setImageResource(R.drawable.hongbao_unpack_hl_bg);


                    // One full turn every 300 ms at constant speed, repeating until onDone cancels
                    // it.
                    mRotationAnimator = ObjectAnimator.ofFloat(mHongbaoUnpackBgIv, "rotation", 360);
                    mRotationAnimator.setDuration(300);
                    mRotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    mRotationAnimator.setInterpolator(new LinearInterpolator());
                    mRotationAnimator.start();

                    // Waits 300 ms, one turn, so the highlighted background visibly spins before
                    // the request is sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doUnpackHongbaoAction();
                        }
                    }, 300);
                } else {
                    if("finished".equalsIgnoreCase(mHongbaoInfoDto.state)) {
                        ToastUtil.showToast(getActivity(), "红包已经被抢啦", Toast.LENGTH_LONG);
                    }
                }
                break;
            case R.id.hongbao_check_others_tv:
                replaceHongbaoInfoFragment();
                break;
            default:
                break;
        }
    }




    private void doUnpackHongbaoAction() {


        Map<String, String> params = new HashMap<String, String>();
        if(shouldNotifyChatroom()) {
            String cuuid = mHongbaoInfoDto.hongbaoUri.getQueryParameter("chatroom_id");
            LogUtils.i(TAG, "Put server_callback when claim hongbao " + cuuid);
            // 让服务端在领取后通知聊天室
            JsonObject json = new JsonObject();
            json.addProperty("server_callback", "im://notify_room_hongbao/" + cuuid);

            Gson gson = new Gson();
            // HttpAPI.rawBody wraps the JSON text and its content type into the params map passed
            // to the post.
            params = HttpAPI.rawBody(NBSGsonInstrumentation.toJson(gson, json), "application/json");
        }



        // The claim path is built from the packet uuid; the template, placeholder included, goes
        // to mHttp as is.
        mHttp.postDTOTransparent(String.format(":v3_base_url:/hongbao/%s/actions/claim", mHongbaoInfoDto.uuid),
                params,
                HongbaoStatusDto.class,
                new HttpAPI.Listener<HongbaoStatusDto>() {
                    @Override
                    public void onSuccess(HongbaoStatusDto result, String message) {
                        super.onSuccess(result, message);
                        // If the user is now a recipient, the info list takes over. Otherwise the
                        // card is redrawn, with the sold-out text filled in when the state is
                        // "finished" and the server sent no message.
                        mHongbaoInfoDto = result.hongbao;

                        boolean recipientsCotainsMe = mHongbaoInfoDto.isRecipientsContainsCurrentUser();

                        if(recipientsCotainsMe) {
                            replaceHongbaoInfoFragment();
                        } else {
                            if("finished".equals(mHongbaoInfoDto.state) && StringUtils.isEmpty(mHongbaoInfoDto.errorMessage)) {
                                mHongbaoInfoDto.errorMessage = "手慢了，红包派完了";
                            }
                            refreshHongbaoViews();
                        }



                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        // A failure changes the card only when it carries a message, which is then
                        // shown in place of the packet text.
                        if(StringUtils.isNotEmpty(message) && mHongbaoInfoDto != null) {
                            mHongbaoInfoDto.errorMessage = message;
                            refreshHongbaoViews();
                        }

                    }

                    @Override
                    public void onDone() {
                        super.onDone();

                        // Stops the spinner, resets the background angle and image, and clears
                        // mRotationAnimator so the unpack image accepts taps again.
                        if(mRotationAnimator != null) {
                            mRotationAnimator.cancel();
                            mRotationAnimator = null;
                            mHongbaoUnpackBgIv.setRotation(0);
                            mHongbaoUnpackBgIv.setImageResource(R.drawable.hongbao_unpack_bg);
                        }


                    }
                });

    }

    /**
     * Switches the activity's two containers the same way HongbaoActivity does, passing the
     * current mHongbaoInfoDto, which after a claim is the server's updated packet.
     */
    private void replaceHongbaoInfoFragment() {

        getActivity().findViewById(R.id.content_info_ft).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.content_unpacking_ft).setVisibility(View.GONE);

        Bundle args = new Bundle();
        args.putSerializable(HongbaoActivity.EXTRA_HONGBAO, mHongbaoInfoDto);
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.content_info_ft,
                        HongbaoInfoFragment.newInstance(args),
                        HongbaoInfoFragment.TAG)
                .commitAllowingStateLoss();
    }


    /**
     * True only when a URL is present and has a chatroom_id parameter; an empty value still
     * counts, because only null is rejected.
     */
    private boolean shouldNotifyChatroom() {
        if(mHongbaoInfoDto.hongbaoUri == null) {
            LogUtils.i(TAG, mHongbaoInfoDto.uuid.toString() + "没有 hongbaoUri");
            return false;
        }

        if(mHongbaoInfoDto.hongbaoUri.getQueryParameter("chatroom_id") != null) {
            return true;
        }

        LogUtils.i(TAG, mHongbaoInfoDto.hongbaoUri.toString() + " 没有chatroom_id");
        return false;
    }

    /**
     * Redraws the card from mHongbaoInfoDto. A non-empty errorMessage replaces the packet's own
     * message, and the check-others link stays invisible while the packet is "ready", still
     * keeping its space in the layout.
     */
    private void refreshHongbaoViews() {
        TextView nameTv = (TextView)mContentView.findViewById(R.id.hongbao_payer_name_tv);
        nameTv.setText(mHongbaoInfoDto.payer.username);

        TextView msgTv = (TextView)mContentView.findViewById(R.id.hongbao_message_tv);
        if(StringUtils.isNotEmpty(mHongbaoInfoDto.errorMessage)) {
            msgTv.setText(mHongbaoInfoDto.errorMessage);
        } else {
            msgTv.setText(mHongbaoInfoDto.getMessage());
        }

        TextView checkOthersTv = ((TextView)mContentView.findViewById(R.id.hongbao_check_others_tv));
        RoundedCornerNetworkImageView iv = (RoundedCornerNetworkImageView)mContentView.findViewById(R.id.hongbao_payer_avatar_niv);
        // Requests the avatar at AVATAR_WIDTH converted to pixels on both sides, loaded through
        // the shared image loader.
        iv.setImageUrl(ImageUtils.formateImageUrl(mHongbaoInfoDto.payer.avatar, DisplayUtils.dip2px(getActivity(), AVATAR_WIDTH), DisplayUtils.dip2px(getActivity(), AVATAR_WIDTH)),
                VolleyTool.getInstance(getActivity()).getmImageLoader());

        if("ready".equals(mHongbaoInfoDto.state)) {
            checkOthersTv.setVisibility(View.INVISIBLE);
        } else {
            checkOthersTv.setVisibility(View.VISIBLE);
        }


    }


}
