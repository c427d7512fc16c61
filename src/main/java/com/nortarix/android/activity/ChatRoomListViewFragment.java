/*
 * Shows a pull-to-refresh list of chat rooms from one of two GET endpoints: recent rooms or a
 * random batch. listQueryType selects the endpoint through setListQueryType. Each protocol's
 * listener stops the spinner and replaces the adapter's rooms with the results. On view load,
 * cached recent rooms are shown first and a refresh starts if the cache is stale. Tapping a room
 * asks ChatServiceManager to enter it for the logged-in user. CURRENT_CHATROOM_CHANGED events
 * start another refresh.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.adapter.ChatRoomListAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * 发现聊天室列表
 */
public class ChatRoomListViewFragment extends BaseFragment{
	/**
	 * Values for listQueryType; anything other than RECENT is treated as random by
	 * setListQueryType.
	 */
	public static final int CHATROOM_ROOMLIST_IS_RECENT = 0;
	public static final int CHATROOM_ROOMLIST_IS_RANDOM = 1;
	private static final String TAG = ChatRoomListViewFragment.class.getSimpleName();

	private SwipeRefreshListView mSwipeLv;
	private ListView mRoomLv;
	private ChatRoomListAdapter mAdapter;
	/**
	 * Created in a field initializer, which runs after the BaseFragment constructor, so the
	 * inherited mHttp must be usable at construction time.
	 */
	private HttpAPI.Protocol<ChatroomDtoCluster.ChatroomList> mChatroomRandomProtocol = mHttp.createGetDTOProtocol(":chatroom:/imagent/chatroom/queryrandom", ChatroomDtoCluster.ChatroomList.class, new HttpAPI.Listener<ChatroomDtoCluster.ChatroomList>(){
		@Override
		public void onSuccess(ChatroomDtoCluster.ChatroomList result,
				String statusText) {
			super.onSuccess(result, statusText);
			if(mSwipeLv != null){
				mSwipeLv.setRefreshing(false);
			}
			if(mAdapter != null){
				// Random results replace the list shown, and the toast tells the user the batch is
				// random.
				mAdapter.setRoomList(result.results);
				//提示用户这只是随机随进聊天室
				ToastUtil.showToast(SameApplication.getAppContext(), "已随机一批聊天室", Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onFail(int statusCode, String statusText) {
			super.onFail(statusCode, statusText);

			// On failure the spinner is stopped only while random is the active type, so a failure
			// from a query the user has switched away from does not change the spinner.
			if(mSwipeLv != null && listQueryType == CHATROOM_ROOMLIST_IS_RANDOM){
				mSwipeLv.setRefreshing(false);
			}
		}
	});
	private HttpAPI.Protocol<ChatroomDtoCluster.ChatroomList> mChatRoomListProtocol = mHttp.createGetDTOProtocol(":chatroom:/imagent/chatroom/queryrecentbypage", ChatroomDtoCluster.ChatroomList.class, new HttpAPI.Listener<ChatroomDtoCluster.ChatroomList>(){
		@Override
		public void onSuccess(ChatroomDtoCluster.ChatroomList result,
				String statusText) {
			super.onSuccess(result, statusText);
			if(mSwipeLv != null){
				mSwipeLv.setRefreshing(false);
			}
			if(mAdapter != null){
				mAdapter.setRoomList(result.results);
			}
		}
		
		@Override
		public void onFail(int statusCode, String statusText) {
			super.onFail(statusCode, statusText);
			if(mSwipeLv != null && listQueryType == CHATROOM_ROOMLIST_IS_RECENT){
				mSwipeLv.setRefreshing(false);
			}
		}
	});
	private int listQueryType = CHATROOM_ROOMLIST_IS_RECENT;
	
	@Override
	public View onLoadView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chatroom_discovery, container, false);
		mSwipeLv = (SwipeRefreshListView) v.findViewById(R.id.swipe_lv);
		mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pulling to refresh always switches back to recent rooms, even after a random
				// batch.
				setListQueryType(CHATROOM_ROOMLIST_IS_RECENT);
			}
		});
		mRoomLv = mSwipeLv.getRefreshableView();
		mRoomLv.setDivider(null);
		mAdapter = new ChatRoomListAdapter(getActivity());
		mRoomLv.setAdapter(mAdapter);
		mSwipeLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ChatroomDtoCluster.Chatroom room = mAdapter.getItem(position);
				// Entering requires a positive login check and a non-null adapter item.
				if (LocalUserInfoUtils.isLoginAndFinshIfNotLogin(getActivity()) && room != null) {
					// The server request carries the logged-in user's id and the tapped room's id.
					ChatServiceManager.getInstance().enterChatRoom(true, (HashMap) HttpAPI.map("user_id", LocalUserInfoUtils.getSharedInstance().getUserIdString(), "room_id", room.room_id),null , getActivity());
				}
			}

		});
		// Paging is off; the list holds one page of results.
		mSwipeLv.setHasLoadMore(false);
		// Shows cached recent rooms at once, before any network reply.
		if(mChatRoomListProtocol.loadCacheIfExists()){
			mAdapter.setRoomList(mChatRoomListProtocol.getData().results);
		}
		// Starts a refresh only when the cached data is not fresh enough; otherwise the spinner is
		// turned off.
		if(!mChatRoomListProtocol.isDataFreshEnough()){
			mSwipeLv.doRefreshing(100);
		}else{
			mSwipeLv.setRefreshing(false);
		}
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, so events are received for the
		// fragment's whole lifetime, even without a view; the handler checks mSwipeLv for that
		// reason.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	public void onEventMainThread(ChatRoomEvent event) {
		switch (event.mType) {
		case CURRENT_CHATROOM_CHANGED:
			if (mSwipeLv != null) {
				// Refreshes so the list reflects the membership change.
				mSwipeLv.doRefreshing(100);
			}
			break;
		}
	}
	
	public int getListQueryType() {
		return listQueryType;
	}

	public void setListQueryType(int listQueryType) {
		// The type is stored before the request, so the failure callbacks compare against the new
		// type.
		this.listQueryType = listQueryType;
		if(listQueryType == CHATROOM_ROOMLIST_IS_RECENT){
			mChatRoomListProtocol.request();
		}else{
			mChatroomRandomProtocol.request();
		}
	}
}
