/*
 * Lists the users of the current chat room and returns the tapped one's name to the caller. initUI
 * takes the room from getChatroom, which reads ChatServiceManager unless a subclass overrides it,
 * and hands its user list to the adapter. A click puts "user_name" into a RESULT_OK intent and
 * finishes. The action bar's left text acts as cancel and finishes without setting a result.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.AbstractUserListAdapter;
import com.nortarix.android.adapter.ChatUserListAdapter;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.service.socket.ChatServiceManager;

public class SelcetUserActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView mUserLv;

	protected AbstractUserListAdapter mUserAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends_chat);
		initUI();
	}

	protected void initUI() {
		mUserLv = (ListView) findViewById(R.id.invite_frends_lv);
		mUserLv.setOnItemClickListener(this);
		// With no current room the adapter gets a null user list.
		ChatroomDtoCluster.Chatroom room = getChatroom();
		mUserAdapter = new ChatUserListAdapter(room == null ? null
				: room.userlist);
		mUserLv.setAdapter(mUserAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Intent i = new Intent();
		// The adapter maps the position to a name, so the list and the adapter must stay in step.
		i.putExtra("user_name", mUserAdapter.getUsername(position));
		setResult(RESULT_OK, i);
		this.finish();
	}

	@Override
	protected void initActionBar() {
		// Uses a custom action bar with both right icons hidden; only the left text, set to
		// cancel, responds to taps.
		if (getActionBar() != null) {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(
					R.layout.layout_action_bar_chat_room);
			getActionBar().getCustomView().findViewById(R.id.action_bar_right_iv)
			.setVisibility(View.GONE);
			getActionBar().getCustomView().findViewById(R.id.action_bar_right_two_iv)
			.setVisibility(View.GONE);
			TextView left =(TextView)getActionBar().getCustomView().findViewById(
					R.id.action_bar_left_tv);
			left.setText(R.string.tv_cancel);
			left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					NBSEventTrace.onClickEvent(view);
					finish();
				}
			});
		}
	}

	/**
	 * Protected so a subclass can supply the room from another source.
	 */
	protected ChatroomDtoCluster.Chatroom getChatroom() {
		return ChatServiceManager.getInstance()
				.getCurrentRoom();
	}
}
