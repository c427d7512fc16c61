/*
 * Lets the user pick a channel and hands it back to the calling screen as a result. The list shows
 * cached channels, minus those whose id is not positive, under a search-bar header. Tapping that
 * header opens a full-screen popup in which the keyboard's search action runs a network search,
 * and the hits appear in the popup's own list. Choosing either a cached row or a search hit sets
 * RESULT_OK with the same five channel_* extras and finishes. The popup and the search listener
 * share mSearchResultLv, and every search reuses the single mSearchProtocol by rewriting its
 * urlTemplate.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelListAdapter;
import com.nortarix.android.adapter.SearchResultAdapter;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.SearchChannelDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PopupUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChooseChannelActivity extends BaseActivity {

    /**
     * Filled by getBaseTitle from the "title" extra.
     */
    private String mTitle;

    private ListView mChannelLv;
    private View mSearchBar;
    private TextView mSearchHintTv;

    /**
     * Null until the search popup's init runs; the search listener checks for null before using
     * it.
     */
    private ListView mSearchResultLv;

    private ChannelListAdapter mMyChannelsAdapter;

    /**
     * Built once in initProtocol with an empty URL; doSearchNetwork sets urlTemplate before each
     * request.
     */
    private HttpAPI.Protocol<List<SearchChannelDto>> mSearchProtocol;

    private SearchResultAdapter mSearchResultAdapter;

    /**
     * Defaults to TYPE_SHOW_CHANNEL_TYPE when the intent has no "type" extra. It is handed to the
     * channel adapter in initUI, so it must be read before initUI runs.
     */
    private int tags = ChannelListAdapter.TYPE_SHOW_CHANNEL_TYPE;

    /**
     * Returns a bare intent; callers may add the "type" extra read in onCreate and the "title"
     * extra read in getBaseTitle.
     */
    public static Intent prepareIntent(Context context) {
        return new Intent(context, ChooseChannelActivity.class);
    }

    /**
     * The caller gets RESULT_OK with channel_id, channel_name, channel_icon, channel_cate and
     * channel_description extras.
     */
    public static void startForResult(Activity activity, int requestCode, Intent i) {
        activity.startActivityForResult(i, requestCode);
    }

    public static void startForResult(Fragment fragment, int requestCode, Intent i) {
        fragment.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_channel);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // getInt falls back to the current default when the bundle has no "type" key.
            tags = bundle.getInt("type",tags);
        }

        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        mTitle = getIntent().getStringExtra("title");
        // A null or empty "title" extra falls back to the tv_channel_add string.
        return TextUtils.isEmpty(mTitle) ? getString(R.string.tv_channel_add) : mTitle;
    }

    private void initUI() {
        mChannelLv = (ListView) findViewById(R.id.channel_lv);
        // The header takes list position 0, which is why the item click below shifts positions by
        // one.
        mSearchBar = LayoutInflater.from(this).inflate(R.layout.layout_search_bar, null, false);
        mChannelLv.addHeaderView(mSearchBar);
        // filterLocalChannel edits the cached list in place rather than working on a copy.
        mMyChannelsAdapter = new ChannelListAdapter(this, filterLocalChannel(ChannelDataCache.getChannelList()));
        mChannelLv.setAdapter(mMyChannelsAdapter);
        mMyChannelsAdapter.tags = tags;
        mChannelLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the first channel gives position 1 and factPos 0; tapping the header
                // gives factPos -1, which is ignored.
                int factPos = position - 1;
                if (factPos < 0 || factPos >= mMyChannelsAdapter.getCount()) {
                    return;
                }
                ChannelItemDto item = (ChannelItemDto) mMyChannelsAdapter.getItem(factPos);
                Intent i = new Intent();
                // The id is turned into a String by concatenation, as the search path also does,
                // so the caller reads both kinds of result the same way.
                i.putExtra("channel_id", "" + item.getChannel().getId());
                i.putExtra("channel_name", item.getChannel().getName());
                i.putExtra("channel_icon", item.getChannel().getIcon());
                i.putExtra("channel_cate", item.getChannel().getCate());
                i.putExtra("channel_description", item.getChannel().getDescription());
                setResult(RESULT_OK, i);
                finish();
            }
        });

        mSearchHintTv = (TextView) mSearchBar.findViewById(R.id.search_hint_tv);
        mSearchHintTv.setText(R.string.hint_search_channel);
        // The header's keyword field is only a tap target; typing happens in the popup opened
        // here.
        mSearchBar.findViewById(R.id.search_keyword_et).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                showSearchDialog(v);
            }
        });
    }

    /**
     * Drops entries whose channel id is zero or negative, e.g. ids [0, 12, -1] become [12]. Items
     * are gathered first and removed afterwards, because removing inside the for-each loop would
     * throw ConcurrentModificationException. A null or empty list is returned unchanged.
     */
    private List<ChannelItemDto> filterLocalChannel(List<ChannelItemDto> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        List<ChannelItemDto> removeList = new ArrayList<>();
        for (ChannelItemDto item : list) {
            if (item.getChannel().getId() <= 0) {
                removeList.add(item);
            }
        }
        list.removeAll(removeList);
        return list;
    }

    private void initProtocol() {
        // The empty URL is only a placeholder until the first search sets urlTemplate.
        mSearchProtocol = mHttp.createGetDTOListProtocol(
                "",
                SearchChannelDto.class,
                new HttpAPI.Listener<List<SearchChannelDto>>() {
                    @Override
                    public void onSuccess(List<SearchChannelDto> dto, String msg) {
                        super.onSuccess(dto, msg);
                        // Each successful search builds a fresh adapter, so earlier results are
                        // replaced rather than appended.
                        mSearchResultAdapter = new SearchResultAdapter(ChooseChannelActivity.this, dto);
                        mSearchResultAdapter.setType(SearchResultAdapter.TYPE_SHOW_NO_RECORDS_NUMBER);
                        // If the popup has never been opened, the adapter is built but not shown.
                        if (mSearchResultLv == null) return;
                        mSearchResultLv.setVisibility(View.VISIBLE);
                        mSearchResultLv.setAdapter(mSearchResultAdapter);
                        mSearchResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                InputMethodUtils.hideInputMethod(ChooseChannelActivity.this);
                                // Uses the same "search_dialog" tag that showSearchDialog
                                // registers the popup under.
                                PopupUtils.dismiss("search_dialog");
                                SearchChannelDto item = (SearchChannelDto) mSearchResultAdapter.getItem(position);
                                // The popup is already closed at this point, so a null item just
                                // ends the search without returning a result.
                                if (item != null) {
                                    Intent i = new Intent();
                                    i.putExtra("channel_id", "" + item.getChannel_id());
                                    i.putExtra("channel_name", item.getName());
                                    i.putExtra("channel_icon", item.getIcon());
                                    i.putExtra("channel_cate", item.getCate());
                                    i.putExtra("channel_description", item.getDescription());
                                    setResult(RESULT_OK,i);
                                    finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(int status, String msg) {
                        super.onFail(status, msg);
                    }
                }).setAsLegacy();
    }

    private void showSearchDialog(View v) {
        // The popup is registered under "search_dialog" and shown as a dropdown anchored to
        // R.id.anchor.
        PopupUtils.popupWindow(getWindow(), R.layout.layout_search_full_screen, "search_dialog",
                new PopupUtils.PopupWindowConfiger() {

                    @Override
                    public void init(final PopupUtils.DimmedPopupWindow mPopupWin) {
                        // 这里初始化dialog事件
                        mPopupWin.setOnBackDismiss().setOnContentViewClickDismiss();
                        // Assigning this field is what lets the search listener fill the popup;
                        // opening the popup again replaces it.
                        mSearchResultLv = (ListView) mPopupWin.getContentView().findViewById(R.id.search_result_lv);

                        final EditText mSearchEt = (EditText) mPopupWin.getContentView().findViewById(R.id.search_keyword_et);
                        mSearchEt.setHint(R.string.hint_search_channel);
                        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                                // 搜索，设置系统输入法的搜索按钮
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    // The check uses the raw text, but the keyword is trimmed when
                                    // sent, so input made only of spaces passes and goes out as an
                                    // empty keyword.
                                    if (TextUtils.isEmpty(mSearchEt.getText().toString())) {
                                        Toast.makeText(ChooseChannelActivity.this, R.string.toast_search_keyword_empty, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // 关键字非空，进行网络搜索
                                        doSearchNetwork(mSearchEt.getText().toString().trim());
                                    }
                                    // Returning true consumes the search action so the input
                                    // method does not handle it further.
                                    return true;
                                }
                                return false;
                            }
                        });

                        Button cancelBtn = (Button) mPopupWin.getContentView().findViewById(R.id.search_cancel_btn);
                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSEventTrace.onClickEvent(v);
                                // The field is cleared before dismissing, so the typed keyword is
                                // not left behind.
                                mSearchEt.setText("");
                                mPopupWin.dismiss();
                            }
                        });

                        InputMethodUtils.showInputMethod(ChooseChannelActivity.this, mSearchEt, 500);
                    }
                }).showAsDropDown(findViewById(R.id.anchor));
    }

    /**
     * 网络请求搜索结果列表
     *
     * @param keyword 关键词
     */
    private void doSearchNetwork(String keyword) {
        // The same protocol object serves every search, so the previous request is cancelled
        // before its urlTemplate is rewritten.
        mSearchProtocol.cancel();
        try {
            // The keyword is URL-encoded as UTF-8, e.g. "a b" becomes "a+b"; the local user id and
            // type=1 are appended.
            mSearchProtocol.urlTemplate = ":search:/s.php?keyword=" + URLEncoder.encode(keyword, "utf-8") + "&user_id=" + LocalUserInfoUtils.getSharedInstance().getUserId() + "&type=1";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Java guarantees UTF-8 support, so this unencoded fallback is reached only if
            // encoding throws.
            mSearchProtocol.urlTemplate = ":search:/s.php?keyword=" + keyword + "&user_id=" + LocalUserInfoUtils.getSharedInstance().getUserId() + "&type=1";
        }
        mSearchProtocol.request();
    }
}
