/*
 * Shows one channel's detail screen. onCreate finds the channel id from a share intent from
 * another app, a channel URI or the extras. It then loads the channel detail from cache or the
 * network and enters the chat channel. When the detail arrives, updateChannelDetail calls initUI,
 * which builds the action bar, either a tab pager or a single content fragment, and the bottom
 * area, and then asks for announcements. Lifecycle callbacks pass on to the action bar renderer.
 * EventBus is registered only between onResume and onPause, so music play events switch tabs only
 * while the screen is in front.
 */
package com.nortarix.android.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.TabIndicatorPagerAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.AnnouncementsDto;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.bean.LocalActionDto;
import com.nortarix.android.bean.PostDraftBean;
import com.nortarix.android.bean.ThirdAppShareToSameDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.interpreter.LocalActionInterpreter;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PaymentLogic;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.activity.Abstract.ImageRequestOptions;
import com.nortarix.android.widget.channel.ChannelInfoAbstractActionBarRenderer;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.tabpage.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChannelInfoActivity extends BaseActivity {
    private static String TAG = "ChannelInfoActivity";

    /**
     * Builds an explicit intent carrying the id under "channel_id", which is the long extra that
     * onCreate's non-share branch reads from the bundle.
     */
    public static void start(Context context, long channelId) {
        Intent i = new Intent(context, ChannelInfoActivity.class);
        i.putExtra("channel_id", channelId);
        context.startActivity(i);
    }

    /**
     * Starts whatever intent the caller built, usually one from prepareIntent with the caller's
     * own extras or data.
     */
    public static void start(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static Intent prepareIntent(Context context) {
        return new Intent(context, ChannelInfoActivity.class);
    }

    /**
     * Set from the detail protocol's data each time a response or cached copy is applied, and read
     * by the UI builders, dialogs and announcement filtering.
     */
    private ChannelDetailDto mChannelDetail;
    /**
     * The configured tab list from the channel config; it stays null when the config or its tabs
     * are absent, and getContenttType then treats the channel as single content.
     */
    private List<ChannelDetailTabContentDto> mContentDtoList;
    /**
     * Holds the single content fragment; it stays null in tabbed mode, where fragments live in
     * mFragments instead.
     */
    private ChannelInfoContentAbstractFragment mContentFragment;
    private ChannelInfoBottomAbstractFragment mBottomFragment;
    private long mChannelId;
    private ThirdAppShareToSameDto mThirdAppShareDto;

    /**
     * Author user id as a string from the extras; when it parses to a positive number, the screen
     * shows that author's content with a bottom button instead of tabs.
     */
    private String mAutherUId;
    ChannelInfoAbstractActionBarRenderer actionBar;

    // use tabs-indicator
    private ViewPager mInfoPager;     //ViewPager用来滚动页面
    private TabPageIndicator mInfoIndicator;     //用来显示第几屏

    /**
     * Set from the "show_channel_settings_promotion" extra and cleared the first time the
     * promotion dialog is shown.
     */
    boolean  mShowChannelDetailSettingPromotionWhenGetChannelDetail;

    /**
     * GET protocol whose "%s" is filled from urlArgs set in onCreate, so channel 42 requests
     * "/channel/42/detail"; every success applies the new data.
     */
    private HttpAPI.Protocol<ChannelDetailDto> mChannelDetailProtocal = mHttp.createGetDTOProtocol("/channel/%s/detail",
            ChannelDetailDto.class, new HttpAPI.Listener<ChannelDetailDto>() {
        @Override
        public void onSuccess(ChannelDetailDto result, String message) {
            super.onSuccess(result, message);
            updateChannelDetail();
        }
    });

    private void updateChannelDetail() {

        // Reads the response held by the protocol, which is either the cached copy or the latest
        // network result.
        mChannelDetail = mChannelDetailProtocal.getData();
        // 如果是cardChannel，并且config为空。手工创建一个config
        if (mChannelDetail.getCate() == 7 && mChannelDetail.config == null) {
            LogUtils.e(TAG, "channel detail config is NULL!");
            mChannelDetail.config = ChannelDetailConfigDto.createDefaultCardChannelConfig();
        }

        // initUI runs while mCate is still 0 and copies the channel category into mCate, so with a
        // nonzero category, later refreshes such as the one from onResume do not rebuild the UI.
        if (mChannelDetail != null && mCate == 0) {
            initUI();
            ChannelDataCache.addRecentlyChannel(mChannelDetail);
            if (actionBar != null) {
                actionBar.updateTitleBar();
            }
            // The "open_channel" local action fires only for the first detail applied after
            // onCreate, because the flag is cleared here.
            if (mIsRequestOnActivityCreate) {
                mIsRequestOnActivityCreate = false;
                LocalActionInterpreter.getInstance().handerAction(mChannelDetail, "open_channel");
            }
        }
    }

    private int mCate = 0;

    public int getCate() {
        return mCate;
    }

    private int mDefaultTab = -1;
    private boolean mHasRequestAnnouncement = false;
    /**
     * Set in onCreate just before the first detail load so that updateChannelDetail can tell the
     * first arrival apart from later refreshes.
     */
    private boolean mIsRequestOnActivityCreate = false;
    /**
     * mFragments and mTabContentDtoList are appended together in initUI, so the same index refers
     * to a tab's fragment and its config.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private List<ChannelDetailTabContentDto> mTabContentDtoList = new ArrayList<ChannelDetailTabContentDto>();
    /**
     * Lets onDestroy leave the chat channel only if onCreate got far enough to enter it; the early
     * finish() paths leave it false.
     */
    private boolean mHasEnteredChannel = false;

    /**
     * Sends a draft to the content fragment that accepts posts: the single content fragment, or in
     * tabbed mode the fragment whose tab URL is "{default_url}".
     */
    public void addTaskToDraftService(PostDraftBean draft) {
        Fragment fragment = mContentFragment;
        if (mContentDtoList != null && mContentDtoList.size() > 1) {
            // Scans the built tab list rather than the configured one, because tabs whose fragment
            // could not be created are missing from mFragments; the index guard keeps the lookup
            // within mFragments.
            for (int i = 0; i < mTabContentDtoList.size(); i++) {
                //找到同名的fragment
                if ("{default_url}".equals(mTabContentDtoList.get(i).getUrl()) && i < mFragments.size()) {
                    fragment = mFragments.get(i);
                    break;
                }
            }
        }
        if (fragment != null && fragment instanceof ChannelInfoContentFragment) {
            ((ChannelInfoContentFragment)fragment).addTaskToDraftService(draft);
        }
    }

    @Override
    protected void initActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.layout_channel_info_action_bar);
            // Tapping the custom title closes the screen.
            getActionBar().getCustomView().findViewById(R.id.title_textview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_info);
        // A translucent window format lets the window have transparent pixels.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        Bundle bundle = getIntent().getExtras();

        String action = getIntent().getAction();

        // Share action from another app: it needs a logged-in user and a channel id, and keeps the
        // shared text and picture URI for later use through getThirdAppShareDto.
        if ("com.nortarix.android.action_share_picture_and_txt_to_same".equals(action)) {
            //开始第三方APP的批发流
            if (LocalUserInfoUtils.getSharedInstance().getUserId() == -1 || LocalUserInfoUtils.getSharedInstance().getUserId() == 0) {
                //not login yet!
                ToastUtil.showToast(this, R.string.toast_user_not_login, Toast.LENGTH_SHORT);
                finish();
                return;
            }
            // The id may arrive as a string or as a long. "42" parses to 42, while a missing or
            // non-numeric string throws, gives -1, and falls back to the long extra.
            final String temp = getIntent().getStringExtra("channel_id");
            try {
                mChannelId = Long.parseLong(temp);
            } catch (Exception e){
                mChannelId = -1l;
            }
            if (mChannelId == -1) {
                mChannelId = getIntent().getLongExtra("channel_id", -1);
            }
            if (mChannelId == -1) {
                //no channel id found
                ToastUtil.showToast(this, R.string.toast_illegal_channel_id, Toast.LENGTH_SHORT);
                finish();
                return;
            }
            final String txt = getIntent().getStringExtra("txt");
            final Uri imgUri = getIntent().getParcelableExtra("picture_uri");
            mThirdAppShareDto = new ThirdAppShareToSameDto();
            mThirdAppShareDto.channel_id = mChannelId;
            mThirdAppShareDto.txt  = txt;
            mThirdAppShareDto.picture_uri = imgUri;
        } else {
            // Deep link: a channel URL supplies both the id and an optional starting tab. Any
            // other URI only shows a toast and leaves the id at 0 unless the extras provide one.
            Uri uri = getIntent().getData();
            if (uri != null) {
                if (SameUrlHandler.isChannelUrl(uri)) {
                    mChannelId = SameUrlHandler.getChannelIdFromUrl(uri);
                    mDefaultTab = SameUrlHandler.getChannelTabFromUri(uri);
                } else {
                    ToastUtil.showToast(this, "URI非法", Toast.LENGTH_LONG);
                }
            }
            // Extras are used only when no positive id came from the URI. A bundle without
            // "channel_id" yields 0, which the next check turns into finish().
            if (mChannelId <= 0 && bundle != null) {
                mChannelId = bundle.getLong("channel_id");
                mAutherUId = bundle.getString("user_id");
            }
        }

        if(mChannelId == 0){
            finish();
            return;
        }

        // channel settings promotion
        if( bundle != null && bundle.getBoolean("show_channel_settings_promotion",false)){
            mShowChannelDetailSettingPromotionWhenGetChannelDetail = true;
        }

        // Fills the "%s" in the detail path with the resolved id.
        mChannelDetailProtocal.urlArgs = new Object[]{mChannelId};
        mIsRequestOnActivityCreate = true;
        // A cached detail is applied at once without a network request; otherwise the detail
        // arrives later through the protocol listener.
        if (mChannelDetailProtocal.loadCacheIfExists()) {
            updateChannelDetail();
        } else {
            mChannelDetailProtocal.request();
        }
        ChatServiceController.enterChannel(mChannelId);
        mHasEnteredChannel = true;
    }

    /**
     * Shows the card-channel settings dialog at most once per activity, because the flag is
     * cleared before the dialog opens. Its confirm button opens channel management with the
     * current detail and id, and its cancel button runs no code of its own.
     */
    private void showChannelDetailSettingPromotionWhenGetChannelDetail(){
        if(mShowChannelDetailSettingPromotionWhenGetChannelDetail){
            mShowChannelDetailSettingPromotionWhenGetChannelDetail = false;
            DialogUtils.showDialog(this,
                    getString(R.string.dialog_card_channel_settings_title),
                    getString(R.string.dialog_card_channel_settings_content), new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                        @Override
                        public void onClick(Dialog dialog) {
                            if (mChannelDetail != null) {
                                Intent i = new Intent(getActivity(), ChannelManageActivity.class);
                                i.putExtra("channel_detail", mChannelDetail);
                                i.putExtra("channel_id", mChannelId);
                                startActivity(i);
                            }
                        }
                        @Override
                        public String getTitle() {
                            return getString(R.string.dialog_card_channel_settings_ok);
                        }
                    }, new DialogUtils.DialogButton() {
                        @Override
                        public void onClick(Dialog dialog) {
                        }
                        @Override
                        public String getTitle() {
                            return getString(R.string.dialog_card_channel_settings_cancel);
                        }
                    }});
        }
    }

    @SuppressLint("CutPasteId")
    private void initUI() {

        // Called first so the promotion dialog appears as soon as the detail is known.
        showChannelDetailSettingPromotionWhenGetChannelDetail();

        if (mCate == 0) {
            mCate = mChannelDetail.getCate();
        }

        // action bar
        actionBar = ChannelInfoAbstractActionBarRenderer.create(mChannelDetail);
        actionBar.init(this, mHttp);

        ChannelDetailConfigDto config = mChannelDetail.getConfig();
        if (config != null && config.getTabs() != null) {
            mContentDtoList = config.getTabs().getContent();
        }

        if (getContenttType() == 2) {
            ArrayList<String> title = new ArrayList<String>();
            // Tabs for which no fragment can be created are left out of the titles, fragments and
            // tab configs together, which keeps the three lists aligned by index.
            for (int i = 0; i < mContentDtoList.size(); i++) {
                ChannelInfoContentAbstractFragment newFragment = ChannelInfoContentAbstractFragment.create(getActivity(), mChannelDetail, mContentDtoList.get(i));
                if (newFragment != null) {
                    title.add(mContentDtoList.get(i).getTitle());
                    mFragments.add(newFragment);
                    mTabContentDtoList.add(mContentDtoList.get(i));
                }
            }
            if (mFragments.size() > 1) {
                // pager+indicator
                int size = title.size();
                TabIndicatorPagerAdapter adapter = new TabIndicatorPagerAdapter(
                        getFragmentManager(),
                        title.toArray(new String[size]), null, null, mFragments);

                mInfoPager = (ViewPager) findViewById(R.id.channel_info_pager);
                // Keeps up to three pages on each side of the current one alive, so switching
                // between nearby tabs does not recreate fragments.
                mInfoPager.setOffscreenPageLimit(3);
                mInfoPager.setAdapter(adapter);

                // indicator
                mInfoIndicator = (TabPageIndicator) findViewById(R.id.channel_info_indicator);
                mInfoIndicator.setViewPager(mInfoPager);
                mInfoIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        LogUtils.d(TAG, "onPageSelected " + position);
                        onTabSelected(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // Picks the start tab from the URI, then the config default, then 0. With 3
                // fragments and URI tab 5 while the config default is 1, the result is 1; if the
                // config default were 7, it would be 0.
                if (mDefaultTab < 0 || mDefaultTab >= mFragments.size()) {
                    //tab没找到，使用默认值。
                    mDefaultTab = config.getTabs().getDefault_tab();
                }
                if (mDefaultTab >= mFragments.size() || mDefaultTab < 0) {
                    mDefaultTab = 0;
                }
                //显示默认tab
                mInfoIndicator.setCurrentItem(mDefaultTab);
                mInfoIndicator.setVisibility(View.VISIBLE);
                mInfoPager.setVisibility(View.VISIBLE);
                // Called directly so that the bottom area's visibility matches the starting tab.
                onTabSelected(mDefaultTab);

                // In tabbed mode the pager replaces the single-content container.
                findViewById(R.id.channel_info_ft_content).setVisibility(View.GONE);
            } else if (mFragments.size() == 1) {
                mContentFragment = (ChannelInfoContentAbstractFragment) (mFragments.get(0));
                // commitAllowingStateLoss does not throw if the activity state has already been
                // saved, which can happen because initUI runs from a network callback.
                getFragmentManager().beginTransaction()
                        .replace(R.id.channel_info_ft_content, mContentFragment, "content").commitAllowingStateLoss();
            }
        } else {
            // Non-tabbed path: the fragment is created for the channel and author, with author id
            // 0 when none was passed.
            mContentFragment = ChannelInfoContentAbstractFragment.create(getActivity(), mChannelDetail, mAutherUId==null ? 0 : Long.valueOf(mAutherUId));
            // replace详情
            if (mContentFragment != null) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.channel_info_ft_content, mContentFragment, "content").commitAllowingStateLoss();
            }
        }

        // bottom
        if(mAutherUId != null && Long.valueOf(mAutherUId)>0) {
            FrameLayout bottomFl = (FrameLayout) findViewById(R.id.channel_info_bottom_ft_content);
            bottomFl.addView(ChannelInfoBottomAbstractFragment.createBottomBtn(this, mChannelId), new ViewGroup
                    .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if(isShowBottom()) {
            mBottomFragment = ChannelInfoBottomAbstractFragment.create(mChannelDetail);
            if (mBottomFragment != null) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.channel_info_bottom_ft_content, mBottomFragment, "bottom").commitAllowingStateLoss();
            }
        } else {
            findViewById(R.id.channel_info_bottom_ft_content).setVisibility(View.GONE);
        }
        requestAnnouncement();
    }

    /**
     * True only when the detail grants channel post permission and no positive author id was
     * passed; it controls both the bottom fragment and its per-tab visibility.
     */
    public boolean isShowBottom(){
        return mChannelDetail != null && mChannelDetail.permissions != null &&
                mChannelDetail.permissions.channel != null &&
                mChannelDetail.permissions.channel.post && (mAutherUId==null || Long.valueOf(mAutherUId) <= 0);
    }

    // 2: tabbed content, 1: single content
    public int getContenttType(){
        // For example, three configured tabs with no author id give 2, while the same tabs with
        // author id "15" give 1.
        return (mContentDtoList != null && mContentDtoList.size() > 1 && (mAutherUId == null || Long.valueOf(mAutherUId) <= 0)) ? 2 : 1;
    }

    /**
     * The bottom area is shown only on the tab whose URL is "{default_url}", and only to users who
     * may post; an out-of-range position leaves it unchanged.
     */
    private void onTabSelected(int pos) {
        LogUtils.d(TAG,"onTabSelected:"+pos);
        ChannelDetailTabContentDto contentDto;
        if (pos >= 0 && pos < mTabContentDtoList.size()) {
            contentDto = mTabContentDtoList.get(pos);
            if (isShowBottom()&&"{default_url}".equals(contentDto.getUrl())) {
                findViewById(R.id.channel_info_bottom_ft_content).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.channel_info_bottom_ft_content).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (actionBar != null) {
            actionBar.onDestory();
            actionBar = null;
        }

        // Clears the shared image cache when this screen closes.
        VolleyTool.getInstance(this).getBitmapCache().clear();
        if (mHasEnteredChannel) {
            ChatServiceController.leaveChannel(mChannelId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (actionBar != null) {
            actionBar.onPause();
        }
        // Pairs with register in onResume, so events are delivered only while the screen is in
        // front.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actionBar != null) {
            actionBar.onResume();
        }

        // Refreshes the detail if more than 100 ms have passed since the last request. A request
        // at t=1000 followed by a resume at t=1050 is skipped, while a resume at t=1200 clears the
        // cached GET and requests again.
        if (mChannelDetailProtocal.getLastRequestTime() + 100 < System.currentTimeMillis()) {
            HttpAPI.clearGetCache(mChannelDetailProtocal.getUrl());
            mChannelDetailProtocal.request();
        }

        PaymentLogic.onAppResume(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBitmap,
                                                Bitmap thumbnailBitmap, ImageRequestOptions requestOptions) {
        // Images picked from the camera or gallery go to the bottom posting fragment; they are
        // dropped when there is none.
        if (mBottomFragment != null) {
            mBottomFragment.onRequestedCameraOrGalleryImage(fullImagePath, cropInfo, fullBitmap,
                    thumbnailBitmap, requestOptions);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the share utility so it can finish share flows.
        WeiboShareUtil.onActivityResult(requestCode, resultCode, data);
    }

    public Long getChannelId() {
        return mChannelId;
    }

    /**
     * Works only in single-content mode; in tabbed mode mContentFragment is null and the call does
     * nothing.
     */
    public void selectItem(int position) {
        if (mContentFragment instanceof ChannelInfoContentFragment) {
            ((ChannelInfoContentFragment)mContentFragment).selectItem(position);
        }
    }

    /**
     * Has a side effect: an is_active value of exactly 0 shows a toast and returns true, while a
     * null value or a missing detail counts as not private.
     */
    public boolean isChannelPrivate() {
        if( mChannelDetail != null ){
            Integer isActive = mChannelDetail.getIs_active();
            if( isActive != null && isActive == 0){
                Toast.makeText(ChannelInfoActivity.this,R.string.toast_private_channel_share,Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An IndexOutOfBoundsException thrown while dispatching a touch is caught, and the event
        // is reported as consumed.
        try{
            return super.dispatchTouchEvent(ev);
        }catch (IndexOutOfBoundsException e){
            return true;
        }
    }

    public ChannelDetailDto getChannelDetail() {
        return mChannelDetail;
    }

    /**
     * What another app shared into this channel (the share action), or null.
     */
    public ThirdAppShareToSameDto getThirdAppShareDto() {
        return mThirdAppShareDto;
    }

    /**
     * Looks up the system "status_bar_height" dimension and returns 0 if it is not found or cannot
     * be read.
     */
    private int getStatusBarHeight(){
        int statusBarHeight = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            try {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            }catch (Exception e){
                LogUtils.d(TAG,"getStatusBarHeight error："+e.getMessage());
                //nothing ,just stop
            }
        }
        return statusBarHeight;
    }

    //
    // EVENT BUS
    //

    public void onEventMainThread(SameMusicActionBarButton.PlayChannelTabEvent event) {
        // EventBus calls this onEventMainThread method on the main thread when a music-play tab
        // event is posted.
        changeChannelTabOnPlayMusic(event.referencePath);
    }

    /**
     * In tabbed mode, switches the pager with smooth scrolling to the first tab whose fragment
     * plays the same reference path; nothing happens with one tab, an empty path or no match.
     */
    private void changeChannelTabOnPlayMusic(String playingPath) {
        LogUtils.d(TAG, "on receive changeChannelTabOnPlayMusic, current = " + (mInfoPager != null ? mInfoPager.getCurrentItem() : -1));
        if (mFragments.size() > 1) {
            LogUtils.d(TAG, "changeChannelTabOnPlayMusic play path = " + playingPath);
            if (!TextUtils.isEmpty(playingPath)) {
                ChannelInfoContentAbstractFragment cf;
                for (int i = 0; i < mFragments.size(); i ++) {
                    cf = (ChannelInfoContentAbstractFragment) mFragments.get(i);
                    LogUtils.d(TAG, "try tab " + cf.getMediaPlayerRefrencePath());
                    if (playingPath.equals(cf.getMediaPlayerRefrencePath())) {
                        if (i != mInfoPager.getCurrentItem()) {
                            mInfoPager.setCurrentItem(i, true);
                        }
                        LogUtils.d("changeChannelTabOnPlayMusic change to " + i);
                        return;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////
    //  REQUEST
    ////////////////////////////////////////
    private void requestAnnouncement() {
        // Runs only for a valid id and only after no earlier request has completed, because the
        // flag is set in onDone.
        if (mChannelId <= 0 || mHasRequestAnnouncement) {
            return;
        }
        mHttp.getDTO(String.format("/channel/%s/announcement", mChannelId), AnnouncementsDto.class, new HttpAPI.Listener<AnnouncementsDto>() {
            @Override
            public void onSuccess(AnnouncementsDto result, String message) {
                super.onSuccess(result, message);
                if (result.results == null) {
                    return;
                }
                LogUtils.d(TAG, "server announcement size = " + result.results.size());
                ArrayList<LocalActionDto> announces = new ArrayList<>();
                for (int i = 0; i < result.results.size(); i ++) {
                    // Only announcements that the interpreter's appearance-count check accepts for
                    // this channel are kept.
                    if (LocalActionInterpreter.getInstance().checkAppearceCount(mChannelDetail, result.results.get(i))) {
                        announces.add(result.results.get(i));
                    }
                }
                LogUtils.d(TAG, "local should show announcement size = " + announces.size());
                // In single-content mode the filtered list goes to the content fragment, even when
                // it is empty; in tabbed mode an empty list is dropped.
                if (mContentFragment != null) {
                    LogUtils.d(TAG, "show announcement on contentFragment " + mContentFragment);
                    if (mContentFragment instanceof ChannelInfoContentFragment) {
                        ((ChannelInfoContentFragment)mContentFragment).showAnnouncement(announces);
                    }
                } else if (announces.isEmpty()) {
                    return;
                } else {
                    // In tabbed mode the list goes to the first fragment that is either the only
                    // one or the default tab.
                    for (Fragment fragment : mFragments) {
                        LogUtils.d(TAG, "try show on " + fragment);
                        if (fragment instanceof ChannelInfoContentFragment) {
                            ChannelInfoContentFragment infoFragment = (ChannelInfoContentFragment)fragment;
                            //如果只有一个fragment,show在唯一的tab页上、，
                            if (mFragments.size() == 1 || infoFragment.isDefaultTab()) {
                                LogUtils.d(TAG, "show announcement on " + infoFragment);
                                infoFragment.showAnnouncement(announces);
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onDone() {
                super.onDone();
                mHasRequestAnnouncement = true;
            }
        });
    }
}
