/*
 * Shows a channel's state page: name, description and owner, the users online with their count,
 * related channels, a book/unbook button and, for dynamic channels, a daily reminder. onLoadView
 * binds the views in initUI, then initProtocol starts the channel detail, online-user list and
 * online-count requests. The detail reply is stored in mDetailDto and drives updateChannelUI and
 * requestBookState. The owner id it yields gates the icon and manage features. The reminder
 * checkbox and time picker write mAlarmEnable and mAlarmTime, and rescheduleAlarm sends them to
 * the server before saving them locally and arming a repeating system alarm. A RESULT_OK return
 * from the manage screen repeats the three requests.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.adapter.FriendChannelAdapter;
import com.nortarix.android.adapter.OnlineUserNewAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.BookChannelResultDto;
import com.nortarix.android.bean.ChannelAlarmDto;
import com.nortarix.android.bean.ChannelBookStateDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.FriendChannelDto;
import com.nortarix.android.bean.OnlineUserCountDto;
import com.nortarix.android.bean.OnlineUserListDto;
import com.nortarix.android.bean.RecommendChannelResultDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.constants.ChannelCateConstants;
import com.nortarix.android.database.ChannelAlarmDAO;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.RecommendChannelProtocolNew;
import com.nortarix.android.utils.AlarmUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.ForbidScrollListView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment shown inside a channel screen; its click handling for every clickable view it binds
 * goes through the single onClick below, switched on view id.
 */
public class ChannelStateFragment extends ChannelInfoContentAbstractFragment implements View.OnClickListener {
    private static final String TAG = ChannelStateFragment.class.getSimpleName();
    /**
     * Request code for ChannelManageActivity; onActivityResult matches it to reload the page after
     * the channel was edited.
     */
    public static final int REQUEST_CODE_CHANGE_CHANNEL = 1;
    /**
     * File name suffix that marks a channel still using the stock icon; changing such an icon
     * skips the confirmation dialog.
     */
    private static final String DEFAULT_ICON = "default.png";
    /**
     * Icon edge length in dp, converted to pixels before the sized image URL is built.
     */
    private static final int ICON_SIZE = 56;

    private TextView mChannelNameTv;
    private TextView mChannelSummaryTv;
    private ForbidScrollListView mOnlineUserLv;
    private View mChannelAuthorRl;
    private TextView mChannelAuthorTv;
    private View mChannelNameRl;
    /**
     * Latest channel detail from the server; null until the detail request succeeds, and most
     * click branches do nothing while it is null.
     */
    private ChannelDetailDto mDetailDto;
    /**
     * Online users from the list request; updateUserUI may replace its last entry with a
     * placeholder user.
     */
    private List<UserInfo> mOnlineUsers;
    private OnlineUserNewAdapter mOnlineAdapter;
    private TextView mOnlineUsersTv;
    private TextView mCheckAllUsersTv;
    private TextView mBookChannelTv;
    private View channelShareRl;

    private View mFriendChannelTabRl;

    private ForbidScrollListView mFriendLv;

    private View mChannelOnlineRl;
    private View mChannelOnlineListRl;
    private FriendChannelAdapter mFriendAdapter;

    private HttpAPI.Protocol<ChannelDetailDto> mChannelDetailProtocol;

    /**
     * Owner's user id as a string, set only in updateChannelUI; isOwner returns false while it is
     * still empty.
     */
    private String mChannelAuthorId;

    private HttpAPI.Protocol<OnlineUserListDto> mOnlineUserListProtocol;

    private String mChannelId;
    /**
     * Channel name from the arguments, later replaced by the server's name; getColorString
     * highlights it inside the online-users label.
     */
    private String mChannelName;

    private View mChannelAlarmTabRl;

    private View mChannelAlarmTimeLl;

    private CheckBox mChannelAlarmCb;

    private TextView mChannelAlarmTimeTv;
    private Dialog mTimePickerDlg;
    private TimePicker mTimePicker;

    private ChannelAlarmDAO mChannelAlarmDao;
    /**
     * Reminder time in "HH:mm:ss" form, for example "08:05:00"; loaded from the local alarm table,
     * from the time picker, or defaulted to the current time.
     */
    private String mAlarmTime;
    /**
     * Reminder switch as the string "1" (on) or "0" (off), as stored locally and sent to the
     * server.
     */
    private String mAlarmEnable;
    /**
     * Host callback that receives the owner's new-booking badge text and the visibility of the
     * owner's right-side action.
     */
    private ChannelStateActivity.UpdateTextListener mUpdateListener;
    private TextView mChannelAlarmDuration;
    private View mChannelIconContainer;
    private ImageView mChannelIconInfoView;
    private ImageView mChannelIconArrowView;
    private NetworkImageView mChannelIconImageView;

    private View mChannelManagerContainer;
    private View mChannelIconLayout;

    private View mChannelAlarmEnalbeLl;
    /**
     * Last known online count; 0 until the count request succeeds, and reused when it fails.
     */
    private int mOnlineCount = 0;
    /**
     * Reads the channel id, name and parent layout type from the fragment arguments; a missing
     * name becomes "" so the label formatting and name highlighting always have a string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannelId = getArguments().getString("channel_id");
        mChannelName = getArguments().getString("channel_name");
        if (mChannelName == null) mChannelName = "";
        mChannelAlarmDao = new ChannelAlarmDAO(getActivity());
        // Layout type 1 is the default; type 2 hides the online-user sections in initUI and shows
        // the manage row to the owner in updateChannelUI.
        mParentLayoutType = getArguments().getInt("layout_type", 1);
    }

    /**
     * Number of online users requested; when exactly this many come back, the last slot becomes
     * the "see all" entry.
     */
    private static final int ONLINE_USERLIST_LIMIT = 5;

    private int mParentLayoutType = 1;
    /**
     * Inflates the layout and wires the views before any request is started, because
     * initProtocol's callbacks write straight into these views.
     */
    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_state, null);
        initUI(contentView);
        initProtocol();
        return contentView;
    }

    /**
     * Looks up every view and attaches this fragment as click listener; the icon row starts hidden
     * and only updateChannelUI reveals it, for the owner.
     */
    private void initUI(View rootView) {
        mOnlineUserLv = (ForbidScrollListView) rootView.findViewById(R.id.online_samer_lv);
        mChannelAuthorTv = (TextView) rootView.findViewById(R.id.channel_author_name_tv);
        mChannelAuthorRl = rootView.findViewById(R.id.channel_author_rl);
        mChannelAuthorRl.setOnClickListener(this);

        mChannelNameRl = rootView.findViewById(R.id.channel_name_rl);
        mChannelNameRl.setOnClickListener(this);

        mChannelNameTv = (TextView) rootView.findViewById(R.id.channel_name_tv);
        mChannelSummaryTv = (TextView) rootView.findViewById(R.id.channel_summary_tv);

        mOnlineUsersTv = (TextView) rootView.findViewById(R.id.online_users_tv);

        // Shows the label at once with the initial count of 0 and the argument name, before any
        // reply arrives.
        mOnlineUsersTv.setText(getColorString(getString(R.string.tv_online_users, mOnlineCount, mChannelName)));
        mCheckAllUsersTv = (TextView) rootView.findViewById(R.id.check_all_online_users_tv);
        mCheckAllUsersTv.setOnClickListener(this);

        mBookChannelTv = (TextView) rootView.findViewById(R.id.book_channel_tv);
        mBookChannelTv.setOnClickListener(this);

        mChannelOnlineRl = rootView.findViewById(R.id.channel_online_rl);
        mChannelOnlineListRl = rootView.findViewById(R.id.channel_online_list_rl);
        // In the type 2 parent layout the online header and list are hidden here and never shown
        // again by this class.
        if (mParentLayoutType == 2) {
            mChannelOnlineRl.setVisibility(View.GONE);
            mChannelOnlineListRl.setVisibility(View.GONE);
        }
        channelShareRl = rootView.findViewById(R.id.channel_share_rl);
        channelShareRl.setOnClickListener(this);
        mFriendChannelTabRl = rootView.findViewById(R.id.friend_channel_tab_rl);

        mFriendLv = (ForbidScrollListView) rootView.findViewById(R.id.friend_channel_lv);
        // The related-channel adapter starts with no data; updateChannelUI fills it from the
        // detail's refs.
        mFriendAdapter = new FriendChannelAdapter(getActivity(), null, FriendChannelAdapter.MODE_NORMAL);
        mFriendLv.setAdapter(mFriendAdapter);

        mFriendLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped related channel when the adapter returns an item; the analytics
                // event is sent either way, tagged with the host activity class.
                FriendChannelDto data = (FriendChannelDto) mFriendAdapter.getItem(position);
                if (data != null) {
                    ChannelInfoActivity.start(getActivity(), Long.parseLong(data.getId()));
                }
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("key_event_activity", getActivity().getClass().getName());
                MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", eventMap);
            }
        });

        // Reminder rows are bound here but their visibility is decided later by updateChannelUI,
        // from the channel category.
        mChannelAlarmTabRl = rootView.findViewById(R.id.channel_alarm_tab_rl);
        mChannelAlarmEnalbeLl = rootView.findViewById(R.id.channel_alarm_enable_ll);
        mChannelAlarmTimeLl = rootView.findViewById(R.id.channel_alamr_time_ll);
        mChannelAlarmTimeLl.setOnClickListener(this);

        mChannelAlarmDuration = (TextView) rootView.findViewById(R.id.alarm_duration);
        mChannelAlarmTimeTv = (TextView) rootView.findViewById(R.id.channel_alarm_time_tv);
        mChannelAlarmCb = (CheckBox) rootView.findViewById(R.id.channel_alarm_cb);
        mChannelAlarmCb.setOnClickListener(this);

        mChannelIconContainer = rootView.findViewById(R.id.channel_icon_ll);
        mChannelIconLayout = rootView.findViewById(R.id.channel_icon_rl);

        mChannelIconInfoView = (ImageView) rootView.findViewById(R.id.channel_icon_info_iv);
        mChannelIconImageView = (NetworkImageView) rootView.findViewById(R.id.channel_icon_iv);
        mChannelIconArrowView = (ImageView) rootView.findViewById(R.id.channel_icon_arrow_iv);

        mChannelIconContainer.setVisibility(View.GONE);
        mChannelIconLayout.setOnClickListener(this);

        mChannelManagerContainer = rootView.findViewById(R.id.channel_manager_ll);
        mChannelManagerContainer.setOnClickListener(this);
    }


    /**
     * Key that names the count request so it can be stopped by key before a new one is issued.
     */
    private static final String REQ_KEY_GET_ONLINE_USER = "channel_online_user";
    /**
     * Fetches the channel's online-user count and rewrites the online label with it.
     */
    private void requestOnlineUserCount() {
        mHttp.withKeyedRequest(REQ_KEY_GET_ONLINE_USER).getDTO(
                HttpUtils_2.backend(String.format("https://im.chat.example/imchannel/olUsersCount?channel_id=%s", mChannelId)),
                OnlineUserCountDto.class,
                new HttpAPI.Listener<OnlineUserCountDto>() {
                    @Override
                    public void onSuccess(OnlineUserCountDto dto, String message) {
                        super.onSuccess(dto, message);
                        // A null reply is shown as 0 online users.
                        mOnlineCount = dto == null ? 0 : dto.getCount();
                        mOnlineUsersTv.setText(getColorString(getString(R.string.tv_online_users, mOnlineCount, mChannelName)));
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        // The base failure handling runs only when the server gave a message;
                        // either way the label is redrawn with the previous count.
                        if (StringUtils.isNotEmpty(errorMsg)) {
                            super.onFail(errorCode, errorMsg);
                        }
                        mOnlineUsersTv.setText(getColorString(getString(R.string.tv_online_users, mOnlineCount, mChannelName)));
                    }
                });
    }

    /**
     * Builds and fires the page's requests. The detail and online-list protocols are kept in
     * fields so onActivityResult can re-run them without rebuilding their listeners.
     */
    private void initProtocol() {
        mChannelDetailProtocol = mHttp.createGetDTOProtocol(String.format("/channel/%s/detail", mChannelId), ChannelDetailDto.class,
                new HttpAPI.Listener<ChannelDetailDto>() {
                    @Override
                    public void onSuccess(ChannelDetailDto channelDetail, String message) {
                        super.onSuccess(channelDetail, message);
                        // The detail is stored before updateChannelUI and requestBookState run,
                        // since both read mDetailDto.
                        mDetailDto = channelDetail;
                        // 不需要重复获取频道信息，使用返回的频道信息进行展现
                        updateChannelUI();
                        requestBookState();
                    }
                });
        mChannelDetailProtocol.request();

        // Asks for at most ONLINE_USERLIST_LIMIT online users of this channel.
        mOnlineUserListProtocol = mHttp.createGetDTOProtocol(
                HttpUtils_2.backend(String.format("https://im.chat.example/imchannel/list?channel_id=%s&limit=%s", mChannelId, ONLINE_USERLIST_LIMIT)),
                OnlineUserListDto.class,
                new HttpAPI.Listener<OnlineUserListDto>() {
                    @Override
                    public void onSuccess(OnlineUserListDto dto, String message) {
                        super.onSuccess(dto, message);
                        mOnlineUsers = dto.getUsers();
                        updateUserUI();
                    }
                });
        mOnlineUserListProtocol.request();

        // Any count request still under the same key is stopped before a new one is sent.
        mHttp.stopKeyedRequest(REQ_KEY_GET_ONLINE_USER);
        requestOnlineUserCount();

        // Listener for the recommend-channel protocol: a parsed result carrying a mid shows the
        // share-success toast, and any error shows the share-failed toast.
        recommendChannelRequestListener = new RequestManager.RequestListener() {

            @Override
            public void onSuccess(String responseString, String url, int actionId) {
                if (recommendChannelProtocol != null) {
                    recommendChannelProtocol.parsePackage(responseString);
                    RecommendChannelResultDto result = recommendChannelProtocol
                            .getRecommendResult();
                    if (result != null && result.getMid() != null) {
                        // 请求成功
                        Toast.makeText(getActivity(),
                                R.string.toast_share_channel_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onRequest() {

            }

            @Override
            public void onError(String error, int errno, String url, int actionId) {
                Toast.makeText(getActivity(),
                        R.string.toast_share_channel_failed, Toast.LENGTH_SHORT).show();
            }

        };
        recommendChannelProtocol = new RecommendChannelProtocolNew(recommendChannelRequestListener);
    }

    /**
     * 频道主看今天新增的订阅数；频道信息到了才知道是不是频道主
     */
    private void requestBookState() {
        // Runs only when the detail's owner id equals the signed-in user's id.
        if(mDetailDto != null && mDetailDto.getUser() != null
                && mDetailDto.getUser().getUserId() ==  LocalUserInfoUtils.getSharedInstance().getUserId()){
            mHttp.getDTO(
                    String.format("/channel/%s/booked/state.json", mChannelId), ChannelBookStateDto.class,
                    new HttpAPI.Listener<ChannelBookStateDto>() {
                        @Override
                        public void onSuccess(ChannelBookStateDto dto, String message) {
                            super.onSuccess(dto, message);
                            // Only a positive count changes the host's text, for example 3 gives
                            // the settings label followed by "(+3)".
                            if(mUpdateListener != null && dto.channel.today_book_times > 0){
                                mUpdateListener.updateText(getString(R.string.tv_channel_settings) + "(+" + dto.channel.today_book_times + ")");
                            }
                        }

                    });
        }
    }




    /**
     * Books the channel with a blocking POST; on success the detail is added to ChannelDataCache
     * and the button is redrawn from that cache.
     */
    private void bookChannel() {
        mHttp.postDTOBlocking(
                String.format("/channel/%s/book", mChannelId),
                null, BookChannelResultDto.class,
                new HttpAPI.Listener<BookChannelResultDto>() {
                    @Override
                    public void onSuccess(BookChannelResultDto bookChannelResultDto, String message) {
                        // Falls back to the local success text when the server message is empty.
                        super.onSuccess(bookChannelResultDto, StringUtils.isEmpty(message) ? getString(R.string.toast_add_channel_success) : message);
                        if(mDetailDto != null) {
                            ChannelDataCache.bookChannel(mDetailDto);
                            updateBookButton();
                        }
                    }
                });
    }

    /**
     * Cancels the booking; on success the channel leaves ChannelDataCache and the button flips
     * back to "book".
     */
    private void unbookChannel() {
        mHttp.postEmptyDTOBlocking(String.format("/channel/%s/cancel", mChannelId),
                mHttp.map("channel_id", mChannelId),
                new HttpAPI.Listener<BaseDto>(){
                    @Override
                    public void onSuccess(BaseDto dto, String message) {
                        super.onSuccess(dto, StringUtils.isEmpty(message) ? getString(R.string.toast_cancel_channel_success) : message);
                        ChannelDataCache.remove(mChannelId);
                        updateBookButton();
                        // Drops the cached detail GET for this channel so the next detail request
                        // goes to the server.
                        HttpAPI.clearGetCache(String.format("/channel/%s/detail", mChannelId));
                    }
                });
    }


    /**
     * Fills the online-user list; nothing is bound when the list is null or empty.
     */
    private void updateUserUI() {
        if (mOnlineUsers != null && mOnlineUsers.size() > 0) {
            // With a limit of 5 and 5 users returned, the fifth user is replaced by a placeholder
            // with user id -1, which the adapter gets in the fifth position.
            if (mOnlineUsers.size() == ONLINE_USERLIST_LIMIT) {
                mOnlineUsers.remove(mOnlineUsers.size() - 1);
                UserInfo specialUser = new UserInfo();
                specialUser.setUserId(-1);
                mOnlineUsers.add(specialUser);
            }
            if (mOnlineAdapter == null) {
                mOnlineAdapter = new OnlineUserNewAdapter(getActivity());
            }
            mOnlineAdapter.setItems(mOnlineUsers);
            mOnlineUserLv.setAdapter(mOnlineAdapter);
            // Clicks outside the list bounds are ignored.
            mOnlineUserLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (position >= 0 && position < mOnlineUsers.size()) {
                        // Position 4, the limit minus one, always opens the full online list for
                        // this channel instead of a user profile.
                        if (position == ONLINE_USERLIST_LIMIT - 1) {
                            // 显示同频道在线用户列表
                            Intent intent = new Intent(getActivity(), OnlineAllUsersActivity.class);
                            intent.putExtra("channel_id", mChannelId);
                            startActivity(intent);
                        } else {
                            UserInfo user = mOnlineUsers.get(position);
                            Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                            // The user id is passed as a string extra.
                            intent.putExtra("user_id", "" + user.getUserId());
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Button text, color and background come only from ChannelDataCache, so the button reflects
     * the local booking state, not the detail reply.
     */
    private void updateBookButton() {
        if (ChannelDataCache.isChannelBook(mChannelId)) {
            mBookChannelTv.setText(R.string.btn_un_book_channel);
            mBookChannelTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
            mBookChannelTv.setBackgroundResource(R.drawable.gray_bg);
        } else {
            mBookChannelTv.setText(R.string.btn_book_channel);
            mBookChannelTv.setTextColor(getResources().getColor(R.color.white));
            mBookChannelTv.setBackgroundResource(R.drawable.blue_bg);
        }
    }


    /**
     * Renders the detail reply; nothing happens when the detail or its user is null.
     */
    private void updateChannelUI() {
        if (mDetailDto != null && mDetailDto.getUser() != null) {
            updateBookButton();
            // Stored as a string so isOwner can compare it with the local user id.
            mChannelAuthorId = mDetailDto.getUser().getUserId() + "";
            // Owner-only UI: the icon row, the host's right-side action and, in layout type 2, the
            // manage row.
            if (isOwner()) {
                mChannelIconContainer.setVisibility(View.VISIBLE);
                if (null != mUpdateListener) {
                    mUpdateListener.updateVisibility(View.VISIBLE);
                }
                mChannelIconInfoView.setImageResource(R.drawable.channel_icon_info_orange);
                if (2 == mParentLayoutType) {
                    mChannelManagerContainer.setVisibility(View.VISIBLE);
                }
            }
            if (mDetailDto.getIcon() != null) {
                LogUtils.i("icon", mDetailDto.getIcon());
                // Converts 56 dp to pixels so the image URL asks for an icon sized for this
                // screen.
                int iconSize = DisplayUtils.dip2px(getActivity(), ICON_SIZE);

                String iconURL = ImageUtils.formateImageUrl(mDetailDto.getIcon(), iconSize, iconSize);
                mChannelIconImageView.setImageUrl(iconURL, VolleyTool
                        .getInstance(getActivity()).getmImageLoader());
            }
            mChannelAuthorTv.setText(mDetailDto.getUser().getUsername());
            mChannelSummaryTv.setText(mDetailDto.getDescription());

            // The server name replaces the argument name, and the online label is redrawn so the
            // highlighted name matches.
            mChannelName = mDetailDto.getName();
            mChannelNameTv.setText(mChannelName);

            mOnlineUsersTv.setText(getColorString(getString(R.string.tv_online_users, mOnlineCount, mChannelName)));
            // 对带有refs字段的频道进行展示
            if (mDetailDto.getRefs() != null && mDetailDto.getRefs().size() > 0) {
                // The related-channel tab appears only when refs is non-empty, and is hidden
                // otherwise.
                mFriendChannelTabRl.setVisibility(View.VISIBLE);
                mFriendAdapter.setData(mDetailDto.getRefs());
            } else {
                mFriendChannelTabRl.setVisibility(View.GONE);
            }

            // 如果是动态频道，显示时间提醒
            Integer cate = mDetailDto.getCate();
            // A channel counts as dynamic when its category, turned into a string, equals
            // CHANNEL_TYPE_CARD, or when its id is 1176813; a null category becomes "null" and
            // does not match.
            boolean isDynamicChannel = ChannelCateConstants.CHANNEL_TYPE_CARD.equals("" + cate)
                    || (mDetailDto != null && mDetailDto.getId() == 1176813L);
            if (!isDynamicChannel) {
                mChannelAlarmTabRl.setVisibility(View.GONE);
                mChannelAlarmEnalbeLl.setVisibility(View.GONE);
                mChannelAlarmTimeLl.setVisibility(View.GONE);
            } else {
                mChannelAlarmTabRl.setVisibility(View.VISIBLE);
                mChannelAlarmEnalbeLl.setVisibility(View.VISIBLE);
                mChannelAlarmTimeLl.setVisibility(View.VISIBLE);

                // Reminder state is read from the local alarm table for this channel, not from the
                // detail reply.
                ChannelAlarmDto alarmDto = mChannelAlarmDao.getByChannelId(mChannelId);
                if (alarmDto != null) {
                    mAlarmTime = alarmDto.getAlarmTime();
                    mAlarmEnable = alarmDto.getAlarmEnable();
                    if (!TextUtils.isEmpty(mAlarmTime)) {
                        mChannelAlarmTimeTv.setText(formateAlarmTime(mAlarmTime));
                    }
                    // The stored switch must parse as an integer; 1 checks the box, anything else
                    // unchecks it and hides the time row.
                    if (1 == Integer.valueOf(alarmDto.getAlarmEnable())) {
                        mChannelAlarmCb.setChecked(true);
                    } else {
                        mChannelAlarmCb.setChecked(false);
                        mChannelAlarmTimeLl.setVisibility(View.GONE);
                    }
                } else {
                    // With no saved reminder the time row stays hidden until the checkbox is
                    // turned on.
                    mChannelAlarmTimeLl.setVisibility(View.GONE);
                }

                // Shows the server's reminder window, shortened when it is long enough.
                if(mDetailDto.config != null && !TextUtils.isEmpty(mDetailDto.config.window)){
                    String window = mDetailDto.config.window;
                    String text = window;
                    String leftText = null;
                    String rightText = null;
                    try{
                        // For "08:00:00-22:00:00" the two substrings are "08:00" and "22:00",
                        // giving "08:00-22:00"; an 8-character value such as "08:00:00" sets only
                        // the left part, so the raw text is shown.
                        if(window.length() > 5) leftText = window.substring(0, 5);
                        if(window.length() > 14) rightText = window.substring(9, 14);
                        if(leftText != null && rightText != null) text = leftText + '-' + rightText;
                    } catch (Exception e){
                        text = window;
                    }

                    // The duration label text is followed by a space and the window text.
                    text = String.format(getString(R.string.tv_channel_alarm_setting_duration) + " %s", text);
                    mChannelAlarmDuration.setText(text);
                }
            }

        }
    }

    /**
     * Handles every click on the views bound in initUI, plus action_bar_right_tv.
     */
    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.book_channel_tv: {
                // Returns at once when the login check fails, so booking needs a signed-in user.
                if (!NotLoginUtils.gotoRegister(getActivity()))
                    return;
                if (mDetailDto != null) {
                    Integer isPublic = mDetailDto.getIs_active();
                    // An is_active value of 0 blocks booking with a private-channel toast; a null
                    // value is treated as allowed.
                    if (null != isPublic && 0 == isPublic.intValue()) {
                        Toast.makeText(getActivity(), R.string.toast_private_channel_add, Toast.LENGTH_LONG).show();
                    } else {
                        // Books or unbooks depending on the local cache, so the button acts as a
                        // toggle.
                        if(!ChannelDataCache.isChannelBook(mChannelId)) {
                            bookChannel();
                        } else {
                            unbookChannel();
                        }

                        MobclickAgent.onEvent(SameApplication.sameApp, "event_click_add_channel");

                    }
                }
            }
            break;
            // Sharing needs the detail and an active channel; the channel's fields are passed to
            // CreateChannelSuccessActivity.
            case R.id.channel_share_rl: {
                if (mDetailDto != null) {
                    Integer isPublic = mDetailDto.getIs_active();
                    if (null != isPublic && 0 == isPublic.intValue()) {
                        Toast.makeText(getActivity(), R.string.toast_private_channel_share, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(getActivity(),
                                CreateChannelSuccessActivity.class);
                        intent.putExtra("channel_id", mChannelId);
                        intent.putExtra("channel_name", mDetailDto.getName());
                        intent.putExtra("channel_summary", mDetailDto.getDescription());
                        intent.putExtra("channel_author", mDetailDto.getUser().getUsername());
                        intent.putExtra("cate", "" + mDetailDto.getCate());
                        intent.putExtra("icon_url", mDetailDto.getIcon());
                        startActivity(intent);
                    }
                }
            }
            break;

            case R.id.channel_name_rl: {
                if (!TextUtils.isEmpty(mChannelId)) {
                    // The id argument must parse as a long here.
                    ChannelInfoActivity.start(getActivity(), Long.parseLong(mChannelId));
                }
            }
            break;

            case R.id.channel_alarm_cb: {
                // Reminders need a booked channel: the box is unchecked again and a dialog offers
                // to book.
                if (!ChannelDataCache.isChannelBook("" + mChannelId)) {
                    mChannelAlarmCb.setChecked(false);
                    DialogUtils.showDialog(getActivity(), getString(R.string.tv_book_channel_title), getString(R.string.tv_book_channel_content), new DialogUtils.DialogButton[]{
                            new DialogUtils.DialogButton() {
                                @Override
                                public String getTitle() {
                                    return getString(R.string.tv_book_channel_ok);
                                }

                                @Override
                                public void onClick(Dialog dialog) {
                                    // Booking from this dialog does not switch the reminder on;
                                    // the user has to tap the box again.
                                    bookChannel();
                                }
                            },
                            null
                    });
                } else {
                    // Shows or hides the time row to match the box, records "1" or "0", and sends
                    // the new state.
                    boolean checked = mChannelAlarmCb.isChecked();
                    if (checked) {
                        mChannelAlarmTimeLl.setVisibility(View.VISIBLE);
                    } else {
                        mChannelAlarmTimeLl.setVisibility(View.GONE);
                    }
                    mAlarmEnable = checked ? "1" : "0";
                    rescheduleAlarm();
                }
            }
            break;

            case R.id.channel_alamr_time_ll:
                // The time picker dialog is built once and reused on later taps.
                if (mTimePickerDlg == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    View parent = inflater.inflate(R.layout.dialog_time_picker, null);

                    mTimePicker = (TimePicker) parent.findViewById(R.id.time_picker);
                    mTimePicker.setIs24HourView(true);

                    // With no saved time, the current time becomes mAlarmTime as well as the
                    // picker's starting value.
                    if (TextUtils.isEmpty(mAlarmTime)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        mAlarmTime = sdf.format(new Date());
                    }
                    // The picker starts on the parsed hour and minute; a string that fails to
                    // parse gives 00:00.
                    mTimePicker.setCurrentHour(getHour(mAlarmTime));
                    mTimePicker.setCurrentMinute(getMin(mAlarmTime));

                    TextView okTv = (TextView) parent.findViewById(R.id.ok_tv);
                    okTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            // Dismisses only while the dialog is showing and its owner activity is
                            // not finishing.
                            if (mTimePickerDlg != null && mTimePickerDlg.isShowing()) {
                                Activity activity = mTimePickerDlg.getOwnerActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    mTimePickerDlg.dismiss();
                                }
                            }
                            // Seconds are always "00", so a pick of 8:05 stores "08:05:00" and
                            // shows "08:05".
                            mAlarmTime = StringUtils.formatHour(mTimePicker.getCurrentHour()) + ":" + StringUtils.formatMinute(mTimePicker.getCurrentMinute()) + ":" + "00";
                            mChannelAlarmTimeTv.setText(formateAlarmTime(mAlarmTime));
                            rescheduleAlarm();
                        }
                    });
                    TextView cancelTv = (TextView) parent.findViewById(R.id.cancel_tv);
                    cancelTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            if (mTimePickerDlg != null && mTimePickerDlg.isShowing()) {
                                Activity activity = mTimePickerDlg.getOwnerActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    mTimePickerDlg.dismiss();
                                }
                            }
                        }
                    });

                    mTimePickerDlg = DialogUtils.createCustomDialog(getActivity(), parent);
                    // The owner activity is set so the OK and Cancel handlers can check it before
                    // dismissing.
                    mTimePickerDlg.setOwnerActivity(getActivity());
                }
                mTimePickerDlg.show();
            break;
			// Opens the owner's profile once the detail has supplied an owner id.
			case R.id.channel_author_rl:
                if (!TextUtils.isEmpty(mChannelAuthorId)) {
                    intent = new Intent(getActivity(), UserInfoActivity.class);
                    intent.putExtra("user_id", mChannelAuthorId);
                    startActivity(intent);
                }
            break;
			case R.id.check_all_online_users_tv:
	            intent = new Intent(getActivity(), OnlineAllUsersActivity.class);
	            intent.putExtra("channel_id", mChannelId);
	            startActivity(intent);
            break;

            case R.id.channel_icon_rl:
                if(isOwner()) {
                    // Owner only; when the current icon is not the default one, the user must
                    // confirm before the icon shop opens.
                    if(mDetailDto.getIcon() != null && !mDetailDto.getIcon().endsWith(DEFAULT_ICON)) {
                        DialogUtils.showDialog(getActivity(), getString(R.string.change_icon_warning_title),
                                getString(R.string.change_icon_warning_content), new DialogUtils.DialogButton[]{
                                new DialogUtils.DialogButton() {
                                    @Override
                                    public String getTitle() {
                                        return getString(R.string.change_icon_confirm);
                                    }

                                    @Override
                                    public void onClick(Dialog dialog) {//进入图标商店
                                        enterIconShop();
                                    }
                                }});
                    } else {
                        enterIconShop();
                    }
                }
                break;

            // Both the manage row and the action-bar button open the manage screen with the
            // current detail; its RESULT_OK reply triggers a reload.
            case R.id.channel_manager_ll:
            case R.id.action_bar_right_tv:
                intent = new Intent(getActivity(), ChannelManageActivity.class);
                intent.putExtra("channel_detail", mDetailDto);
                intent.putExtra("channel_id", Long.valueOf(mChannelId));
                startActivityForResult(intent, REQUEST_CODE_CHANGE_CHANNEL);
                break;
            default:
            break;
        }
    }

    /**
     * Sends the reminder state to the server, and only after success saves it locally and re-arms
     * the system alarm.
     */
    private void rescheduleAlarm() {
        // Nothing is sent unless both the switch and the time are known.
        if (TextUtils.isEmpty(mAlarmEnable) || TextUtils.isEmpty(mAlarmTime)) {
            return;
        }

        // The config parameter is a JSON object built from window and alarm_enable, for example
        // {"window":"08:05:00","alarm_enable":"1"}.
        mHttp.postEmptyDTOTransparent(
                String.format("/user/%s/channel/%s/update", LocalUserInfoUtils.getSharedInstance().getUserId(), mChannelId),
                mHttp.map(
                "config", NBSGsonInstrumentation.toJson(GsonHelper.getGson(),
                mHttp.map(
                "window", mAlarmTime,
                "alarm_enable", mAlarmEnable
        ))), new HttpAPI.Listener<BaseDto>() {
            @Override
            public void onSuccess(BaseDto dto, String message) {
                super.onSuccess(dto, message);

                // 保存本地设置
                ChannelAlarmDto channelAlarmDto = new ChannelAlarmDto();
                channelAlarmDto.setChannelId(Long.valueOf(mChannelId));
                channelAlarmDto.setChannelName(mDetailDto.getName());
                channelAlarmDto.setAlarmEnable(mAlarmEnable);
                channelAlarmDto.setAlarmTime(mAlarmTime);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // 设置提醒
                Long id = mChannelAlarmDao.insertOrUpdateAlarm(channelAlarmDto);
                AlarmUtils.cancelAlarm(getActivity(), Integer.valueOf("" + id));
                // The trigger is today's date joined with the stored time, for example "yyyy-MM-dd
                // 08:05:00" in the pattern's form.
                String triggerTimeStr = sdf.format(new Date()) + " " + channelAlarmDto.getAlarmTime();
                LogUtils.i("set repeat alarm for channel:" + channelAlarmDto.getChannelId() + ",alarm time:" + triggerTimeStr + ",alarmEnable:" + channelAlarmDto.getAlarmEnable());
                Date triggerDate = null;
                try {
                    triggerDate = sdf2.parse(triggerTimeStr);
                    // If that moment has passed, one day is added: at 21:30 an 08:05 reminder
                    // first fires tomorrow at 08:05.
                    if (triggerDate.before(new Date())) {
                        // 如果要设置的提醒时间点在当前时间之前，设置提醒时间向后推一天
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(triggerDate.getTime());
                        cal.add(Calendar.DATE, 1);
                        triggerDate = cal.getTime();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Only an enabled reminder gets a repeating daily alarm; turning it off leaves the
                // old alarm cancelled.
                if (1 == Integer.valueOf(channelAlarmDto.getAlarmEnable())) {
                    AlarmUtils.setRepeatAlarm(getActivity(), Integer.valueOf("" + id),
                            triggerDate.getTime(), AlarmManager.INTERVAL_DAY, channelAlarmDto.getChannelName(), channelAlarmDto.getChannelId() + "");
                    Toast.makeText(getActivity(), R.string.toast_alarm_setting_on, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_alarm_setting_off, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                super.onFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * Lets the host activity receive the badge text and the owner's action visibility.
     */
    public void setUpdateRightTextListener(ChannelStateActivity.UpdateTextListener listener) {
        mUpdateListener = listener;
    }

    /**
     * Opens the icon shop for this channel with its current name and id.
     */
    private void enterIconShop(){
        IconShopActivity.startWithChannelInfo(getActivity(),
                mDetailDto.getName(),
                mChannelId, true);
    }

    /**
     * Turns "08:05:00" into "08:05"; input that does not parse as "HH:mm:ss" is returned
     * unchanged.
     */
    private String formateAlarmTime(String alarmTime) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        try {
            Date date = sdf1.parse(alarmTime);
            alarmTime = sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return alarmTime;
    }

    /**
     * Returns the hour of an "HH:mm:ss" string, for example 8 for "08:05:00", or 0 when parsing
     * fails.
     */
    private int getHour(String alarmTime) {
        int hour = 0;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = sdf1.parse(alarmTime);
            cal.setTime(date);
            hour = cal.get(Calendar.HOUR_OF_DAY);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * Returns the minute of an "HH:mm:ss" string, for example 5 for "08:05:00", or 0 when parsing
     * fails.
     */
    private int getMin(String alarmTime) {
        int min = 0;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = sdf1.parse(alarmTime);
            cal.setTime(date);
            min = cal.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return min;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult");
        // Only a RESULT_OK return from the manage screen reloads the detail, the online list and
        // the count.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHANGE_CHANNEL:
                    LogUtils.d(TAG,
                            "REQUEST_CODE_CHANGE_CHANNEL");
                    mChannelDetailProtocol.request();
                    mOnlineUserListProtocol.request();
                    requestOnlineUserCount();
                    break;
            }
        }
    }

    /**
     * True only when the owner id loaded from the detail equals the signed-in user's id as a
     * string.
     */
    private boolean isOwner(){
        return !TextUtils.isEmpty(mChannelAuthorId)
                && mChannelAuthorId.equals("" + LocalUserInfoUtils.getSharedInstance().getUserId());
    }

    private RecommendChannelProtocolNew recommendChannelProtocol;
    private RequestManager.RequestListener recommendChannelRequestListener;

    /**
     * Colors every run of digits and the first match of the channel name, for example "12" and the
     * name inside the online-users text.
     */
    private SpannableStringBuilder getColorString(String text) {
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(text);
        while (m.find()) {
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Digits are already colored at this point, so a null name still returns a styled count.
        if (text == null || mChannelName == null) return style;
        int nameIndex = text.indexOf(mChannelName);
        if (nameIndex >= 0) {
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)), nameIndex, nameIndex + mChannelName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return style;
    }
}
