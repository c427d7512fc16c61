/*
 * Screen for requesting a song on a radio channel for another person: the user picks a recipient
 * (an app contact, a phone contact or a preset user) and a song, then places and pays for an
 * order. onCreate reads the channel id and an optional prefilled request, fills the form from it,
 * and starts two requests: the channel's price quote and its permissions. The permissions decide
 * which kinds of recipient may be chosen, and they set mCouldChooseUser. Results from the contact,
 * song and phone-contact pickers arrive in onActivityResult and are written into mChooseUserDto
 * and mChooseSongDto. updatePayButton enables the pay label only while both hold a positive id;
 * paying checks the signed-in user's right to order, creates the order, then starts payment or
 * finishes directly.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.RadioCanUserOrderDto;
import com.nortarix.android.bean.RadioChannelPriceDto;
import com.nortarix.android.bean.RadioInviteResultDto;
import com.nortarix.android.bean.RadioOrderDto;
import com.nortarix.android.bean.RadioPermissionsDto;
import com.nortarix.android.bean.RadioRequestDto;
import com.nortarix.android.bean.RadioUserDto;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.bean.SearchMusicItemDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.event.RemoteActionEvent;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.ContactUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PaymentLogic;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerDrawTextImageView;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadioSelectSongActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Recipient currently selected. isMobile is true for a phone contact invited through the
     * invite endpoint and false for an app user; it becomes the "mobile" or "same" value of
     * to_user_type when the order is created.
     */
    private static class ChooseUserDto {
        public boolean isMobile = false;
        public long id;
        public String username;
        public String avatar;
        public String phone;

        /**
         * Clears every field so a new pick never keeps a stale phone number or avatar from an
         * earlier one.
         */
        public void reset(){
            isMobile = false;
            id = 0L;
            username = null;
            avatar = null;
            phone = null;
        }

        /**
         * A recipient counts as chosen only when its id is positive; the -1 default from a contact
         * result and the 0 after reset both fail this check, so the pay label stays disabled.
         */
        public boolean isLegal(){
            return id > 0;
        }
    }

    /**
     * Song currently selected. As with the recipient, only a positive id counts as a choice.
     */
    private static class ChooseSongDto{
        public long id;
        public String songname;
        public String songavatar;

        public void reset(){
            songname = null;
            songavatar = null;
            id = 0L;
        }
        public boolean isLegal(){
            return id > 0;
        }
    }

    /**
     * Values compared against the permissions' target_types list: one allows phone-book
     * recipients, the other allows app contacts.
     */
    public static final String USER_TYPE_MOBILE = "addressbook";
    public static final String USER_TYPE_SAME = "same-contacts";

    /**
     * 0x186a3 is 100003, which follows the two codes below, so onActivityResult can tell the three
     * pickers apart.
     */
    public static final int REQUEST_CODE_CHOOSE_MOBILE_CONTACT = 0x186a3;

    public static final int REQUEST_CHOOSE_CONTACT = 100001;
    public static final int REQUEST_CHOOSE_SONG = 100002;

    /**
     * Avatar edge length in dp; it is converted with DisplayUtils.dip2px so image URLs ask for the
     * pixel size actually drawn on this screen.
     */
    public static final int WIDTH_AVATAR = 45;
    private RoundedCornerDrawTextImageView mContactAvatarNiv;
    private TextView mChooseContactTv;
    private TextView mMobileTipsTv;
    private RoundedCornerNetworkImageView mSongAvatarNiv;
    private TextView mChooseSongTv;
    private TextView mPaySongTv;
    private ImageView mQuoteActionsIv;
    /**
     * Created up front and reset rather than replaced, so they are never null; isLegal on them
     * drives updatePayButton.
     */
    private ChooseUserDto mChooseUserDto = new ChooseUserDto();
    private ChooseSongDto mChooseSongDto = new ChooseSongDto();

    /**
     * Set to -1 when the intent has no channel_id, as with start(); initProtocol then issues no
     * requests.
     */
    private long mChannelId;
    private RadioPermissionsDto mRadioPermissions;
    /**
     * Stays false until a prefilled user or the permissions response enables it; until then taps
     * on the contact label do nothing.
     */
    private boolean mCouldChooseUser = false;
    /**
     * Cleared only when the incoming request already names a song, which locks the song choice.
     */
    private boolean mCouldChooseSong = true;

    /**
     * Prefilled request from the intent; null when opened with start() or startForResult().
     */
    private RadioRequestDto mRadioRequestDto;

    private HttpAPI.Protocol<RadioPermissionsDto> mPermissionsProtocol;
    private HttpAPI.Protocol<RadioChannelPriceDto> mPriceProtocol;
    private RadioChannelPriceDto mPriceDto;
    /**
     * Reused by paySuccessAndTrailer, which empties it before each sentence it builds.
     */
    private StringBuilder mSb = new StringBuilder();

    /**
     * Opens the screen with no channel id and no prefilled request, so no price or permissions are
     * fetched.
     */
    public static void start(Context c){
        Intent i = new Intent(c,RadioSelectSongActivity.class);
        c.startActivity(i);
    }

    /**
     * Prefills the recipient and marks the request as not from the web, so the user can still
     * change the recipient.
     */
    public static void startWithUser(Context c,RadioUserDto userDto,long channel_id){
        Intent i = new Intent(c,RadioSelectSongActivity.class);
        RadioRequestDto requestDto = new RadioRequestDto();
        requestDto.user = userDto;
        requestDto.isFromWeb = false;
        i.putExtra("radio_request",requestDto);
        i.putExtra("channel_id",channel_id);
        c.startActivity(i);
    }

    /**
     * Results are delivered to the fragment under requestCode; returnResult sets them.
     */
    public static void startForResult(Fragment ft, int requestCode,long channel_id){
        Intent i = new Intent(ft.getActivity(),RadioSelectSongActivity.class);
        i.putExtra("channel_id",channel_id);
        ft.startActivityForResult(i,requestCode);
    }

    @Override
    protected String getBaseTitle() {
        return "为TA点歌";
    }

    /**
     * Hides the action bar divider and gives the bar a white background.
     */
    @Override
    protected void initActionBar() {
        super.initActionBar();
        View abContentView = getActionBar().getCustomView();
        abContentView.findViewById(R.id.ab_divide_line).setVisibility(View.INVISIBLE);
        abContentView.findViewById(R.id.ab_root).setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_select_song);
        // Extras are read before initUI and initProtocol, which both depend on them.
        mChannelId = getIntent().getLongExtra("channel_id",-1L);
        mRadioRequestDto = (RadioRequestDto) getIntent().getSerializableExtra("radio_request");
        // Views are bound before the requests start, because their listeners write into these
        // views.
        initUI();
        initProtocol();
    }


    /**
     * Binds the views and, when a prefilled request exists, shows its song and recipient. Without
     * one, the pay label gets no listener here.
     */
    private void initUI(){
        mContactAvatarNiv = (RoundedCornerDrawTextImageView) findViewById(R.id.radio_choose_contact_avatar_niv);
        mContactAvatarNiv.setDefaultImageResId(R.drawable.slt_user);
        mChooseContactTv = (TextView) findViewById(R.id.radio_choose_contact_tv);
        mChooseContactTv.setOnClickListener(this);

        mMobileTipsTv = (TextView) findViewById(R.id.radio_mobile_tips_tv);

        mSongAvatarNiv = (RoundedCornerNetworkImageView) findViewById(R.id.radio_choose_song_avatar_niv);
        mSongAvatarNiv.setDefaultImageResId(R.drawable.slt_song);
        mChooseSongTv = (TextView) findViewById(R.id.radio_choose_song_tv);
        mChooseSongTv.setOnClickListener(this);
        mPaySongTv = (TextView) findViewById(R.id.radio_pay_tv);
        mQuoteActionsIv = (ImageView) findViewById(R.id.radio_actions_iv);

        // The pay label state is refreshed only on this path; other paths reach updatePayButton
        // later through pickers or permissions.
        if(mRadioRequestDto != null) {
            // A prefilled song with a positive id is locked in, and mCouldChooseSong is turned off
            // so the song label opens no search.
            if(mRadioRequestDto.song != null && mRadioRequestDto.song.id > 0) {
                mChooseSongDto.id = mRadioRequestDto.song.id;
                mChooseSongDto.songname = mRadioRequestDto.song.name;
                mCouldChooseSong = false;
                mChooseSongTv.setText(mChooseSongDto.songname + " - " + mRadioRequestDto.song.artist);
                mChooseSongTv.setTextColor(getResources().getColor(R.color.radio_green_theme_user_bg));
                mChooseSongTv.setBackgroundResource(R.drawable.select_song_white_bg);
                mSongAvatarNiv.setImageUrl(
                        ImageUtils.formateImageUrl(mRadioRequestDto.song.album_art_url,
                                DisplayUtils.dip2px(this,WIDTH_AVATAR),
                                DisplayUtils.dip2px(this,WIDTH_AVATAR)),
                        VolleyTool.getInstance(this).getmImageLoader());
            } else {
                mChooseSongTv.setText("请选择歌曲");
            }
            if(mRadioRequestDto.user != null && mRadioRequestDto.user.id > 0){
                mChooseUserDto.isMobile = false;
                mChooseUserDto.id = mRadioRequestDto.user.id;
                // Falls back to name when username is empty, and to avatar_url when avatar is
                // empty, since the user object may carry either field.
                mChooseUserDto.username = TextUtils.isEmpty(mRadioRequestDto.user.username) ? mRadioRequestDto.user.name : mRadioRequestDto.user.username;
                mChooseUserDto.avatar = TextUtils.isEmpty(mRadioRequestDto.user.avatar) ? mRadioRequestDto.user.avatar_url : mRadioRequestDto.user.avatar;
                // A recipient supplied from the web stays fixed; one passed in by startWithUser
                // can still be changed.
                if(mRadioRequestDto.isFromWeb)
                    mCouldChooseUser = false;
                else
                    mCouldChooseUser = true;
                mContactAvatarNiv.setImageUrl(
                        ImageUtils.formateImageUrl(mChooseUserDto.avatar,
                                DisplayUtils.dip2px(this,WIDTH_AVATAR),
                                DisplayUtils.dip2px(this,WIDTH_AVATAR)),
                        VolleyTool.getInstance(this).getmImageLoader());
                mChooseContactTv.setText(mChooseUserDto.username);
            }else{
                mChooseContactTv.setText("请选择联系人");
            }
            updatePayButton();
        }
    }

    /**
     * Does nothing unless a positive channel id was supplied. Otherwise it fetches the price quote
     * and the permissions in parallel; each listener updates its own part of the screen.
     */
    private void initProtocol(){
        if(mChannelId > 0){
            // The quote fills mPriceDto, which the pay click needs before it will order anything.
            mPriceProtocol = mHttp.createGetDTOProtocol(String.format(":mobile:/radio/%s/quote",mChannelId), RadioChannelPriceDto.class,new HttpAPI.Listener<RadioChannelPriceDto>() {
                @Override
                public void onSuccess(RadioChannelPriceDto result, String message) {
                    super.onSuccess(result, message);
                    mPriceDto = result;
                    // The cost is in hundredths: a cost of 250 shows as 2.5 in the pay label, and
                    // a cost of 0 or less shows the plain submit text instead.
                    if(mPaySongTv != null)
                        if(mPriceDto.cost <= 0)
                            mPaySongTv.setText("提交点歌");
                        else
                            mPaySongTv.setText("支付 ¥" + result.cost / 100D + " 元");
                    // When the quote asks for immediate notification, the actions icon becomes
                    // clickable and the remote action is shown once on its own.
                    if(mPriceDto.notify_immediately){
                        mQuoteActionsIv.setVisibility(View.VISIBLE);
                        mQuoteActionsIv.setOnClickListener(RadioSelectSongActivity.this);
                        // The flag is stored per channel by showActionDialog, so the action opens
                        // automatically only until it has been shown once for that channel.
                        if(!PreferencesUtils.getPrefs(getActivity()).getBoolean(String.format("key_radio_quote_auto_show_actions_dialog_%s", mChannelId), false))
                            showActionDialog(mPriceProtocol.getRemoveAction());
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                }
            });
            mPriceProtocol.request();
            // Applies the channel's recipient rules. There are three cases: neither type is
            // allowed, only phone contacts are allowed, or app contacts are allowed (with or
            // without phone contacts).
            mPermissionsProtocol = mHttp.createGetDTOProtocol(String.format(":mobile:/radio/%s/permissions", mChannelId), RadioPermissionsDto.class, new HttpAPI.Listener<RadioPermissionsDto>() {
                @Override
                public void onSuccess(RadioPermissionsDto result, String message) {
                    super.onSuccess(result, message);
                    mRadioPermissions = result;
                    // Neither type allowed: the contact label loses its listener, any preset
                    // recipient is cleared and the pay label is disabled.
                    if (!isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_MOBILE) && !isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_SAME)) {
                        mChooseContactTv.setText("当前无法点歌");
                        mChooseContactTv.setOnClickListener(null);
                        mChooseUserDto.reset();
                        mCouldChooseUser = false;
                        updatePayButton();
                    } else if (isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_MOBILE) && !isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_SAME)) {
                        if (mChooseUserDto == null || !mChooseUserDto.isMobile) {
                            mChooseContactTv.setText("选择一个手机联系人");
                            mChooseUserDto.reset();
                            updatePayButton();
                        }
                        mCouldChooseUser = true;
                    } else {
                        // App contacts allowed: a recipient that is already valid is kept;
                        // otherwise the selection is cleared.
                        if (!mChooseUserDto.isLegal()) {
                            mChooseContactTv.setText("请选择联系人");
                            mChooseUserDto.reset();
                            // When exactly one user is excepted from the deny rule, that user is
                            // preselected, since no other choice exists; with two or more the
                            // picker is shown on tap.
                            if (mRadioPermissions.to_users != null && mRadioPermissions.to_users.deny_except != null && mRadioPermissions.to_users.deny_except.size() == 1) {
                                mChooseUserDto.id = mRadioPermissions.to_users.deny_except.get(0).id;
                                mChooseUserDto.username = mRadioPermissions.to_users.deny_except.get(0).username;
                                mContactAvatarNiv.setImageUrl(
                                        ImageUtils.formateImageUrl(mRadioPermissions.to_users.deny_except.get(0).avatar,
                                                DisplayUtils.dip2px(getActivity(), WIDTH_AVATAR),
                                                DisplayUtils.dip2px(getActivity(), WIDTH_AVATAR)),
                                        VolleyTool.getInstance(getActivity()).getmImageLoader());
                                mChooseContactTv.setText(mChooseUserDto.username);
                                updatePayButton();
                            }
                        }
                        // Choosing stays open unless the request came from the web and already
                        // names a positive user id.
                        if (mRadioRequestDto != null) {
                            mCouldChooseUser = !(mRadioRequestDto.isFromWeb && (mRadioRequestDto.user != null && mRadioRequestDto.user.id > 0));
                            LogUtils.d("外部已经塞了点歌数据，mCouldChooseUser " + mCouldChooseUser);
                        } else {
                            mCouldChooseUser = true;
                            LogUtils.d("外部没有塞点歌数据，mCouldChooseUser" + mCouldChooseUser);
                        }
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    // A chosen recipient is left as it is; only an empty selection turns the label
                    // into a retry prompt.
                    if(!mChooseUserDto.isLegal()) {
                        mChooseContactTv.setText("获取数据失败，点击重新获取");
                        mChooseContactTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NBSEventTrace.onClickEvent(view);
                                DialogUtils.showDialog(getActivity(), "未知的联系人数据",
                                        "获取联系人数据失败，点击确定重新获取",
                                        new DialogUtils.DialogButton[]{
                                                new DialogUtils.DialogButton() {
                                                    @Override
                                                    public String getTitle() {
                                                        return "确定";
                                                    }

                                                    @Override
                                                    public void onClick(Dialog dialog) {
                                                        // Confirming fetches the permissions again and
                                                        // restores the activity as the label's normal click
                                                        // handler.
                                                        mPermissionsProtocol.request();
                                                        mChooseContactTv.setOnClickListener(RadioSelectSongActivity.this);
                                                    }
                                                },
                                                new DialogUtils.DialogButton() {
                                                    @Override
                                                    public String getTitle() {
                                                        return "取消";
                                                    }

                                                    @Override
                                                    public void onClick(Dialog dialog) {

                                                    }
                                                }
                                        });
                            }

                        });
                    }
                }
            });
            mPermissionsProtocol.request();
        }
    }


    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()){
            case R.id.radio_choose_contact_tv:
                // Requires the permissions response; before it arrives, or after a failure, this
                // tap does nothing.
                if(mCouldChooseUser && mRadioPermissions != null) {
                    // Phone-only channels go straight to the system contact picker, whose result
                    // comes back under REQUEST_CODE_CHOOSE_MOBILE_CONTACT.
                    if (isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_MOBILE) && !isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_SAME)) {
                        // 手机，直接发送本地通讯录
                        ContactUtils.requestContactForResult(getActivity(), REQUEST_CODE_CHOOSE_MOBILE_CONTACT);
                        SameApplication.sameApp.uploadMobileContacts();
                    } else {
                        // In this case phone contacts are offered in the picker only if the
                        // channel also allows them; the phone book is uploaded only in that case.
                        boolean chooseMobile = false;
                        if (isAllowedForContact(mRadioPermissions.target_types, USER_TYPE_MOBILE))
                            chooseMobile = true;
                        if (chooseMobile)
                            SameApplication.sameApp.uploadMobileContacts();
                        // A non-empty deny_except list restricts the picker to those users;
                        // otherwise the general contact picker opens.
                        if (mRadioPermissions.to_users != null && mRadioPermissions.to_users.deny_except != null && mRadioPermissions.to_users.deny_except.size() > 0) {
                            Intent intent = ChooseSpecialContactActivity.prepareIntent(this, 1, chooseMobile, (Serializable) mRadioPermissions.to_users.deny_except);
                            ChooseSpecialContactActivity.startForResult(this, REQUEST_CHOOSE_CONTACT, intent);
                        } else {
                            Intent intent = ContactActivity.prepareIntent(this, 1, chooseMobile);
                            ContactActivity.startForResult(this, REQUEST_CHOOSE_CONTACT, intent);
                        }
                    }
                }
                break;
            case R.id.radio_choose_song_tv:
                // The channel id goes with the search, and the song comes back under
                // REQUEST_CHOOSE_SONG.
                if(mCouldChooseSong)
                    SearchMusicActivity.startForResult(this,REQUEST_CHOOSE_SONG,SearchMusicActivity.prepareIntent(this).putExtra("channel_id",mChannelId));
                break;
            case R.id.radio_pay_tv:
                // Without a price quote no order is placed; the dialog lets the user fetch the
                // quote again.
                if(mPriceDto == null){
                    DialogUtils.showDialog(this, "未知的价格", "获取点歌价格出现问题，点击确定重新获取", new DialogUtils.DialogButton[]{
                            new DialogUtils.DialogButton() {
                                @Override
                                public String getTitle() {
                                    return "确定";
                                }

                                @Override
                                public void onClick(Dialog dialog) {
                                    mPriceProtocol.request();
                                }
                            },
                            new DialogUtils.DialogButton() {
                                @Override
                                public String getTitle() {
                                    return "取消";
                                }

                                @Override
                                public void onClick(Dialog dialog) {

                                }
                            }
                    });
                    return;
                }
                // Checks whether the signed-in user may order on this channel before anything is
                // created.
                mHttp.getDTOBlocking(String.format(":mobile:/radio/%s/permission/user/%s", mChannelId, LocalUserInfoUtils.getSharedInstance().getUserId()), RadioCanUserOrderDto.class, new HttpAPI.Listener<RadioCanUserOrderDto>() {
                    @Override
                    public void onSuccess(RadioCanUserOrderDto result, String message) {
                        super.onSuccess(result, message);
                        // When the server gives a hint, the order waits for the user to confirm
                        // it; without one the order is created at once.
                        if (result.allowed) {
                            if (!TextUtils.isEmpty(result.hint))
                                DialogUtils.showDialog(getActivity(), "注意", result.hint, new DialogUtils.DialogButton[]{
                                        new DialogUtils.DialogButton() {
                                            @Override
                                            public String getTitle() {
                                                return "确定";
                                            }

                                            @Override
                                            public void onClick(Dialog dialog) {
                                                createNewOrderAndStartPay();
                                            }
                                        },
                                        new DialogUtils.DialogButton() {
                                            @Override
                                            public String getTitle() {
                                                return "取消";
                                            }

                                            @Override
                                            public void onClick(Dialog dialog) {

                                            }
                                        }
                                });
                            else
                                createNewOrderAndStartPay();
                        } else {
                            // Shows the server's reason, or the listener's message when the result
                            // carries none.
                            ToastUtil.showToast(getActivity(), TextUtils.isEmpty(result.message) ? message : result.message, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                    }
                });
                break;
            case R.id.radio_actions_iv:
                // Reachable only after a quote with notify_immediately, since that is where this
                // icon gets its listener.
                showActionDialog(mPriceProtocol.getRemoveAction());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode == REQUEST_CHOOSE_CONTACT){
                // A phone contact comes back as a contact URI and still has to be checked and
                // invited; an app user is applied directly.
                boolean isMobile = data.getBooleanExtra("is_mobile",false);
                if(isMobile){
                    Uri contactUri = data.getParcelableExtra("contact_uri");
                    checkMobileUserAndVerify(contactUri);
                }else {
                    // A missing user_id gives -1, which isLegal rejects, so the pay label stays
                    // disabled.
                    updateChooseUserButton(false, data.getLongExtra("user_id", -1), data.getStringExtra("user_name"), data.getStringExtra("user_avatar"), null);
                }
            }else if(requestCode == REQUEST_CHOOSE_SONG) {
                // The song id arrives as a string and must be numeric, since Long.parseLong throws
                // on anything else.
                SearchMusicItemDto musicItemDto = (SearchMusicItemDto) data.getSerializableExtra("choose_music");
                mChooseSongDto.id = Long.parseLong(musicItemDto.getId());
                mChooseSongDto.songname = musicItemDto.getTitle();
                String songArtist = musicItemDto.getArtist();
                String songAvatar = musicItemDto.getAlbum_art_url();
                mChooseSongTv.setText( mChooseSongDto.songname + " - " + songArtist);
                mChooseSongTv.setTextColor(getResources().getColor(R.color.radio_green_theme_user_bg));
                mChooseSongTv.setBackgroundResource(R.drawable.select_song_white_bg);
                mSongAvatarNiv.setImageUrl(
                        ImageUtils.formateImageUrl(songAvatar,
                                DisplayUtils.dip2px(this,WIDTH_AVATAR),
                                DisplayUtils.dip2px(this,WIDTH_AVATAR)),
                        VolleyTool.getInstance(this).getmImageLoader());
                updatePayButton();
            } else if(requestCode == REQUEST_CODE_CHOOSE_MOBILE_CONTACT){
                // The system picker returns the contact URI as the intent data, not as an extra.
                Uri contactUri = data.getData();
                checkMobileUserAndVerify(contactUri);
            }
        }
    }

    /**
     * Replaces the whole recipient selection and refreshes its avatar, label, phone tip and the
     * pay label state.
     */
    private void updateChooseUserButton(boolean isMobile, long id, String name, String avatar, String phone) {
        mChooseUserDto.reset();
        mChooseUserDto.isMobile = isMobile;
        mChooseUserDto.id = id;
        mChooseUserDto.username = name;
        mChooseUserDto.avatar = avatar;
        mChooseUserDto.phone = phone;

        // With no avatar URL, the default drawable is restored and the current image is cleared,
        // so no avatar from an earlier pick remains.
        if(!TextUtils.isEmpty(avatar)) {
            mContactAvatarNiv.setImageUrl(
                    ImageUtils.formateImageUrl(avatar,
                            DisplayUtils.dip2px(this,WIDTH_AVATAR),
                            DisplayUtils.dip2px(this,WIDTH_AVATAR)),
                    VolleyTool.getInstance(this).getmImageLoader());
        }else{
            mContactAvatarNiv.setDefaultImageResId(R.drawable.slt_user);
            mContactAvatarNiv.setImageResource(0);
        }
        mChooseContactTv.setText(mChooseUserDto.username);
        // The phone number tip is shown only for invited phone contacts and hidden for app users.
        if(isMobile){
            mMobileTipsTv.setVisibility(View.VISIBLE);
            mMobileTipsTv.setText("TEL:" + phone);
        }
        else
            mMobileTipsTv.setVisibility(View.GONE);

        updatePayButton();
    }

    /**
     * Reads the name and number from a picked contact. If the contact has a photo, it is shown and
     * uploaded first; then the phone user is verified.
     */
    private void checkMobileUserAndVerify(final Uri contactUri) {
        if(contactUri == null){
            ToastUtil.showToast(getActivity(), "返回的手机联系人数据异常", Toast.LENGTH_SHORT);
        }else {
            // Index 0 is used as the display name and index 1 as the phone number; a contact with
            // no number is rejected below.
            final String[] contactAndNumber = ContactUtils.parseContactAndNumber(this, contactUri);
            if (!TextUtils.isEmpty(contactAndNumber[1])) {
                // The photo is shown locally at once, before the upload finishes.
                final Bitmap contactAvatarBm = ContactUtils.parseContactAvatar(this, contactUri);
                if (contactAvatarBm != null) {
                    mContactAvatarNiv.setDefaultImageResId(0);
                    mContactAvatarNiv.setImageResource(0);
                    mContactAvatarNiv.setLocalImageBitmap(contactAvatarBm);
                    // Verification runs whether or not the upload works; a failed upload just
                    // sends no avatar URL.
                    mHttp.uploadPhoto(contactAvatarBm, new HttpAPI.Listener<UploadResultDto>() {
                        @Override
                        public void onSuccess(UploadResultDto result, String message) {
                            super.onSuccess(result, message);
                            verifyMobileUser(contactAndNumber[0],contactAndNumber[1],result.url);
                        }

                        @Override
                        public void onFail(int status, String message) {
                            super.onFail(status, message);
                            verifyMobileUser(contactAndNumber[0],contactAndNumber[1],null);
                        }
                    });
                } else {
                    mContactAvatarNiv.setDefaultImageResId(R.drawable.slt_user);
                    mContactAvatarNiv.setImageResource(0);
                    verifyMobileUser(contactAndNumber[0],contactAndNumber[1],null);
                }
            } else {
                ToastUtil.showToast(getActivity(), "这不是一个手机号码", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Shows the contact's name right away and asks the server to invite the number. The server's
     * answer decides whether the recipient is an existing app user or an invited phone user.
     */
    private void verifyMobileUser(String username, final String phone, String avatar_src) {
        mChooseContactTv.setText(username);
        Map<String,String> params = HttpAPI.map("channel_id",String.valueOf(mChannelId),"mobile",phone,"nickname", username);
        // avatar_url is sent only when an uploaded photo URL exists.
        if(!TextUtils.isEmpty(avatar_src))
            params.put("avatar_url",avatar_src);
        mHttp.postDTOBlocking(String.format(":mobile:/radio/%s/invite", mChannelId),params,RadioInviteResultDto.class,new HttpAPI.Listener<RadioInviteResultDto>() {
            @Override
            public void onSuccess(RadioInviteResultDto result, String message) {
                super.onSuccess(result, message);
                // The number already belongs to an app user, so the recipient is stored as a
                // non-mobile user and keeps the picked number.
                if(result.user != null){
                    updateChooseUserButton(false,result.user.id,result.user.username,result.user.avatar_url,phone);
                }else if (result.invited_user != null){
                    updateChooseUserButton(true,result.invited_user.id,result.invited_user.username,result.invited_user.avatar_url,result.invited_user.mobile);
                }
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
            }
        });

    }

    /**
     * The single place that enables or disables paying: both selections must have positive ids, or
     * the label turns grey and loses its listener.
     */
    private void updatePayButton(){
        if(mChooseUserDto.isLegal() && mChooseSongDto.isLegal()){
            mPaySongTv.setOnClickListener(this);
            mPaySongTv.setBackgroundResource(R.drawable.select_song_bg);
        }else{
            mPaySongTv.setOnClickListener(null);
            mPaySongTv.setBackgroundResource(R.drawable.select_song_grey_bg);
        }
    }

    /**
     * Opening with a prefilled request also opens the channel's info screen before this one
     * finishes.
     */
    public void returnResult(int resultCode, Intent data){
        if(data != null)
            setResult(resultCode,data);
        else
            setResult(resultCode);

        if(mRadioRequestDto != null){
            Intent intent = new Intent(this,ChannelInfoActivity.class);
            intent.putExtra("channel_id", mChannelId);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Creates the order from the current selections. The returned status decides whether to start
     * payment or to treat the order as done.
     */
    private void createNewOrderAndStartPay() {
        Map<String,String> params = new HashMap<>();
        params.put("channel_id", String.valueOf(mChannelId));
        params.put("friend_id", String.valueOf(mChooseUserDto.id));
        // This maps isMobile to the recipient type the order endpoint expects.
        params.put("to_user_type", mChooseUserDto.isMobile ? "mobile" : "same");
        params.put("song_id",String.valueOf(mChooseSongDto.id));
        mHttp.postDTOBlocking(":payment:/app/order_radio.php",params,RadioOrderDto.class,new HttpAPI.Listener<RadioOrderDto>() {
            @Override
            public void onSuccess(RadioOrderDto result, String message) {
                super.onSuccess(result, message);
                // Posted after every successful order, independent of its status; its result is
                // not used.
                mHttp.postEmptyDTOTransparent(String.format("/channel/%s/book",1150388), null ,new HttpAPI.Listener<BaseDto>(){
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                    }
                });
                // An unpaid order goes to payment; any status other than the two handled here
                // leaves the screen as it is.
                if("valid_unpaid".equals(result.status)){
                    PaymentLogic.startPay(RadioSelectSongActivity.this, result.id, result.payment_id);
                }else if("valid_paid_shipped".equals(result.status)){
                    paySuccessAndTrailer();
                    returnResult(RESULT_OK, null);
                }
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
            }
        });
    }

    /**
     * Builds a sentence from the recipient's name and the song name, then hands it to the speech
     * synthesizer.
     */
    public void paySuccessAndTrailer(){
        mSb.delete(0, mSb.length());
        mSb.append("正在排期，你为");
        mSb.append(mChooseUserDto.username);
        mSb.append("点播的");
        mSb.append(mChooseSongDto.songname);
        MediaPlayWorker.getInstance().speakSpeechSynthesizer(mSb.toString());
    }

    /**
     * Returns true when type appears in targets by exact, case-sensitive match; a null list gives
     * false.
     */
    private boolean isAllowedForContact(List<String> targets,String type){
        boolean allowed = false;
        if(targets != null){
            for(String item : targets){
                if(type.equals(item))
                    allowed = true;
            }

        }
        return allowed;
    }

    /**
     * Passes the remote action to the application's action interpreter and marks it as shown for
     * this channel; a null action does neither.
     */
    private void showActionDialog(RemoteActionDto actionDto){
        if(actionDto != null){
            RemoteActionEvent event = new RemoteActionEvent();
            event.mData = actionDto;
            SameApplication.sameApp.mActionInterpreter.handleRemoveActionEvent(event);
            // commit writes the flag at once, so the next quote response for this channel will not
            // open the action again.
            PreferencesUtils.getPrefs(getActivity()).edit().putBoolean(String.format("key_radio_quote_auto_show_actions_dialog_%s", mChannelId), true).commit();
        }
    }
}
