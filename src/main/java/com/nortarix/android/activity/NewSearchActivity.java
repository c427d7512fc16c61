/*
 * Implements the search screen, which looks up channels by keyword and category and shows a
 * guideline web page below the search bar. The action bar holds the keyword field, a category
 * selector, a search button and an icon that scans a QR code or clears the field. Each edit runs
 * an auto-suggest search, and the search button or IME search key runs a user search. Each search
 * first filters the local channel cache into mResultAdapter and then sends a remote request
 * through the shared mSearchProtocol. mSearchTypePos picks the category for both searches, and
 * mLatestSearchStyle tells the response handler whether to show the create-channel header.
 */
package com.nortarix.android.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SearchChannelResultAdapter;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.SearchChannelDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.qrcode.CaptureActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索页面
 */
public class NewSearchActivity extends BaseActivity implements OnClickListener, WebViewCommonHandlers.WebViewPage {
    private final static String TAG = NewSearchActivity.class.getSimpleName();
    /**
     * Page shown in the swipe-refresh WebView; it is passed both to the pull-to-refresh setup and
     * to config.
     */
    private static final String GUIDELINE_URL = "https://resource.nortarix.com/categories/categories.html";
    /**
     * Filled once in onCreate as a string and sent as user_id in every remote search URL.
     */
    private String mUserId;
    public static final int REQUEST_QR_CODE = 1000;

    /**
     * bar的对应界面元素
     */
    private View mActionBarView;
    /**
     * Views taken from the custom action bar in initActionBar; mSearchClearIv acts as a QR-scan
     * button while the field is empty and as a clear button otherwise.
     */
    private ImageView mSearchTypeArrowIv;
    private TextView mSearchTypeTv;
    private View mSearchTypeRl;
    private ImageView mSearchClearIv;
    private EditText mSearchKeyEt;
    private Button mSearchBtn;

    /**
     * 搜索类型对应的界面元素
     */
    private ListView mSearchTypeLv;
    /**
     * 自动联想
     */
    public static final int SEARCH_STYLE_AUTO = 0;
    /**
     * 用户搜索
     */
    public static final int SEARCH_STYLE_USER = 1;
    /**
     * Stays -1 until the first doSearch; onSuccess reads it to decide how to handle the no-result
     * header.
     */
    private int mLatestSearchStyle = -1;

    /**
     * Index-aligned with mSearchTypes and the adapter's mTypeIcons, all indexed by mSearchTypePos;
     * -1 means no cate filter, so position 5 ("语音") sends cate=8.
     */
    private static int[] mSearchCates = new int[]{-1, 1, 2, 3, 4, 8, 6, 7};
    private static String[] mSearchTypes = new String[]{"全部", "文字", "图片", "音乐", "电影", "语音", "投票", "打卡"};

    /**
     * Height of the category list, read again on every toggle, used as the slide distance.
     */
    private int mDistance;

    /**
     * 搜索结果
     */
    private ListView mSearchResultLv;
    private LinearLayout mSearchNoResultLl;
    private TextView mChannelCreateTv;
    private SearchChannelResultAdapter mResultAdapter;
    private SearchTypeAdapter mTypeAdapter;

    /**
     * Chosen category index; 0 is "全部", the unfiltered search.
     */
    private int mSearchTypePos = 0;
    /**
     * Arrow animator whose start listener also refreshes the category label and re-runs the
     * search; mAnimator slides the category list.
     */
    private ViewPropertyAnimator mArrowRotateAnim;
    private ViewPropertyAnimator mAnimator;
    /**
     * Create-channel header, added to or removed from the result list depending on the latest
     * response.
     */
    private View mNoResultView;
    private SwipeRefreshWebView mGuideLineWv;
    private WebViewJavascriptBridge mWvJsBridge;

    @Override
    protected void initActionBar() {
        // Replaces the standard bar with a custom layout; every view and listener below hangs off
        // that layout, so nothing is wired when there is no action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM
            );
            getActionBar().setCustomView(R.layout.layout_search_action_bar);

            mActionBarView = getActionBar().getCustomView();
            mActionBarView.findViewById(R.id.action_bar_back_iv).setOnClickListener(this);
            mSearchClearIv = (ImageView) mActionBarView.findViewById(R.id.search_clear_iv);
            // Starts with the scan icon because the field is empty at this point.
            mSearchClearIv.setImageResource(R.drawable.search_scan_qrcode);
            mSearchClearIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    if (mSearchKeyEt == null) return;
                    // With text present, the tap clears it; setText("") also fires
                    // afterTextChanged, which hides the results and sets the scan icon again.
                    if (mSearchKeyEt != null && mSearchKeyEt.getEditableText() != null && !TextUtils.isEmpty(mSearchKeyEt.getEditableText().toString())) {
                        mSearchClearIv.setImageResource(R.drawable.search_scan_qrcode);
                        mSearchKeyEt.setText("");
                    } else {
                        Intent i = new Intent(getActivity(), CaptureActivity.class);
                        startActivity(i);
                    }
                }
            });
            mSearchKeyEt = (EditText) mActionBarView.findViewById(R.id.search_et);
            mSearchKeyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action is consumed (returns true); other editor actions
                    // fall through by returning false.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String keyword = mSearchKeyEt.getText().toString().trim();
                        if (TextUtils.isEmpty(keyword)) {
                            Toast.makeText(getActivity(), R.string.toast_empty_keyword, Toast.LENGTH_SHORT).show();
                        } else {
                            doSearch(keyword, SEARCH_STYLE_USER);
                            // Runs after doSearch, which set this label from the untrimmed text,
                            // so the trimmed keyword wins here.
                            mChannelCreateTv.setText(getString(R.string.tv_channel_create, keyword));
                        }
                        return true;
                    }
                    return false;
                }
            });
            mSearchKeyEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit to a non-empty field closes an open category list and runs an auto
                    // search with the untrimmed text; an empty field hides the results instead.
                    if (!TextUtils.isEmpty(mSearchKeyEt.getText().toString())) {
                        if (mSearchTypeLv.getVisibility() == View.VISIBLE) {
                            toggleSearchTypeAnimation();
                        }
                        doSearch(mSearchKeyEt.getText().toString(), SEARCH_STYLE_AUTO);
                        mSearchClearIv.setImageResource(R.drawable.searchbar_cancel);
                    } else {
                        clearSearchResult();
                        mSearchClearIv.setImageResource(R.drawable.search_scan_qrcode);
                    }
                }
            });
            mSearchBtn = (Button) mActionBarView.findViewById(R.id.search_btn);
            mSearchBtn.setOnClickListener(this);

            mSearchTypeRl = mActionBarView.findViewById(R.id.search_type_rl);
            mSearchTypeRl.setOnClickListener(this);
            mSearchTypeTv = (TextView) mActionBarView.findViewById(R.id.search_type_tv);
            mSearchTypeArrowIv = (ImageView) mActionBarView.findViewById(R.id.search_type_arrow_iv);
            mArrowRotateAnim = mSearchTypeArrowIv.animate();
            // The listener stays on this animator, so onAnimationStart fires on every toggle,
            // whether the list opens or closes.
            mArrowRotateAnim.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Updating the label and re-searching here makes a new category choice refresh
                    // the results as the list closes.
                    mSearchTypeTv.setText(mSearchTypes[mSearchTypePos]);
                    if (!TextUtils.isEmpty(mSearchKeyEt.getText().toString())) {
                        doSearch(mSearchKeyEt.getText().toString(), SEARCH_STYLE_AUTO);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_search);
        // String concatenation turns the user id into text for the URL arguments.
        mUserId = "" + LocalUserInfoUtils.getSharedInstance().getUserId();
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the guideline WebView; an exception is printed and swallowed so destruction
        // continues.
        try {
            mGuideLineWv.removeAllViews();
            mGuideLineWv.getRefreshableView().clearCache(false);
            mGuideLineWv.getRefreshableView().destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {
        mNoResultView = LayoutInflater.from(this).inflate(R.layout.layout_search_no_result, null);
        mSearchNoResultLl = (LinearLayout) mNoResultView.findViewById(R.id.search_no_result_ll);
        // Tapping the no-result header opens the create-channel web page.
        mSearchNoResultLl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                WebViewActivity.start(getActivity(), "https://nortarix.com/app/create_channel.html", "创建频道");
            }
        });
        mChannelCreateTv = (TextView) mNoResultView.findViewById(R.id.search_create_channel_tv);

        mSearchTypeLv = (ListView) findViewById(R.id.search_type_lv);
        mSearchTypeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSearchTypePos = position;
                toggleSearchTypeAnimation();
            }
        });
        // The category list starts hidden; toggleSearchTypeAnimation shows it.
        mSearchTypeLv.setVisibility(View.GONE);
        mAnimator = mSearchTypeLv.animate();
        mTypeAdapter = new SearchTypeAdapter(this, Arrays.asList(mSearchTypes));
        mSearchTypeLv.setAdapter(mTypeAdapter);

        mSearchResultLv = (ListView) findViewById(R.id.search_result_lv);
        // The header is added before setAdapter so the list wraps the adapter for header support;
        // on older Android releases, adding a header after setAdapter throws.
        mSearchResultLv.addHeaderView(mNoResultView);
        // The adapter starts with no data until a search fills it.
        mResultAdapter = new SearchChannelResultAdapter(this, null);

        mSearchResultLv.setAdapter(mResultAdapter);
        mSearchResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.i(TAG, "点击 position: " + position);
                // Header presence is read from the list itself. With the header shown, position 0
                // is the header and items shift by one, so tapping position 3 opens adapter item 2.
                boolean hasHeader = mSearchResultLv.getHeaderViewsCount() > 0;
                if (position == 0 && hasHeader) return;
                int factPos;
                if (hasHeader) factPos = position - 1;
                else factPos = position;
                // Guards against taps outside the adapter range after the header offset.
                if (factPos < 0 || factPos >= mResultAdapter.getCount()) return;

                SearchChannelDto channelSectionDto = (SearchChannelDto) mResultAdapter.getItem(factPos);

                // Section header entries cannot be opened.
                if (channelSectionDto == null || channelSectionDto.item_type == SearchChannelResultAdapter.ITEM_TYPE_HEADER) return;
                if (channelSectionDto.getChannel_id() == 75) {
                    MyLikeMusicActivity.start(getActivity(), true);
                } else ChannelInfoActivity.start(getActivity(), channelSectionDto.getChannel_id());
            }
        });
        // The list stays hidden without the header until a search response arrives.
        mSearchResultLv.setVisibility(View.GONE);
        mSearchResultLv.removeHeaderView(mNoResultView);

        mGuideLineWv = (SwipeRefreshWebView) findViewById(R.id.swipe_wv);
        // Order matters: pull-to-refresh is set up first, then the bridge is built over the inner
        // WebView, common handlers are registered on it, and config gets both bridge and URL.
        WebViewCommonHandlers.setupWebViewPullToRefresh(mGuideLineWv, GUIDELINE_URL);
        mWvJsBridge = new WebViewJavascriptBridge(this, mGuideLineWv.getRefreshableView(), new WebViewCommonHandlers.SameWebViewChromeClient());
        WebViewCommonHandlers.registerCommonHandles(this, mWvJsBridge);
        mGuideLineWv.config(mWvJsBridge, GUIDELINE_URL);
    }

    /**
     * Rows for the category dropdown; row positions match mSearchCates, so the clicked position
     * becomes mSearchTypePos directly.
     */
    private static class SearchTypeAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> mTypes;
        private LayoutInflater mInflater;
        /**
         * Eight icons in the same order as mSearchTypes; getView indexes this array by position.
         */
        private int mTypeIcons[] = new int[]{R.drawable.search_cate_0, R.drawable.search_cate_1, R.drawable.search_cate_2, R.drawable.search_cate_3, R.drawable.search_cate_4, R.drawable.search_cate_8, R.drawable.search_cate_6, R.drawable.search_cate_7};

        public SearchTypeAdapter(Context c, List<String> types) {
            this.mContext = c;
            this.mTypes = types;
            this.mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return mTypes == null ? 0 : mTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTypes == null ? null : mTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses the holder stored in the tag of a recycled row view.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_search_type_list_item, null);
                holder.nameTv = (TextView) convertView.findViewById(R.id.search_type_name_tv);
                holder.typeIv = (ImageView) convertView.findViewById(R.id.search_type_iv);
                convertView.setTag(holder);
            }
            // The first row reads "全部频道", while the action bar label for the same choice is "全部".
            holder.nameTv.setText(position == 0 ? "全部频道" : mTypes.get(position));
            holder.typeIv.setImageResource(mTypeIcons[position]);

            return convertView;
        }

        private static class ViewHolder {
            TextView nameTv;
            ImageView typeIv;
        }
    }

    private void doSearch(String keyword, int searchStyle) {
        // The cache filter runs first, so local matches fill the adapter before the remote
        // response arrives.
        doLocalSearch(keyword);
        // Recorded before the request so onSuccess judges the response by the latest style.
        mLatestSearchStyle = searchStyle;
        String searchBaseUrl;
        // Auto searches add limit=10 and realtime=1; user searches send neither.
        if (searchStyle == SEARCH_STYLE_AUTO) {
            searchBaseUrl = ":search:/s.php?keyword=%s&limit=10&realtime=1&type=1&user_id=%s";
            mSearchProtocol.style = SEARCH_STYLE_AUTO;
        } else {
            searchBaseUrl = ":search:/s.php?keyword=%s&type=1&user_id=%s";
            mSearchProtocol.style = SEARCH_STYLE_USER;
        }
        // Example: mSearchTypePos 3 gives cate 3 and args {keyword, userId, 3}; position 0 gives
        // -1, so the template has no cate and only two args.
        if (mSearchCates[mSearchTypePos] != -1) {
            mSearchProtocol.urlTemplate = searchBaseUrl + "&cate=%s";
            mSearchProtocol.urlArgs = new Object[]{keyword, mUserId, mSearchCates[mSearchTypePos]};
        } else {
            mSearchProtocol.urlTemplate = searchBaseUrl;
            mSearchProtocol.urlArgs = new Object[]{keyword, mUserId};
        }
        // The shared protocol is cancelled and then requested again with the new template and
        // arguments.
        mSearchProtocol.cancel();
        mSearchProtocol.request();
        // The create-channel label uses the raw field text, not the keyword argument.
        mChannelCreateTv.setText(getString(R.string.tv_channel_create, mSearchKeyEt.getText().toString()));
    }

    private void doLocalSearch(String keyword) {
        // Matching is a case-insensitive substring test, so keyword "Ab" matches a cached channel
        // named "my abc".
        if (mResultAdapter == null || TextUtils.isEmpty(keyword)) return;
        List<ChannelItemDto> cacheChannels = ChannelDataCache.getChannelList();
        List<SearchChannelDto> localResultChannels = new ArrayList<>();
        // With a null or empty cache, setLocalData is not called and the adapter's local data
        // stays as it was.
        if (null != cacheChannels && cacheChannels.size() > 0) {
            for (ChannelItemDto channelItem : cacheChannels) {
                if (channelItem.getChannel() == null) continue;
                String name = channelItem.getChannel().getName();
                if (TextUtils.isEmpty(name)) continue;
                // Categories are compared as strings, so cate 8 must equal the channel's cate text
                // "8".
                if (channelItem.getChannel() != null && name.toLowerCase().contains(keyword.toLowerCase()) && (mSearchCates[mSearchTypePos] == -1 || String.valueOf(mSearchCates[mSearchTypePos]).equals(channelItem.getChannel().getCate())))
                    localResultChannels.add(SearchChannelDto.fromChannelSectionDto(channelItem.getChannel(), 1));
            }
            mResultAdapter.setLocalData(localResultChannels);
        }
    }

    private void clearSearchResult() {
        // Hides the list and passes null to setData; the header state is left as it is.
        mSearchResultLv.setVisibility(View.GONE);
        if (mResultAdapter != null) mResultAdapter.setData(null);
    }

    private void toggleSearchTypeAnimation() {
        // Each call rotates the arrow a further 180 degrees, so it points the other way after
        // every open or close.
        mArrowRotateAnim.rotationBy(180);
        mDistance = mSearchTypeLv.getHeight();
        // Opening: the list becomes visible, fades in from alpha 0 over 200 ms and slides down by
        // its own height from y = -height.
        if (mSearchTypeLv.getVisibility() != View.VISIBLE) {
            mSearchTypeLv.setVisibility(View.VISIBLE);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(0)
                    .alphaBy(1)
                    .y(-mDistance)
                    .translationYBy(mDistance)
                    .setDuration(200);
            // Clears the closing listener; otherwise a listener from an earlier close would hide
            // the list at the end of this opening animation.
            mAnimator.setListener(null);
        } else {
            // Closing: a 100 ms fade-out and slide upward, after which the listener sets the list
            // to GONE.
            mAnimator.setInterpolator(new AccelerateInterpolator())
                    .y(mDistance)
                    .translationYBy(-mDistance)
                    .alpha(1)
                    .alphaBy(-1)
                    .setDuration(100);
            mAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchTypeLv.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.action_bar_back_iv:
                finish();
                break;
            case R.id.search_type_rl:
                toggleSearchTypeAnimation();
                break;
            case R.id.search_btn:
                // An empty field does nothing here, while the IME search path shows a toast
                // instead.
                if (!TextUtils.isEmpty(mSearchKeyEt.getText().toString())) {
                    doSearch(mSearchKeyEt.getText().toString(), SEARCH_STYLE_USER);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open category list and only leaves the screen when the list is
        // hidden.
        if (mSearchTypeLv.getVisibility() == View.VISIBLE) {
            toggleSearchTypeAnimation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created with an empty URL; doSearch sets urlTemplate, urlArgs and style before each request.
     */
    private HttpAPI.Protocol<List<SearchChannelDto>> mSearchProtocol =
            mHttp.createGetDTOListProtocol("", SearchChannelDto.class, new HttpAPI.Listener<List<SearchChannelDto>>() {
                @Override
                public void onSuccess(List<SearchChannelDto> data, String statusText) {
                    super.onSuccess(data, statusText);
                    //显示搜索布局
                    mSearchResultLv.setVisibility(View.VISIBLE);
                    mResultAdapter.setData(data);
                    // Only a user search can show the header, when it returns no rows or no row's
                    // name equals the keyword; for example, "music" against a single result "Music
                    // Club" adds it. Auto searches always remove it.
                    if (mLatestSearchStyle == SEARCH_STYLE_USER) {
                        if (data.size() == 0) {
                            mSearchResultLv.setVisibility(View.VISIBLE);
                            int headerViewCount = mSearchResultLv.getHeaderViewsCount();
                            // Checking the header count keeps the same header from being added
                            // twice.
                            if (headerViewCount == 0)
                                mSearchResultLv.addHeaderView(mNoResultView);
                        } else {
                            mSearchResultLv.setVisibility(View.VISIBLE);
                            //判断是否在服务器返回结果中包含本地搜索词
                            boolean isMatch = isMatchChannelName();
                            if (!isMatch) {
                                int headerViewCount = mSearchResultLv.getHeaderViewsCount();
                                if (headerViewCount == 0)
                                    mSearchResultLv.addHeaderView(mNoResultView);
                            } else {
                                if (mSearchResultLv.getHeaderViewsCount() > 0)
                                    mSearchResultLv.removeHeaderView(mNoResultView);
                            }
                        }
                    } else {
                        if (mSearchResultLv.getHeaderViewsCount() > 0)
                            mSearchResultLv.removeHeaderView(mNoResultView);
                    }
                }

                @Override
                public void onFail(int statusCode, String statusText) {
                    // Failure is only passed to the superclass; the shown results and header stay
                    // as they are.
                    super.onFail(statusCode, statusText);
                }

            }).setAsLegacy();

    //Actionbar 方法
    @Override
    public LinearLayout getWebViewActionBarContainer() {
        return null;
    }

    /**
     * Created on first request; later calls return the same instance.
     */
    Intent mResultIntent;

    @Override
    public Intent getWebViewResultIntent() {
        if (mResultIntent == null) mResultIntent = new Intent();
        return mResultIntent;
    }

    @Override
    public void reloadWebView() {
        WebViewCommonHandlers.reloadWebView(this);
    }

    @Override
    public WebView getWebView() {
        return mGuideLineWv.getRefreshableView();
    }

    @Override
    public List<View> getNativeViews(int part) {
        // Part 0 is the whole action bar, part 1 a mutable list of the back and search buttons,
        // part 2 an empty list, and any other part gets null.
        if (part == 0) {
            return Arrays.asList(mActionBarView);
        } else if (part == 1) {
            return new ArrayList<View>(Arrays.asList(mActionBarView.findViewById(R.id.action_bar_back_iv), mSearchBtn));
        } else if (part == 2) {
            return Arrays.asList();
        }
        return null;
    }

    @Override
    public TextView getTitleTextView() {
        return null;
    }

    //Music方法
    @Override
    public MusicWidgetView getMediaWidgetView() {
        return null;
    }

    /**
     * No blocking indicator is shown or hidden on this screen; both methods do nothing.
     */
    @Override
    public void showBlocking() {

    }

    @Override
    public void hideBlocking(String action, String message) {

    }

    @Override
    public SameMusicActionBarButton getNaviMusicPlayItemView() {
        return null;
    }

    @Override
    public String getWebViewRefrencePath() {
        return null;
    }


    /**
     * 判断是否匹配频道的名字
     *
     * @return 返回true说明找到了匹配或不是用户搜索，否则没有找到匹配
     */
    private boolean isMatchChannelName() {
        if (mLatestSearchStyle == SEARCH_STYLE_USER) {
            // Compares the trimmed field text with each trimmed result name, case-sensitively, so
            // "Music" does not match "music".
            for (int i = 0; i < mResultAdapter.getCount(); i++) {
                SearchChannelDto searchChannelDto = (SearchChannelDto) mResultAdapter.getItem(i);
                if (mSearchKeyEt.getText() == null)
                    return false;
                if (mSearchKeyEt.getText().toString().trim().equals(searchChannelDto.getName().trim())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
