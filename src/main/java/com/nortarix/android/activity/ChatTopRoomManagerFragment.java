/*
 * Shows two figures to a chat room manager: the number of users in the current room and the
 * manager's income. onLoadView shows an income of "0.0" and asks ChatServiceManager for the real
 * figure. The answer arrives as a ROOM_MANAGER_INCOME UserManagerEvent and replaces the text when
 * it is not empty. The online count is the size of the current room's user list, recomputed on
 * load and whenever updateView runs.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.service.socket.UserManagerEvent;

public class ChatTopRoomManagerFragment extends ChatTopAbstractFragment {
	
	private TextView mOnlineNumTv;
	private TextView mIncomeTv;
	
	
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
		View v = inflater.inflate(R.layout.fragment_chat_top_room_manager, null);
		mOnlineNumTv = (TextView) v.findViewById(R.id.chat_top_online_num_tv);
		mIncomeTv = (TextView) v.findViewById(R.id.chat_top_income_tv);
		// Shows "0.0" until the fetch below delivers the income.
		mIncomeTv.setText(String.format(getActivity().getString(R.string.income_formate), "0.0"));
		// No listener is passed here; the result reaches onEventMainThread as a
		// ROOM_MANAGER_INCOME event.
		ChatServiceManager.getInstance().fetchRoomManagerIncome(null);
		updateOnlineNum();
		return v;
	}
	
	@Override
	protected void onLoadData() {
		super.onLoadData();
	}
	
	public void onEventMainThread(UserManagerEvent event) {
		switch (event.mType) {
		case ROOM_MANAGER_INCOME:
			// An empty result leaves the previous income text; the view check covers events that
			// arrive before onLoadView.
			if (mIncomeTv != null && !TextUtils.isEmpty(event.mResults)) {
				mIncomeTv.setText(String.format(getActivity().getString(R.string.income_formate), event.mResults));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void updateView() {
		super.updateView();
		updateOnlineNum();
	}

	/**
	 * Counts the entries in the current room's userlist, so the figure follows the service's
	 * latest state each time it runs.
	 */
	private void updateOnlineNum() {
		if (mOnlineNumTv != null) {
			int num = 0;
			ChatroomDtoCluster.Chatroom room = ChatServiceManager.getInstance().getCurrentRoom();
			if(room != null && room.userlist != null){
				num = room.userlist.size();
			}
			// With no room or no user list this shows 0.
			mOnlineNumTv.setText(String.valueOf(num));
		}
	}

}
