/*
 * Shows an add-contact bar at the top of a chat for a catalog id passed in through create();
 * tapping it calls ChatContactManager.addContact with that id. The HTTP client comes from the
 * hosting BaseActivity, or from the application when the host is any other activity.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.service.socket.ChatContactManager;
import com.nortarix.android.utils.LogUtils;

public class ChatTopAddContactFragment extends ChatTopAbstractFragment {
	private static final String TAG = "ChatTopAddContactFragment";
	private String mCatalogId;
	
	/**
	 * Use this factory to build the fragment: onLoadView reads "catalog_id" from the arguments, so
	 * a fragment built without arguments would get a null bundle there.
	 */
	public static ChatTopAddContactFragment create(String catalogId) {
		ChatTopAddContactFragment fragment = new ChatTopAddContactFragment();
		Bundle args = new Bundle();
		args.putString("catalog_id", catalogId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected View onLoadView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCatalogId = getArguments().getString("catalog_id");
		LogUtils.d(TAG, "catalogId:" + mCatalogId);
		// Inflated with a null parent, so the root layout's own layout parameters are not applied
		// from a container.
		View v = inflater.inflate(R.layout.fragment_chat_top_add_contact, null);
		v.findViewById(R.id.chat_top_add_contact_ll).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				Activity activity = getActivity();
				// Prefers the host activity's HTTP client; SameApplication's client is the
				// fallback when the host is not a BaseActivity.
				if (activity instanceof BaseActivity) {
					ChatContactManager.getInstance().addContact(((BaseActivity) activity).mHttp, mCatalogId);
				}else{
					ChatContactManager.getInstance().addContact(SameApplication.getInstance().mHttp, mCatalogId);
				}
			}
		});
		return v;
	}
	
}
