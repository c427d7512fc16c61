/*
 * Shows a channel's management screen and, for card channels, lets the owner edit the punch limit,
 * time window, emoji pair and unit. onCreate takes the channel detail and id from the launching
 * intent and builds the rows, and onResume reloads the booking and reported counts each time the
 * screen comes back. Each card-setting edit changes mDetailDto.config in memory, posts the whole
 * config as Gson JSON to the channel update endpoint, and clears the cached detail GET. Emoji
 * picks go out to ChooseEmojiActivity and come back through onActivityResult. The limit, emoji and
 * unit dialogs take turns in the shared mDialog field.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelBookStateDto;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.constants.ChannelCateConstants;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.Util;
import com.nortarix.android.widget.SameEmojiconTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for its own row clicks and for the send and cancel buttons of the limit dialog, so
 * onClick dispatches on view id for all of them.
 */
public class ChannelManageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "channel_id" extra with -1 as default; onCreate finishes on any value at or
     * below zero, so every later URL is built from a positive id.
     */
    private long mChannelId;
    /**
     * String form of the channel category, compared with the card type constant to decide whether
     * the card rows appear.
     */
    private String mCate;
    /**
     * Detail object from the intent; its config is the single copy that every edit mutates and
     * then posts in full.
     */
    private ChannelDetailDto mDetailDto;
    private View mEditSettingsLl;
    private View mBookHelpLl;
    private View mCardLimitLl;
    private TextView mCardLimitTv;
    /**
     * Holds whichever of the limit, emoji or unit dialogs was built last; each dismiss path acts
     * on this field, so a newer dialog replaces the older reference.
     */
    private Dialog mDialog;
    /**
     * Input field of the limit or unit dialog, whichever was built last; the btn_send branch of
     * onClick reads it.
     */
    private EditText mTimesEt;

    private View mCardEmojiLl;
    private SameEmojiconTextView mCardEtv;

    private TextView mNewBooksTv;
    private TextView mTotalBooksTv;
    private View mReportedLl;
    private TextView mReportedNumTv;

    /**
     * Built once together with mTimePickerDlg and reused; the start and end buttons load it with
     * the current value before showing it.
     */
    private TimePicker mTimePicker;
    private View mCardDurationLl;
    private TextView mCardDurationTv;
    /**
     * Cached after the first tap on the duration row, so later taps reuse the same picker and its
     * OK handler.
     */
    private Dialog mTimePickerDlg;
    /**
     * Tell the picker's OK handler whether the chosen time replaces the start or the end of the
     * window.
     */
    public static final int TYPE_DURATION_START = 0;
    public static final int TYPE_DURATION_END = 1;
    /**
     * Set by the start or end button of the duration chooser before the picker shows, then read by
     * the picker's OK handler.
     */
    private int mTimeType = TYPE_DURATION_START;
    private View mCardUnitLl;
    private TextView mCardUnitTv;

    /**
     * Request codes for ChooseEmojiActivity: the first replaces the second emoji of the pair, the
     * second replaces the first.
     */
    public static final int REQUEST_CODE_CHOOSE_NO_PUNCHED_EMOJI = 11;
    public static final int REQUEST_CODE_CHOOSE_PUNCHED_EMOJI = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_manage);
        // Both extras are required; a missing detail or a missing id ends the screen before any
        // view is looked up.
        mDetailDto = (ChannelDetailDto) getIntent().getSerializableExtra("channel_detail");
        mChannelId = getIntent().getLongExtra("channel_id", -1);
        // Finishing here skips initUI, and the overridden finish still reports RESULT_OK to the
        // caller.
        if (mDetailDto == null || mChannelId <= 0) {
            finish();
            return;
        }
        // String.valueOf gives a string whatever type getCate returns, so the equals check in
        // initUI compares strings.
        mCate = String.valueOf(mDetailDto.getCate());
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so counts shown after returning from another screen are fetched
        // fresh; the two counters come from the nested channel object of the result.
        mHttp.getDTO(String.format("/channel/%s/booked/state.json", mChannelId), ChannelBookStateDto.class, new HttpAPI.Listener<ChannelBookStateDto>() {
            @Override
            public void onSuccess(ChannelBookStateDto result, String message) {
                super.onSuccess(result, message);
                mNewBooksTv.setText(String.valueOf(result.channel.today_book_times));
                mTotalBooksTv.setText(String.valueOf(result.channel.total_book_times));
            }
        });

        // The count comes back as raw JSON, so the override reads the un_process_senses field with
        // Util.travelJSON instead of a typed DTO.
        mHttp.getEmptyDto(String.format("/channel/%s/senses/indicted/count", mChannelId), new HttpAPI.Listener<BaseDto>() {
            @Override
            public void onSuccessRaw(JsonElement json, String message) {
                super.onSuccessRaw(json, message);
                mReportedNumTv.setText("" + Util.travelJSON(json, "un_process_senses").getAsString());
            }
        });
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_channel_settings);
    }

    private void initUI() {
        // Finds the rows and registers this activity as their click listener; the count views are
        // found later in the method but before onResume can fill them.
        mEditSettingsLl = findViewById(R.id.channel_settings_ll);
        mEditSettingsLl.setOnClickListener(this);
        mBookHelpLl = findViewById(R.id.channel_book_help_ll);
        mBookHelpLl.setOnClickListener(this);
        mCardLimitLl = findViewById(R.id.card_limit_ll);
        mCardLimitLl.setOnClickListener(this);
        mCardLimitTv = (TextView) findViewById(R.id.card_time_limit_tv);
        mCardDurationLl = findViewById(R.id.card_duration_ll);
        mCardDurationLl.setOnClickListener(this);
        mCardDurationTv = (TextView) findViewById(R.id.card_duration_tv);
        mCardEmojiLl = findViewById(R.id.card_emoji_ll);
        mCardEmojiLl.setOnClickListener(this);
        mCardEtv = (SameEmojiconTextView) findViewById(R.id.card_emoji_etv);
        mCardUnitLl = findViewById(R.id.card_unit_ll);
        mCardUnitLl.setOnClickListener(this);
        mCardUnitTv = (TextView) findViewById(R.id.card_unit_tv);
        // The card rows are made visible only in this branch, so for other categories their click
        // handlers, which read config, are not offered from here.
        if (ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mCate)) {
            // A null config is replaced with the card defaults, so the reads below and the click
            // handlers always have a config object to read and mutate.
            if (mDetailDto.config == null) {
                mDetailDto.config = ChannelDetailConfigDto.createDefaultCardChannelConfig();
            }
            mCardLimitLl.setVisibility(View.VISIBLE);
            mCardDurationLl.setVisibility(View.VISIBLE);
            mCardEmojiLl.setVisibility(View.VISIBLE);
            // Concatenating with "" turns mode into its printed form, so the check matches whether
            // mode is stored as a number or a string; only mode 1 shows the unit row.
            if ("1".equals("" + mDetailDto.config.mode)) {
                mCardUnitLl.setVisibility(View.VISIBLE);
                mCardUnitTv.setText(mDetailDto.config.unit);
            }
            mCardLimitTv.setText("" + mDetailDto.config.limit_times);
            // An empty window shows the full day; otherwise a stored window such as
            // "08:00:00-22:30:00" is cut to "08:00-22:30" by formatDuration.
            mCardDurationTv.setText(TextUtils.isEmpty(mDetailDto.config.window) ? "00:00-23:59" : formatDuration(mDetailDto.config.window));
            // Stored emoji "A,B" shows as "A - B"; the " - " separator is what onActivityResult
            // and the emoji dialog handlers split on later.
            mCardEtv.setText(StringUtils.isEmpty(mDetailDto.config.emoji) ? "" : mDetailDto.config.emoji.replace(",", " - "));
        }

        // Filled asynchronously by the two requests in onResume.
        mNewBooksTv = (TextView) findViewById(R.id.channel_new_books_tv);
        mTotalBooksTv = (TextView) findViewById(R.id.channel_total_books_tv);
        mReportedLl = findViewById(R.id.reported_manage_ll);
        mReportedLl.setOnClickListener(this);
        mReportedNumTv = (TextView) findViewById(R.id.channel_reported_count_tv);
    }

    @Override
    public void finish() {
        // Every finish, including the early one in onCreate, reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser returns a non-OK code, so the shown emoji and the config stay
        // unchanged.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            // The unpunched pick replaces the second half of the pair and keeps the first half as
            // it was.
            case REQUEST_CODE_CHOOSE_NO_PUNCHED_EMOJI:
                String emoji = data.getStringExtra("emoji");
                if (mCardEtv != null) {
                    String curEmoji = mCardEtv.getOriginText().toString();
                    // With the pair shown as "A - B", the dash is at index 2, so substring(0, 1)
                    // yields "A"; with no dash there is no first emoji yet and it becomes empty.
                    int index = curEmoji.indexOf('-');
                    String curFirstEmoji = index == -1 ? "" : curEmoji.substring(0, index - 1);
                    mCardEtv.setText(curFirstEmoji + " - " + emoji);
                    // update to server
                    mDetailDto.config.emoji = curFirstEmoji + "," + emoji;
                    Map<String, String> params = new HashMap<>();
                    params.put("config", GsonHelper.getGson().toJson(mDetailDto.config));
                    // The update is sent with no listener and its outcome is not handled here;
                    // clearing the cached detail GET makes the next detail request reload from the
                    // server.
                    mHttp.postEmptyDTOTransparent(String.format("/channel/%s/update", mChannelId), params, null);
                    HttpAPI.clearGetCache(String.format("/channel/%s/detail", mChannelId));
                }
                break;
            // The punched pick replaces the first half and keeps the second.
            case REQUEST_CODE_CHOOSE_PUNCHED_EMOJI: {
                String punchedEmoji = data.getStringExtra("emoji");
                if (mCardEtv != null) {
                    String curEmoji = mCardEtv.getOriginText().toString();
                    int index = curEmoji.indexOf('-');
                    // For "A - B" the dash is at index 2, so substring(4) skips the dash and the
                    // space after it and returns "B".
                    String curSecondEmoji = index == -1 ? "" : curEmoji.substring(index + 2);
                    mCardEtv.setText(punchedEmoji + " - " + curSecondEmoji);
                    // update to server
                    mDetailDto.config.emoji = punchedEmoji + "," + curSecondEmoji;
                    Map<String, String> params = new HashMap<>();
                    params.put("config", GsonHelper.getGson().toJson(mDetailDto.config));
                    mHttp.postEmptyDTOTransparent(String.format("/channel/%s/update", mChannelId), params, null);
                    HttpAPI.clearGetCache(String.format("/channel/%s/detail", mChannelId));
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.channel_book_help_ll:
                // Opens the booking help page in the app's WebViewActivity with the help title.
                Intent i = new Intent(this, WebViewActivity.class);
                i.putExtra("url", "http://faq.example/faq.html?agent=android");
                i.putExtra("title", getString(R.string.tv_channel_book_help));
                startActivity(i);
                break;
            case R.id.reported_manage_ll:
                // Both this screen and ChangeChannelSettingsActivity get only the channel id.
                Intent intent = new Intent(this, ChannelReportedSensesActivity.class);
                intent.putExtra("channel_id", mChannelId);
                startActivity(intent);
                break;
            case R.id.channel_settings_ll:
                Intent intent2 = new Intent(this, ChangeChannelSettingsActivity.class);
                intent2.putExtra("channel_id", mChannelId);
                startActivity(intent2);
                break;
            case R.id.card_limit_ll:
                // A new limit dialog is inflated on every tap; its send and cancel buttons use
                // this activity as listener, so the btn_send and btn_cancel cases below handle
                // them.
                View mDlgContentView = LayoutInflater.from(this).inflate(R.layout.dialog_punch_card_input, null);
                mDialog = DialogUtils.createCustomDialog(this, mDlgContentView);
                mDialog.setOwnerActivity(this);

                TextView titleTv = (TextView) mDlgContentView.findViewById(R.id.dialog_title_tv);
                titleTv.setText(R.string.dialog_card_limit_title);

                mTimesEt = (EditText) mDlgContentView.findViewById(R.id.input_et);
                mTimesEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                int maxLimit;
                // Mode 2 caps the limit at 9 and every other mode at 24; the hint shows that cap,
                // and the btn_send case applies the same rule again.
                if ("2".equals("" + mDetailDto.config.mode)) {
                    maxLimit = 9;
                } else {
                    maxLimit = 24;
                }
                mTimesEt.setHint(getString(R.string.tv_punch_limites, maxLimit));

                Button cancelBtn = (Button) mDlgContentView.findViewById(R.id.btn_cancel);
                cancelBtn.setOnClickListener(this);
                Button commitBtn = (Button) mDlgContentView.findViewById(R.id.btn_send);
                commitBtn.setOnClickListener(this);

                // The dialog is shown only while its owner activity is not finishing; the same
                // guard comes before every show and dismiss in this class.
                if (mDialog.getOwnerActivity() != null && !mDialog.getOwnerActivity().isFinishing())
                    mDialog.show();
                break;
            case R.id.card_duration_ll: {
                // The picker dialog and both of its handlers are created only on the first tap.
                if (mTimePickerDlg == null) {
                    View dlgContentView = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
                    mTimePicker = (TimePicker) dlgContentView.findViewById(R.id.time_picker);
                    // The picker starts in 24-hour mode at 00:00; the start and end buttons
                    // overwrite this with the current window before each show.
                    mTimePicker.setIs24HourView(true);
                    mTimePicker.setCurrentHour(0);
                    mTimePicker.setCurrentMinute(0);
                    TextView okTv = (TextView) dlgContentView.findViewById(R.id.ok_tv);
                    okTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The displayed window "HH:MM-HH:MM" is split at its single dash, so
                            // "08:00-22:30" gives a start of "08:00" and an end of "22:30".
                            String duration = mCardDurationTv.getText().toString();
                            int index = duration.indexOf('-');
                            String durStart = duration.substring(0, index);
                            String durEnd = duration.substring(index + 1);
                            // The picked time is formatted the same way the window is displayed,
                            // so it can be joined with the untouched half.
                            String curDur = StringUtils.formatHour(mTimePicker.getCurrentHour()) + ":" + StringUtils.formatMinute(mTimePicker.getCurrentMinute());
                            if (mTimeType == TYPE_DURATION_START) {
                                // A new start after the end is refused with a toast and the dialog
                                // stays open, e.g. a start of "23:00" against an end of "22:30".
                                if (compareStartLargeThanEnd(curDur, durEnd)) {
                                    ToastUtil.showToast(ChannelManageActivity.this, R.string.start_time_error, Toast.LENGTH_SHORT);
                                    return;
                                }
                                mCardDurationTv.setText(curDur + "-" + durEnd);
                                // The config keeps seconds, so the window becomes
                                // "HH:MM:00-HH:MM:00" while the display keeps "HH:MM".
                                mDetailDto.config.window = formatReverseDuration(curDur, durEnd);
                            } else if (mTimeType == TYPE_DURATION_END) {
                                // A new end before the start is refused; an end equal to the start
                                // is accepted because the comparison is strict.
                                if (compareStartLargeThanEnd(durStart, curDur)) {
                                    ToastUtil.showToast(ChannelManageActivity.this, R.string.end_time_error, Toast.LENGTH_SHORT);
                                    return;
                                }
                                mCardDurationTv.setText(durStart + "-" + curDur);
                                mDetailDto.config.window = formatReverseDuration(durStart, curDur);
                            }
                            if (mTimePickerDlg != null && mTimePickerDlg.isShowing()) {
                                Activity activity = mTimePickerDlg.getOwnerActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    mTimePickerDlg.dismiss();
                                }
                            }

                            // Sent only after a valid time; like the other edits it posts the
                            // whole config and drops the cached detail.
                            Map<String, String> params = new HashMap<>();
                            params.put("config", GsonHelper.getGson().toJson(mDetailDto.config));
                            mHttp.postEmptyDTOTransparent(String.format("/channel/%s/update", mChannelId), params, null);
                            HttpAPI.clearGetCache(String.format("/channel/%s/detail", mChannelId));
                        }
                    });

                    TextView cancelTv = (TextView) dlgContentView.findViewById(R.id.cancel_tv);
                    cancelTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mTimePickerDlg != null && mTimePickerDlg.isShowing()) {
                                Activity activity = mTimePickerDlg.getOwnerActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    mTimePickerDlg.dismiss();
                                }
                            }
                        }
                    });
                    mTimePickerDlg = DialogUtils.createCustomDialog(this, dlgContentView);
                    mTimePickerDlg.setOwnerActivity(this);
                }

                // A two-button chooser asks which end of the window to edit; each button sets
                // mTimeType and loads that end into the picker.
                DialogUtils.showDialog(this, getString(R.string.dialog_duration_title), null, new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.dialog_duration_start);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        mTimeType = TYPE_DURATION_START;
                        // get current duration value
                        String duration = mCardDurationTv.getText().toString();
                        int index = duration.indexOf('-');
                        // Takes the part before the dash, e.g. "08:00" from "08:00-22:30", and
                        // splits it at the colon into hour 8 and minute 0.
                        String durStart = duration.substring(0, index);
                        if (mTimePicker != null) {
                            int index2 = durStart.indexOf(':');
                            mTimePicker.setCurrentHour(Integer.valueOf(durStart.substring(0, index2)));
                            mTimePicker.setCurrentMinute(Integer.valueOf(durStart.substring(index2 + 1)));
                        }

                        if (mTimePickerDlg != null && mTimePickerDlg.getOwnerActivity() != null && !mTimePickerDlg.getOwnerActivity().isFinishing())
                            mTimePickerDlg.show();
                    }
                }, new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.dialog_duratioin_end);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        mTimeType = TYPE_DURATION_END;
                        // get current duration value
                        String duration = mCardDurationTv.getText().toString();
                        int index = duration.indexOf('-');
                        // Takes the part after the dash, e.g. "22:30" from "08:00-22:30", which
                        // becomes hour 22 and minute 30.
                        String durEnd = duration.substring(index + 1);
                        if (mTimePicker != null) {
                            int index2 = durEnd.indexOf(':');
                            mTimePicker.setCurrentHour(Integer.valueOf(durEnd.substring(0, index2)));
                            mTimePicker.setCurrentMinute(Integer.valueOf(durEnd.substring(index2 + 1)));
                        }
                        if (mTimePickerDlg != null && mTimePickerDlg.getOwnerActivity() != null && !mTimePickerDlg.getOwnerActivity().isFinishing())
                            mTimePickerDlg.show();
                    }
                });
            }
            break;
            case R.id.card_emoji_ll: {
                // This branch splits the rendered text, while the chooser handlers below split
                // getOriginText.
                String emoji = mCardEtv.getText().toString();
                int index = emoji.indexOf('-');
                // An index of 0 or -1 leaves the punched emoji empty, which keeps substring(0,
                // index - 1) from getting a negative end; trim drops the spaces around the dash.
                String punchedEmoji = index <= 0 ? "" : emoji.substring(0, index - 1).trim();
                // Everything after the dash, trimmed, is the unpunched emoji; with no dash it is
                // empty.
                String unpunchedEmoji = index == -1 ? "" : emoji.substring(index + 1).trim();
                View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_choose_emoji_confirm_dialog, null);

                View unpunchedRl = contentView.findViewById(R.id.unpunched_emoji_rl);
                unpunchedRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog != null && mDialog.isShowing()) {
                            Activity activity = mDialog.getOwnerActivity();
                            if (activity != null && !activity.isFinishing()) {
                                mDialog.dismiss();
                            }
                        }

                        // Closes the confirm dialog, then opens the chooser with the current
                        // unpunched emoji so it can start from it; an empty value sends no extra.
                        Intent i = new Intent(getActivity(), ChooseEmojiActivity.class);
                        String curEmoji = mCardEtv.getOriginText().toString();
                        int index = curEmoji.indexOf('-');
                        String unpunchedEmoji = index == -1 ? "" : curEmoji.substring(index + 2);
                        if (!TextUtils.isEmpty(unpunchedEmoji))
                            i.putExtra("emoji", unpunchedEmoji);
                        startActivityForResult(i, REQUEST_CODE_CHOOSE_NO_PUNCHED_EMOJI);
                    }
                });
                SameEmojiconTextView unpunchedEtv = (SameEmojiconTextView) contentView.findViewById(R.id.unpunched_etv);
                unpunchedEtv.setText(unpunchedEmoji);

                View punchedRl = contentView.findViewById(R.id.punched_emoji_rl);
                SameEmojiconTextView punchedEtv = (SameEmojiconTextView) contentView.findViewById(R.id.punched_etv);
                punchedEtv.setText(punchedEmoji);
                punchedRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog != null && mDialog.isShowing()) {
                            Activity activity = mDialog.getOwnerActivity();
                            if (activity != null && !activity.isFinishing()) {
                                mDialog.dismiss();
                            }
                        }

                        // Same flow for the punched half; the result arrives with
                        // REQUEST_CODE_CHOOSE_PUNCHED_EMOJI.
                        Intent i = new Intent(getActivity(), ChooseEmojiActivity.class);
                        String curEmoji = mCardEtv.getOriginText().toString();
                        int index = curEmoji.indexOf('-');
                        String punchedEmoji = index == -1 ? "" : curEmoji.substring(0, index - 1);
                        if (!TextUtils.isEmpty(punchedEmoji))
                            i.putExtra("emoji", punchedEmoji);
                        startActivityForResult(i, REQUEST_CODE_CHOOSE_PUNCHED_EMOJI);
                    }
                });

                // The emoji dialog now becomes mDialog, so the dismiss in each handler above acts
                // on it.
                mDialog = DialogUtils.createCustomDialog(this, contentView);
                mDialog.setOwnerActivity(this);

                if (mDialog.getOwnerActivity() != null && !mDialog.getOwnerActivity().isFinishing())
                    mDialog.show();
            }
            break;
            case R.id.card_unit_ll:
                // The unit dialog reuses the limit dialog's layout but sets its own button
                // listeners, so the btn_send case in onClick never sees its clicks.
                View dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_punch_card_input, null);
                mDialog = DialogUtils.createCustomDialog(this, dlgView);
                mDialog.setOwnerActivity(this);

                TextView titleTv2 = (TextView) dlgView.findViewById(R.id.dialog_title_tv);
                titleTv2.setText(R.string.dialog_card_unit_title);

                TextView unitTv = (TextView) dlgView.findViewById(R.id.punch_unit_tv);
                // The label beside the input comes from the config's getUnit1.
                unitTv.setText(mDetailDto.config.getUnit1());

                mTimesEt = (EditText) dlgView.findViewById(R.id.input_et);
                // Input is capped at five characters, matching the upper bound in the pattern
                // checked on send.
                mTimesEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

                Button cancelBtn2 = (Button) dlgView.findViewById(R.id.btn_cancel);
                cancelBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodUtils.hideInputMethod(getActivity(), mTimesEt);
                        if (mDialog != null && mDialog.isShowing()) {
                            Activity activity = mDialog.getOwnerActivity();
                            if (activity != null && !activity.isFinishing()) {
                                mDialog.dismiss();
                            }
                        }
                    }
                });
                Button commitBtn2 = (Button) dlgView.findViewById(R.id.btn_send);
                commitBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TextUtils.isEmpty(mTimesEt.getText())) {
                            ToastUtil.showToast(getActivity(), R.string.dialog_card_unit_empty, Toast.LENGTH_SHORT);
                            return;
                        } else if (!mTimesEt.getText().toString().matches("^[^\\,\\s]{1,5}$")) {
                            ToastUtil.showToast(getActivity(), R.string.toast_number_punch_unit_format_error, Toast.LENGTH_SHORT);
                            return;
                        } else {
                            InputMethodUtils.hideInputMethod(getActivity(), mTimesEt);
                            mCardUnitTv.setText(mTimesEt.getText().toString());

                            // The unit is saved as typed and the full config is posted, as with
                            // the other edits.
                            mDetailDto.config.unit = mTimesEt.getText().toString();
                            Map<String, String> params = new HashMap<>();
                            params.put("config", GsonHelper.getGson().toJson(mDetailDto.config));
                            mHttp.postEmptyDTOTransparent(String.format("/channel/%s/update", mChannelId), params, null);
                            HttpAPI.clearGetCache(String.format("/channel/%s/detail", mChannelId));

                            if (mDialog != null && mDialog.isShowing()) {
                                Activity activity = mDialog.getOwnerActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    mDialog.dismiss();
                                }
                            }
                        }
                    }
                });
                if (mDialog.getOwnerActivity() != null && !mDialog.getOwnerActivity().isFinishing())
                    mDialog.show();
                break;
            case R.id.btn_send:
                // Reached only from the limit dialog; a null mTimesEt means that dialog has not
                // been built yet.
                if (mTimesEt == null || TextUtils.isEmpty(mTimesEt.getText())) {
                    ToastUtil.showToast(this, R.string.toast_card_limit_empty, Toast.LENGTH_SHORT);
                    return;
                }
                if (!StringUtils.isNumeric(mTimesEt.getText().toString())) {
                    ToastUtil.showToast(this, R.string.toast_card_limit_not_numeric, Toast.LENGTH_SHORT);
                    return;
                }
                int newInput;
                // isNumeric can pass digit strings too long for an int, such as "99999999999", and
                // the NumberFormatException here turns them into the out-of-range toast.
                try {
                    newInput = Integer.valueOf(mTimesEt.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtil.showToast(this, R.string.toast_card_limit_beyond_range, Toast.LENGTH_SHORT);
                    return;
                }
                // The first check is 1 to 24 for all modes; the mode-specific cap follows with its
                // own message.
                if (newInput < 1 || newInput > 24) {
                    ToastUtil.showToast(this, R.string.toast_card_limit_beyond_range, Toast.LENGTH_SHORT);
                    return;
                }
                // maxLimit is the local declared in the card_limit_ll case, in scope here because
                // the switch body is one block; both branches assign it before it is read.
                if ("2".equals("" + mDetailDto.config.mode)) {
                    maxLimit = 9;
                } else {
                    maxLimit = 24;
                }
                int limit = Integer.parseInt(mTimesEt.getText().toString());
                // With mode 2 an input of 12 passes the 1 to 24 check above but fails here against
                // the cap of 9.
                if (limit > maxLimit || limit < 1) {
                    ToastUtil.showToast(this, R.string.tv_beyond_punch_limites_range, Toast.LENGTH_SHORT);
                    return;
                }
                // The keyboard is hidden only when the dialog is still showing.
                if (mDialog != null && mDialog.isShowing()) {
                    InputMethodUtils.hideInputMethod(this, mTimesEt);
                    Activity activity = mDialog.getOwnerActivity();
                    if (activity != null && !activity.isFinishing()) {
                        mDialog.dismiss();
                    }
                }
                // The shown limit and the config both take the typed text; the config gets it
                // parsed to an integer.
                mCardLimitTv.setText(mTimesEt.getText());
                mDetailDto.config.limit_times = Integer.valueOf(mTimesEt.getText().toString());
                Map<String, String> params = new HashMap<>();
                params.put("config", GsonHelper.getGson().toJson(mDetailDto.config));
                mHttp.postEmptyDTOTransparent(String.format("/channel/%s/update", mChannelId), params, null);
                HttpAPI.clearGetCache(String.format("/channel/%s/detail", mChannelId));
                break;
            case R.id.btn_cancel:
                // Dismisses whichever dialog mDialog holds, since only the limit dialog routes its
                // cancel button here.
                if (mDialog != null && mDialog.isShowing()) {
                    Activity activity = mDialog.getOwnerActivity();
                    if (activity != null && !activity.isFinishing()) {
                        mDialog.dismiss();
                    }
                }
                break;
        }
    }


    /**
     * Cuts the seconds from each half of a stored window, so "08:00:00-22:30:00" becomes
     * "08:00-22:30"; both halves are cut to the length of the start minus three.
     */
    private String formatDuration(String dur) {
        int index = dur.indexOf('-');
        String startDur = dur.substring(0, index);
        String endDur = dur.substring(index + 1);
        return startDur.substring(0, startDur.length() - 3) + "-" + endDur.substring(0, startDur.length() - 3);
    }

    /**
     * Adds seconds back to each half, so "08:00" and "22:30" give "08:00:00-22:30:00".
     */
    private String formatReverseDuration(String start, String end) {
        return start + ":00" + "-" + end + ":00";
    }

    /**
     * Compares hour first and then minute, so "09:30" against "09:15" is true and equal times are
     * false.
     */
    private boolean compareStartLargeThanEnd(String start, String end) {
        int index = start.indexOf(':');
        int startHour = Integer.valueOf(start.substring(0, index));
        int startMinute = Integer.valueOf(start.substring(index + 1));

        int index2 = end.indexOf(":");
        int endHour = Integer.valueOf(end.substring(0, index2));
        int endMinute = Integer.valueOf(end.substring(index2 + 1));

        return (startHour > endHour || (startHour == endHour && startMinute > endMinute));

    }
}
