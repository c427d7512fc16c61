/*
 * Presents a movie search screen that posts the typed keyword to "/movie/search" and lets the user
 * pick one result to hand back to the caller. The keyboard's search action and the search button
 * send the same request. Its success callback stores the returned list in the shared field, passes
 * it to the adapter, and shows or hides the result view. A tap on a row takes the movie at that
 * position from the shared list, hides the keyboard and finishes with it as the activity result.
 * Callers build the intent with prepareIntent and launch it through either startForResult overload
 * so that result reaches them.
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
import com.nortarix.android.bean.SearchMovieResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchMovieActivity extends BaseActivity {
	private EditText mSearchEt;
	private SearchMediaResultAdapter mSearchMovieAdapter;
	/**
	 * Item clicks index into this list, so onSuccess must assign it together with the adapter data
	 * to keep positions matching the visible rows.
	 */
	private List<SearchMovieResultDto> mSearchMovieList;
	private SwipeRefreshListView mSearchSwipeLv;

	public static Intent prepareIntent(Context context) {
		return new Intent(context, SearchMovieActivity.class);
	}

	/**
	 * The intent is expected to come from prepareIntent, and requestCode returns with the chosen
	 * movie in the caller's onActivityResult.
	 */
	public static void startForResult(Activity activity, int requestCode, Intent intent) {
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startForResult(Fragment fragment, int requestCode, Intent intent) {
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		// The action bar is hidden after the base setup, so only the layout's own search field and
		// button remain on screen.
		getActionBar().hide();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_music);
		initUI();
	}

	private void initUI() {
		mSearchEt = (EditText)findViewById(R.id.search_et);
		mSearchEt.setHint(R.string.et_search_movie_hint);
		mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				// Only the IME search action starts a query. Returning true consumes that action
				// even when the keyword is empty and only the toast appears, while any other
				// action returns false so the editor handles it.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// start search process
					if (mSearchEt.getEditableText() == null || TextUtils.isEmpty(mSearchEt.getEditableText().toString())){
						Toast.makeText(getActivity(), R.string.toast_empty_keyword,Toast.LENGTH_SHORT).show();
					}
					else{
						Map<String, String> params = new HashMap<String, String>();
						// The text is sent unchanged, so a keyword of only spaces passes
						// TextUtils.isEmpty and is still posted.
						params.put("keyword", mSearchEt.getEditableText().toString());
						mHttp.postDTOListBlocking("/movie/search", params, SearchMovieResultDto.class, new HttpAPI.Listener<List<SearchMovieResultDto>>(){
							@Override
							public void onSuccess(List<SearchMovieResultDto> data, String message) {
								super.onSuccess(data, message);
								mSearchMovieList = data;
								if (mSearchMovieList!=null)
									mSearchMovieAdapter.setData(mSearchMovieList);
								// The list is shown only when rows exist: three results set the
								// adapter and make it visible, while an empty or null result hides
								// it.
								if (mSearchSwipeLv != null && mSearchMovieList != null && mSearchMovieList.size() > 0){
									mSearchSwipeLv.getRefreshableView().setAdapter(mSearchMovieAdapter);
									mSearchSwipeLv.setVisibility(View.VISIBLE);
								}
								else if (mSearchSwipeLv != null){
									mSearchSwipeLv.setVisibility(View.GONE);
								}

							}

							@Override
							public void onFail(int status, String error) {
								// This only delegates to the base listener, so a failed search
								// leaves the previous results on screen.
								super.onFail(status, error);
							}
						});
					}
					handled = true;
				}else{
					handled = false;
				}
				return handled;
			}
		});
		Button searchBtn = (Button)findViewById(R.id.search_btn);
		searchBtn.setText(R.string.btn_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);
				// Repeats the keyboard path's empty check and request, so any change to the search
				// must be made in both listeners.
				if (mSearchEt.getEditableText() == null || TextUtils.isEmpty(mSearchEt.getEditableText().toString())){
					Toast.makeText(getActivity(), R.string.toast_empty_keyword,Toast.LENGTH_SHORT).show();
				}
				else{
					Map<String, String> params = new HashMap<String, String>();
					params.put("keyword", mSearchEt.getEditableText().toString());
					mHttp.postDTOListBlocking("/movie/search", params, SearchMovieResultDto.class, new HttpAPI.Listener<List<SearchMovieResultDto>>(){
						@Override
						public void onSuccess(List<SearchMovieResultDto> data, String message) {
							super.onSuccess(data, message);
							mSearchMovieList = data;
							if (mSearchMovieList != null)
								mSearchMovieAdapter.setData(mSearchMovieList);
							if (mSearchSwipeLv != null && mSearchMovieList != null && mSearchMovieList.size() > 0){
								mSearchSwipeLv.getRefreshableView().setAdapter(mSearchMovieAdapter);
								mSearchSwipeLv.setVisibility(View.VISIBLE);
							}
							else if (mSearchSwipeLv != null){
								mSearchSwipeLv.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFail(int status, String error) {
							super.onFail(status, error);
						}
					});
				}
			}
		});
		mSearchSwipeLv = (SwipeRefreshListView) findViewById(R.id.search_result_lv);
		// Pull-to-refresh and load-more are both switched off; the refresh listener only clears
		// the spinner if a refresh still starts.
		mSearchSwipeLv.setSwipeRefreshEnabled(false);
		mSearchSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSearchSwipeLv.setRefreshing(false );
			}
		});
		mSearchSwipeLv.setHasLoadMore(false);
		// Begins with an empty list shared with the adapter, so the list view has valid data
		// before any search.
		mSearchMovieList = new ArrayList<SearchMovieResultDto>();
		mSearchMovieAdapter = new SearchMediaResultAdapter(this, mSearchMovieList, false);
		mSearchSwipeLv.getRefreshableView().setAdapter(mSearchMovieAdapter);
		mSearchSwipeLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				InputMethodUtils.hideInputMethod(getActivity(), mSearchEt);
				// Position maps directly into mSearchMovieList because the adapter was fed that
				// same list.
				returnResult(mSearchMovieList.get(position));
			}
		});
		// focus the search field and show the keyboard once the layout is up
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// The check runs when the delayed task fires, 300 ms after initUI.
				if (mSearchEt != null){
					mSearchEt.requestFocus();
					InputMethodUtils.showInputMethod(getActivity(), mSearchEt);
				}
			}
		}, 300);
	}

	private void returnResult(SearchMovieResultDto movie){
		Intent intent = new Intent();
		// The caller reads the chosen movie from the "choose_movie" extra, so the DTO must be a
		// type putExtra accepts, such as Serializable or Parcelable.
		intent.putExtra("choose_movie", movie);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
