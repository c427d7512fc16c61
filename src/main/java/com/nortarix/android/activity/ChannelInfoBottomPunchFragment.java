/*
 * Bottom panel for punch channels: a button that checks the configured time window and then
 * records a punch in one of several ways, and labels that show today's punch state. onCreate
 * fetches the user's punch state for the channel and registers a receiver. Each successful fetch
 * refreshes the button, and a broadcast saying a draft was sent starts a new fetch. Depending on
 * the channel id and the config mode, a click queues a punch draft with the host
 * ChannelInfoActivity, opens a number input dialog, asks the host for a camera or gallery image,
 * or posts directly and opens the music screen. onDestroy unregisters the receiver and frees the
 * sound pool.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelMusicInfoDto;
import com.nortarix.android.bean.MorningCardCheckInDto;
import com.nortarix.android.bean.PunchCreateResult;
import com.nortarix.android.bean.UserPunchStateDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.PostDatas;
import com.nortarix.android.service.LedongliService;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.EmojiUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.SameEmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChannelInfoBottomPunchFragment extends ChannelInfoBottomAbstractFragment {

    /**
     * Number input dialog for mode 1; its two buttons reach and dismiss it through this field.
     */
    private Dialog mInputPunchDlg;
    private EditText mInputEt;
    private SameEmojiconTextView mPunchEtv;
    private TextView mPunchTv;
    private View mPunchBtn;
    /**
     * Fetches the punch state; its cached data is what updatePunchButton reads.
     */
    private HttpAPI.Protocol<UserPunchStateDto> mChannelPunchStatusProtocol;
    /**
     * Draft last handed to the draft service; each punch path replaces it with a new instance.
     */
    private PostDatas.PunchDraft mDraftPunch;
    /**
     * Created lazily by playSound and released in onDestroy; it is set back to null there so that
     * pending playback skips.
     */
    private SoundPool mSound;

    /**
     * Fetching the state again after a draft is sent lets the button show the new count through
     * updatePunchButton.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_send_draft_success".equals(intent.getAction())) {
                mChannelPunchStatusProtocol.request();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because initProtocol builds its URL from mChannelDetail,
        // which the base class fills from the arguments.
        super.onCreate(savedInstanceState);

        initProtocol();
        IntentFilter filter = new IntentFilter("action_send_draft_success");
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate on the same activity.
        getActivity().unregisterReceiver(mReceiver);
        if (mSound != null) {
            mSound.release();
            mSound = null;
        }
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_info_punch_bottom, null);

        mPunchBtn = contentView.findViewById(R.id.punch_btn);
        mPunchEtv = (SameEmojiconTextView) contentView.findViewById(R.id.punch_emoji_etv);
        mPunchTv = (TextView) contentView.findViewById(R.id.punch_tv);

        mPunchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing else happens on the click unless gotoRegister returns true.
                boolean isLogin = NotLoginUtils.gotoRegister(getActivity());
                if(isLogin) {

                    // The window check runs only when a window string is configured. The string is
                    // split at its first '-' into a start and an end, each is turned into seconds,
                    // and both are compared with the current time in the same form.
                    if (mChannelDetail != null && mChannelDetail.config != null && !TextUtils.isEmpty(mChannelDetail.config.window)) {
                        int index = mChannelDetail.config.window.indexOf('-');
                        String startDur = mChannelDetail.config.window.substring(0, index);
                        String endDur = mChannelDetail.config.window.substring(index + 1);

                        int startSeconds = StringUtils.getSecondsFromTime(startDur);
                        int endSeconds = StringUtils.getSecondsFromTime(endDur);

                        String curDur = new SimpleDateFormat("HH:mm:ss").format(new Date());
                        int curSeconds = StringUtils.getSecondsFromTime(curDur);

                        // A start later than the end means the window crosses midnight, so only
                        // times strictly between the end and the start are refused. For example, a
                        // start of 79200 and an end of 7200 refuse a current 43200 but allow 3600
                        // or 80000.
                        if (startSeconds > endSeconds && curSeconds > endSeconds && curSeconds < startSeconds) {
                            // 隔一天打卡
                            ToastUtil.showToast(getActivity(), getString(R.string.tv_punch_duration, mChannelDetail.config.getWindowAsShortTimeString()), Toast.LENGTH_SHORT);
                            return;

                        } else if (startSeconds <= endSeconds && (curSeconds < startSeconds || curSeconds > endSeconds)) {
                            // 同一天打卡
                            ToastUtil.showToast(getActivity(), getString(R.string.tv_punch_duration, mChannelDetail.config.getWindowAsShortTimeString()), Toast.LENGTH_SHORT);
                            // Reached when the window lies within one day and the current time is
                            // before its start or after its end. For example, a start of 21600 and
                            // an end of 32400 refuse 36000; in both cases the bounds themselves
                            // are allowed.
                            return;
                        }
                    }

                    // This one channel id ignores the config mode and records the steps and
                    // distance returned by LedongliService.
                    if (1142982 == mChannelDetail.getId()) {
                        // 乐动力打卡
                        LedongliService.query(getActivity(), "step,km", new LedongliService.Listener() {
                            @Override
                            public void onCallback(boolean error, String errorMessage, LedongliService.LedongliData result) {
                                // On an error the install prompt is shown; otherwise a non-empty
                                // message only appears as a toast. In either case a non-null
                                // result is still used.
                                if (error) {
                                    LedongliService.showPromptInstallDialog(getActivity(), errorMessage);
                                } else {
                                    if (StringUtils.isNotEmpty(errorMessage)) {
                                        ToastUtil.showToast(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                                    }
                                }

                                if( result != null ){
                                    final int step = result.step;
                                    // Zero or negative steps are refused with a toast instead of
                                    // queuing a draft.
                                    if( step <=0 ){
                                        ToastUtil.showToast(getActivity(), getString(R.string.toast_ledongli_step_zero), Toast.LENGTH_SHORT);
                                    }
                                    else{
                                        playSound(R.raw.checkin_start);

                                        mDraftPunch = new PostDatas.PunchDraft();
                                        mDraftPunch.channel_id = mChannelDetail.getId();
                                        // Steps and kilometres are sent as strings in value1 and
                                        // value2.
                                        mDraftPunch.value1 = Integer.toString( step );
                                        mDraftPunch.value2 = Float.toString( result.km );
                                        mDraftPunch.delete_on_fail = true;
                                        ((ChannelInfoActivity)getActivity()).addTaskToDraftService(PostDatas.createPunch(mDraftPunch));
                                    }
                                }
                            }
                        });
                    }
                    else if (7 == mChannelDetail.getCate() && mChannelDetail.config != null) {

                        // The start sound plays before the mode is checked, so it also plays for
                        // modes other than 0, 1 and 2.
                        playSound(R.raw.checkin_start);
                        // Concatenating with an empty string compares the mode as text, whatever
                        // its declared type.
                        if ("0".equals("" + mChannelDetail.config.mode)) {
                            LogUtils.i("punch btn click, one key punch, channel id = " + mChannelDetail.getId());
                            // Channel 1702 uses the direct request in doOldPunch instead of the
                            // draft service.
                            if(1702 == mChannelDetail.getId()){
                                doOldPunch();
                            }
                            else
                            {
                                // A draft that carries only the channel id is a one-tap punch with
                                // no value.
                                mDraftPunch = new PostDatas.PunchDraft();
                                mDraftPunch.channel_id = mChannelDetail.getId();
                                mDraftPunch.delete_on_fail = true;
                                ((ChannelInfoActivity)getActivity()).addTaskToDraftService(PostDatas.createPunch(mDraftPunch) );
                            }

                        } else if ("1".equals("" + mChannelDetail.config.mode)) {
                            LogUtils.i("punch btn click, number punch");

                            // 弹出一个对话框让用户输入数字
                            View contentView = getLayoutInflater().inflate(R.layout.dialog_punch_card_input, null);

                            TextView unitTv = (TextView) contentView.findViewById(R.id.punch_unit_tv);
                            unitTv.setText(mChannelDetail.config.getUnit1());

                            mInputEt = (EditText) contentView.findViewById(R.id.input_et);
                            // Asks for a numeric keyboard that allows a decimal point;
                            // setRawInputType changes only the keyboard and adds no filter, so the
                            // text is still checked with isFloatNumeric below.
                            mInputEt.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

                            View okBtn = contentView.findViewById(R.id.btn_send);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed before the input is checked, so
                                    // invalid input also closes it and the user must tap the punch
                                    // button again.
                                    InputMethodUtils.hideInputMethod(getActivity(), mInputEt);

                                    if (mInputPunchDlg != null && mInputPunchDlg.isShowing()) {
                                        Activity activity = mInputPunchDlg.getOwnerActivity();
                                        // Dismisses only while the owner activity is not
                                        // finishing, so no dialog window is touched while the
                                        // activity is being torn down.
                                        if (activity != null && !activity.isFinishing()) {
                                            mInputPunchDlg.dismiss();
                                        }
                                    }

                                    if (mInputEt == null || TextUtils.isEmpty(mInputEt.getText())) {
                                        ToastUtil.showToast(getActivity(), R.string.toast_number_punch_input_empty, Toast.LENGTH_SHORT);
                                    } else {
                                        // 检测输入的格式是否是数字的格式
                                        if (!StringUtils.isFloatNumeric(mInputEt.getText().toString())) {
                                            // Text that fails isFloatNumeric is refused with a
                                            // toast and no draft is queued.
                                            ToastUtil.showToast(getActivity(), R.string.toast_number_punch_input_wrong_format, Toast.LENGTH_SHORT);
                                        } else {
                                            mDraftPunch = new PostDatas.PunchDraft();
                                            mDraftPunch.channel_id = mChannelDetail.getId();
                                            // The entered text is sent unchanged as value1.
                                            mDraftPunch.value1 = mInputEt.getText().toString();
                                            mDraftPunch.delete_on_fail = true;
                                            ((ChannelInfoActivity) getActivity()).addTaskToDraftService(PostDatas.createPunch(mDraftPunch));
                                        }
                                    }
                                }
                            });

                            View cancelBtn = contentView.findViewById(R.id.btn_cancel);
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    InputMethodUtils.hideInputMethod(getActivity(), mInputEt);
                                    if (mInputPunchDlg != null && mInputPunchDlg.isShowing()) {
                                        Activity activity = mInputPunchDlg.getOwnerActivity();
                                        if (activity != null && !activity.isFinishing()) {
                                            mInputPunchDlg.dismiss();
                                        }
                                    }
                                }
                            });

                            mInputPunchDlg = DialogUtils.createCustomDialog(getActivity(), contentView);
                            // Setting the owner lets the two buttons and the check below test
                            // whether the activity is finishing.
                            mInputPunchDlg.setOwnerActivity(getActivity());
                            if (mInputPunchDlg.getOwnerActivity() != null && !mInputPunchDlg.getOwnerActivity().isFinishing()) {
                                mInputPunchDlg.show();
                                // The keyboard is requested 50 ms later so the dialog window has
                                // been shown and can take focus first.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodUtils.showInputMethod(getActivity(), mInputEt);
                                    }
                                }, 50);
                            }
                        } else if ("2".equals("" + mChannelDetail.config.mode)) {
                            LogUtils.i("punch btn click, picture punch");

                            // 弹出拍照的对话框，让用户选择拍照或者。。。
                            Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                            // Only posting can be null at this point, because the enclosing branch
                            // already checked the detail and config; without posting, every option
                            // keeps its default.
                            if( mChannelDetail != null && mChannelDetail.config != null &&
                                    mChannelDetail.config.posting != null ){
                                options.noBackCamera = mChannelDetail.config.posting.no_back_camera;
                                options.noFrontCamera = mChannelDetail.config.posting.no_front_camera;
                                options.noGallery = mChannelDetail.config.posting.no_gallery;
                                options.noCrop = mChannelDetail.config.posting.no_crop;
                                options.noFilter = mChannelDetail.config.posting.no_filter;
                            }
                            //默认需要全尺寸图片，缩略图
                            options.needFullImage = true;
                            // onRequestedCameraOrGalleryImage below uses both the full bitmap and
                            // the thumbnail.
                            options.needThumbnail = true;
                            ((BaseActivity) getActivity()).requestCameraOrGalleryImage(options);
                        }
                    }
                }
            }
        });

        return contentView;
    }

    /**
     * The state URL combines the local user id and the channel id. The request is sent at once
     * from onCreate, before the view exists, so updatePunchButton can run before its views are
     * bound.
     */
    private void initProtocol() {
        // 从服务器获得频道的打卡状态
        mChannelPunchStatusProtocol = mHttp.createGetDTOProtocol(String.format("/user/%s/channel/%s/punch/state", LocalUserInfoUtils.getSharedInstance().getUserId(), mChannelDetail.getId()), UserPunchStateDto.class, new HttpAPI.Listener<UserPunchStateDto>() {
            @Override
            public void onSuccess(UserPunchStateDto result, String message) {
                super.onSuccess(result, message);
                // Refreshes the emoji and the label from the data the protocol has just stored.
                updatePunchButton();
            }
        });
        mChannelPunchStatusProtocol.request();
    }

    /**
     * 更新打卡按钮上的emoji或文本以反映当前的打卡状态
     */
    private void updatePunchButton() {
        UserPunchStateDto punchStatus = mChannelPunchStatusProtocol.getData();
        // Returns without changes when no state has arrived yet or the views are not bound, as
        // when the response arrives before onLoadView.
        if (punchStatus == null || mPunchBtn == null || mPunchEtv == null || mPunchTv == null) {
            return;
        }
        if (mChannelDetail != null && mChannelDetail.config != null && !TextUtils.isEmpty(mChannelDetail.config.emoji)) {
            // Any punch today switches the emoji to its punched form.
            if (punchStatus.today_total > 0) {
                mPunchEtv.setText(EmojiUtils.getPunchedEmoji(mChannelDetail.config.emoji));
            } else {
                mPunchEtv.setText(EmojiUtils.getUnpunchedEmoji(mChannelDetail.config.emoji));
            }

            // A count for today at or above the limit shows the full label. For example, with a
            // limit of 3, three punches show full and two show the normal label; a limit of 0
            // shows full at once.
            if (punchStatus.today_total >= punchStatus.limit_times) {
                mPunchTv.setText(R.string.tv_punch_full);
            } else {
                mPunchTv.setText(R.string.tv_punch);
            }
        } else {
            // Without an emoji config the emoji is cleared and the label never shows full.
            mPunchEtv.setText("");
            mPunchTv.setText(R.string.tv_punch);
        }
    }

    private void playSound(int soundResId){

        if( mSound == null ){
            // Allows up to 3 streams at once on the music stream, with quality 0.
            mSound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }

        // Each call loads the resource again and gets a new sound id.
        final int soundId = mSound.load(getActivity(), soundResId, 1);

        // SoundPool loads asynchronously, so playback waits 100 ms for the load; the null check
        // skips playback if onDestroy released the pool in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSound != null) {
                    // Plays at full volume on both channels, with priority 1, no loop and normal
                    // rate.
                    mSound.play(soundId, 1, 1, 1, 0, 1);
                }
            }
        }, 100);
    }

    private void doOldPunch(){
        // The r parameter is a random integer below 1,000,000,000, so each punch request URL
        // differs.
        mHttp.postDTOTransparent(String.format("/channel/%s/punch?r=%s", mChannelDetail.getId(), (int)(Math.random()*1000000000)), null, PunchCreateResult.class, new HttpAPI.Listener<PunchCreateResult>() {
            @Override
            public void onSuccess(final PunchCreateResult punchResult, String message) {
                super.onSuccess(punchResult, message);

                // Only after the punch succeeds is the check-in data fetched for the music screen.
                mHttp.getDTO("/checkin", MorningCardCheckInDto.class, new HttpAPI.Listener<MorningCardCheckInDto>() {
                    @Override
                    public void onSuccess(MorningCardCheckInDto data, String message) {
                        super.onSuccess(data, message);

                        ChannelMusicInfoDto result = data.getMedia().getMusic();
                        // The music details, the check-in text and the check-in id go to
                        // MorningCardPlayMusicActivity as extras.
                        Intent intent = new Intent(getActivity(), MorningCardPlayMusicActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("author", result.getAuthor());
                        bundle.putString("title", result.getTitle());
                        bundle.putString("desc", data.getTxt());
                        bundle.putString("cover", result.getCover());
                        bundle.putString("music_id", result.getId());
                        bundle.putString("album_name", result.getAlbum_name());
                        bundle.putString("src", result.getSrc());
                        bundle.putString("sense_id", data.getId());
                        // When sense is missing, punch id 0 is sent.
                        bundle.putLong("punch_id", punchResult.sense==null?0:punchResult.sense.punch_id);
                        bundle.putString("channel_id", mChannelDetail.getId()+"");

                        // The punch's own creation time is used when present; the check-in time is
                        // used when sense or its time is missing.
                        bundle.putString("created_at", punchResult.sense != null && !TextUtils.isEmpty(punchResult.sense.created_at)?punchResult.sense.created_at:data.getCreated_at());

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBmp, Bitmap thumbBmp, Abstract.ImageRequestOptions options) {
        // The full bitmap becomes the punch picture and the thumbnail its preview; the path,
        // cropInfo and options are not used here.
        mDraftPunch = new PostDatas.PunchDraft();
        mDraftPunch.value1_photo_bitmap = fullBmp;
        mDraftPunch.channel_id =mChannelDetail.getId();
        mDraftPunch.preview_pic_bitmap = thumbBmp;
        ((ChannelInfoActivity)getActivity()).addTaskToDraftService(PostDatas.createPunch(mDraftPunch) );
    }

}
