/*
 * Lets the user search chat contacts by name and return the one they pick. Each edit trims the
 * text, upper-cases it and queries ChatContact, and the results are passed to the adapter. The
 * activity is registered on EventBus from onCreate to onDestroy, so contact sync, add, delete and
 * update events re-run the current filter. A tap returns the contact's id under "contact_id" with
 * RESULT_OK, and a long press opens the contact dialog from ContactActivity.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SearchContactAdapter;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.service.socket.ChatContactEvent;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SearchContactActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SearchContactActivity";
	private EditText mSearchEt;
	private ImageView mRightIv;
	private SearchContactAdapter mAdapter;
	private ListView mSearchResultsLv;
	private String mFilter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contact);
		EventBus.getDefault().register(this);
		initUI();
	}

	/**
	 * These events can change the local contacts, so the current query is run again to keep the
	 * results up to date.
	 */
	public void onEventMainThread(ChatContactEvent event) {
		LogUtils.d(TAG,"ChatContactEvent:" + event.type);
		switch (event.type){
			case SYNC_SUCCESED:
			case ADD_CONTACT:
			case DEL_CONTACT:
			case UPDATE_CONTACT_USER:
				filterContacts();
				break;
			default:
				break;
		}
	}

	private void initUI() {
		mAdapter = new SearchContactAdapter(this, null);

		getBaseLeftTextView().setText("");

		mRightIv = getBaseRightImageView();
		mRightIv.setVisibility(View.GONE);

		mSearchEt = getBaseEditText();

		mSearchResultsLv = (ListView) findViewById(R.id.user_lv);

		mSearchResultsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ChatContact user = mAdapter.getItem(i);
				// A tap on a row with no contact finishes without setting a result.
				if(user != null){
					Intent intent = new Intent();
					intent.putExtra("contact_id", user.id);
					SearchContactActivity.this.setResult(RESULT_OK, intent);
				}
				SearchContactActivity.this.finish();
			}
		});
		mSearchResultsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				ChatContact user = mAdapter.getItem(i);
				// Returning false leaves the long press unconsumed when the row has no contact.
				if(user == null){
					return false;
				}
				ContactActivity.showLongClickContactDialog(user, SearchContactActivity.this);
				return true;
			}
		});
		mSearchResultsLv.setAdapter(mAdapter);

		mSearchEt.setVisibility(View.VISIBLE);
		mSearchEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means that input made only of spaces counts as empty and clears the
				// results.
				mFilter = s.toString().trim();
				filterContacts();
			}
		});
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
			case R.id.action_bar_left_tv:
				finish();
				break;
			default:
				break;
		}
	}

	private void filterContacts() {
		List<ChatContact> contacts = null;
		// An empty filter passes null to the adapter instead of querying.
		if(StringUtils.isNotEmpty(mFilter)){
			// The query gets the upper-cased text, so "ann" searches as "ANN".
			contacts = ChatContact.queryContactsByName(mFilter.toUpperCase());
			LogUtils.d(TAG,"filterContacts:" + contacts.size());
		}
		if(mAdapter != null){
			mAdapter.setData(contacts);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters here so that contact events stop reaching this activity after it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
}
