/*
 * Lets the user pick a song for a channel and returns it to the caller. On start it requests the
 * user's last-played songs and shows them; typing a keyword and searching replaces them with pages
 * of search results for the chosen tab (song, artist or album). Both sources fill the single list
 * behind mSearchMusicAdapter, and the load-more listener follows the next link kept in the search
 * protocol's data. Tapping a row puts that item in the result intent and finishes.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SearchMediaResultAdapter;
import com.nortarix.android.bean.MusicLastPlayItemDto;
import com.nortarix.android.bean.MusicLastPlayResultDto;
import com.nortarix.android.bean.SearchMusicItemDto;
import com.nortarix.android.bean.SearchMusicResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索音乐Activity
 */
public class SearchMusicActivity extends BaseActivity {

	/**
	 * Read from the "channel_id" extra and put into every search URL.
	 */
	private long mChannelId;

	/**
	 * Asks for the current user's last-played songs under the key "last_playlist", so a search can
	 * stop it through mHttp.stopKeyedRequest with the same key. The user id is read once, when the
	 * activity object is built.
	 */
	private HttpAPI.Protocol<MusicLastPlayResultDto> mGetLastPlayProtocol = mHttp.withKeyedRequest("last_playlist").createGetDTOProtocol(String.format("/user/%s/last/play", LocalUserInfoUtils.getSharedInstance().getUserId()), MusicLastPlayResultDto.class, new HttpAPI.Listener<MusicLastPlayResultDto>() {
		@Override
		public void onSuccess(MusicLastPlayResultDto result, String message) {
			super.onSuccess(result, message);
			// A null or empty song list leaves the list and views as they are. Otherwise the
			// converted list replaces mSearchMusicList, so the item click handler and later
			// searches use the list given to the adapter; playback stops first so no preview keeps
			// playing for a row that is gone.
			if (result.getSongs() != null && result.getSongs().size() > 0) {
				mSearchMusicList = convertMusicItem(result.getSongs());
				mSearchMusicAdapter.stopCurrentPlay();
				mSearchMusicAdapter.setData(mSearchMusicList);
				if (mSearchSwipeLv != null && mSearchMusicList.size() > 0) {
					mSearchSwipeLv.getRefreshableView().setAdapter(mSearchMusicAdapter);
					mSearchSwipeLv.setVisibility(View.VISIBLE);
					if (mMusicLastPlayTv != null)
						mMusicLastPlayTv.setVisibility(View.VISIBLE);
				} else {
					if (mSearchSwipeLv != null) {
						mSearchSwipeLv.setVisibility(View.GONE);
						if (mMusicLastPlayTv != null)
							mMusicLastPlayTv.setVisibility(View.GONE);
					}
				}
			}
		}
	});

	private TextView mSongTv, mArtistTv, mAlbumTv;

	private EditText mSearchEt;

	private TextView mMusicLastPlayTv;

	private SwipeRefreshListView mSearchSwipeLv;

	private List<SearchMusicItemDto> mSearchMusicList;

	private SearchMediaResultAdapter mSearchMusicAdapter;

	private static final int SEARCH_TYPE_SONG = 0;

	private static final int SEARCH_TYPE_ARTIST = 1;

	private static final int SEARCH_TYPE_ABLUM = 2;

	/**
	 * Set by the three tab click handlers and read only when a search URL is built, so switching
	 * tabs affects the next search, not the results already shown.
	 */
	private int mSearchMusicType = SEARCH_TYPE_SONG;

	/**
	 * Its URL template is empty until a search or load-more sets it. Each success appends, so a
	 * new search must clear mSearchMusicList first.
	 */
	private HttpAPI.Protocol<SearchMusicResultDto> mSearchMusicProtocol = mHttp.createGetDTOProtocol("", SearchMusicResultDto.class, new HttpAPI.Listener<SearchMusicResultDto>() {

		@Override
		public void onSuccess(SearchMusicResultDto result, String message) {
			super.onSuccess(result, message);
			// A non-empty next link means more pages; it stays in the protocol's data and the
			// load-more listener reads it from there.
			if (!TextUtils.isEmpty(result.next)) {
				mSearchSwipeLv.setHasLoadMore(true);
			} else {
				mSearchSwipeLv.setHasLoadMore(false);
			}
			// Search results take the place of the last-played section, so its heading is hidden.
			if (mMusicLastPlayTv != null) {
				mMusicLastPlayTv.setVisibility(View.GONE);
			}
			// Results are appended rather than replaced, so load-more pages extend the list; an
			// empty page hides the list.
			if (mSearchSwipeLv != null && result.results.size() > 0) {
				mSearchMusicList.addAll(result.results);
				mSearchMusicAdapter.notifyDataSetChanged();
				mSearchSwipeLv.setVisibility(View.VISIBLE);
			} else {
				if (mSearchSwipeLv != null) {
					mSearchSwipeLv.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public void onFail(int code, String msg) {
			super.onFail(code, msg);
		}

	});

	/**
	 * The caller must add a positive "channel_id" long extra, or onCreate finishes the activity.
	 * The chosen song comes back as the "choose_music" extra with RESULT_OK.
	 */
	public static Intent prepareIntent(Context context) {
		return new Intent(context, SearchMusicActivity.class);
	}

	public static void startForResult(Activity activity, int requestCode, Intent intent) {
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startForResult(Fragment fragment, int requestCode, Intent intent) {
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		getActionBar().hide();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_music);
		// A missing extra gives -1, which the check below catches. finish() does not return, so
		// init and the last-played request still run in that case.
		mChannelId = getIntent().getLongExtra("channel_id", -1);
		if (mChannelId <= 0)
			finish();
		init();
		initProtocol();

	}

	private void init() {
		mMusicLastPlayTv = (TextView) findViewById(R.id.music_last_play_tv);
		findViewById(R.id.search_type_ll).setVisibility(View.VISIBLE);
		mArtistTv = (TextView) findViewById(R.id.search_artist_tv);
		mSongTv = (TextView) findViewById(R.id.search_song_tv);
		mAlbumTv = (TextView) findViewById(R.id.search_album_tv);
		// Each tab handler sets the type, colours itself blue with an underline drawable, and sets
		// the other two to gray with no drawable.
		mSongTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mSearchMusicType = SEARCH_TYPE_SONG;
				mSongTv.setTextColor(getResources().getColor(R.color.text_blue));
				mSongTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.indicator_blue);
				mArtistTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
				mArtistTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mAlbumTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
				mAlbumTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		});
		mArtistTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mSearchMusicType = SEARCH_TYPE_ARTIST;
				mArtistTv.setTextColor(getResources().getColor(R.color.text_blue));
				mArtistTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.indicator_blue);
				mAlbumTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
				mAlbumTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mSongTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
				mSongTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		});
		mAlbumTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mSearchMusicType = SEARCH_TYPE_ABLUM;
				mAlbumTv.setTextColor(getResources().getColor(R.color.text_blue));
				mAlbumTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.indicator_blue);
				mSongTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
				mSongTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mArtistTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
				mArtistTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		});
		mSearchEt = (EditText) findViewById(R.id.search_et);
		mSearchEt.setHint(R.string.et_search_music_hint);
		mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is consumed; any other action returns false so
				// default handling applies.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (mSearchEt.getEditableText() == null || TextUtils.isEmpty(mSearchEt.getEditableText().toString())) {
						Toast.makeText(getActivity(), R.string.toast_empty_keyword, Toast.LENGTH_SHORT).show();
					} else {
						// The pending last-played request is stopped so its result cannot
						// overwrite the search results if it arrives later.
						if (mGetLastPlayProtocol.isRequesting()) {
							mHttp.stopKeyedRequest("last_playlist");
						}
						// The order matters: stop playback, clear and redraw the list, then cancel
						// any running search, so that a late page from an old query is not
						// appended to the new one.
						mSearchMusicAdapter.stopCurrentPlay();
						mSearchMusicList.clear();
						mSearchMusicAdapter.notifyDataSetChanged();
						mSearchMusicProtocol.cancel();
						// Example: artist tab, channel 42, keyword encoded as K gives
						// ":mobile:/music/channel/42/search/artist?query=K&limit=30". Any type
						// that is neither song nor artist takes the album path.
						mSearchMusicProtocol.urlTemplate = String.format(mSearchMusicType == SEARCH_TYPE_SONG ? ":mobile:/music/channel/%s/search?query=%s&limit=30" : mSearchMusicType == SEARCH_TYPE_ARTIST ? ":mobile:/music/channel/%s/search/artist?query=%s&limit=30" : ":mobile:/music/channel/%s/search/album?query=%s&limit=30", mChannelId, StringUtils.encodeUrlKeyword(mSearchEt.getEditableText().toString()));
						mSearchMusicProtocol.request();
					}
					handled = true;
				}
				return handled;
			}
		});
		Button searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setText(R.string.btn_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				// Same steps as the IME search action above; a change to one belongs in both.
				if (mSearchEt.getEditableText() == null || TextUtils.isEmpty(mSearchEt.getEditableText().toString())) {
					Toast.makeText(getActivity(), R.string.toast_empty_keyword, Toast.LENGTH_SHORT).show();
				} else {
					if (mGetLastPlayProtocol.isRequesting()) {
						mHttp.stopKeyedRequest("last_playlist");
					}
					mSearchMusicAdapter.stopCurrentPlay();
					mSearchMusicList.clear();
					mSearchMusicAdapter.notifyDataSetChanged();
					mSearchMusicProtocol.cancel();
					mSearchMusicProtocol.urlTemplate = String.format(mSearchMusicType == SEARCH_TYPE_SONG ? ":mobile:/music/channel/%s/search?query=%s&limit=30" : mSearchMusicType == SEARCH_TYPE_ARTIST ? ":mobile:/music/channel/%s/search/artist?query=%s&limit=30" : ":mobile:/music/channel/%s/search/album?query=%s&limit=30", mChannelId, StringUtils.encodeUrlKeyword(mSearchEt.getEditableText().toString()));
					mSearchMusicProtocol.request();
				}
			}
		});
		mSearchSwipeLv = (SwipeRefreshListView) findViewById(R.id.search_result_lv);
		// Pull-to-refresh is turned off, and the listener only ends any refresh state.
		mSearchSwipeLv.setSwipeRefreshEnabled(false);
		mSearchSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mSearchSwipeLv.setRefreshing(false);
			}
		});
		mSearchSwipeLv.setHasLoadMore(true);
		mSearchSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Uses the next link from the last response, so a next of "P" becomes ":mobile:P".
				// Nothing is requested when there is no earlier response or no next link.
				if (mSearchMusicProtocol.getData() != null && !TextUtils.isEmpty(mSearchMusicProtocol.getData().next)) {
					mSearchMusicProtocol.urlTemplate = ":mobile:" + mSearchMusicProtocol.getData().next;
					mSearchMusicProtocol.request();
				}
			}
		});
		// The adapter gets this list instance, which search responses change and then announce
		// through notifyDataSetChanged.
		mSearchMusicList = new ArrayList<SearchMusicItemDto>();
		mSearchMusicAdapter = new SearchMediaResultAdapter(this, mSearchMusicList, true);
		mSearchSwipeLv.getRefreshableView().setAdapter(mSearchMusicAdapter);
		mSearchSwipeLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodUtils.hideInputMethod(getActivity(), mSearchEt);
				// Position indexes mSearchMusicList directly; the keyboard is hidden before the
				// activity finishes.
				returnResult(mSearchMusicList.get(position));
			}
		});
		// 延时300毫秒弹出输入法
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mSearchEt != null) {
					mSearchEt.requestFocus();
					InputMethodUtils.showInputMethod(getActivity(), mSearchEt);
				}
			}

		}, 300);
	}

	private void initProtocol() {
		// Runs after init because the success callback uses the adapter and views that init
		// creates.
		mGetLastPlayProtocol.request();
	}

	private void returnResult(SearchMusicItemDto chooseItem) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("choose_music", chooseItem);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Maps last-played items onto the search result type so one adapter and one return path serve
	 * both sources. For example, song_id 17 becomes id "17", author becomes artist, cover becomes
	 * the art URL and src the source URL. Null or empty input gives an empty list.
	 */
	private List<SearchMusicItemDto> convertMusicItem(List<MusicLastPlayItemDto> songs) {
		List<SearchMusicItemDto> result = new ArrayList<SearchMusicItemDto>();
		if (songs != null && songs.size() > 0) {
			for (MusicLastPlayItemDto s : songs) {
				SearchMusicItemDto resultDto = new SearchMusicItemDto();
				resultDto.setId("" + s.getSong_id());
				resultDto.setTitle(s.getTitle());
				resultDto.setArtist(s.getAuthor());
				resultDto.setAlbum_art_url(s.getCover());
				resultDto.setSource_url(s.getSrc());
				result.add(resultDto);
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearchMusicAdapter != null) {
			mSearchMusicAdapter.stopCurrentPlay();
		}
	}
}
