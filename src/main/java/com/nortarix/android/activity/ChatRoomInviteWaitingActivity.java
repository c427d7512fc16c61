/*
 * Shows a waiting screen for the user's current chat room while the room still lacks members. The
 * room is read from ChatServiceManager on every access rather than copied, so each redraw shows
 * the service's latest state. onCreate stores the room id, binds views, registers on the EventBus
 * and then posts SHOW_CHATROOM_WAITING_ACTIVITY so waiting screens for other rooms close
 * themselves. ChatRoomEvent posts later redraw or close this screen. The action bar offers back,
 * leave-room and a more-options dialog.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.constants.Constants;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomInviteWaitingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ChatRoomInviteWaitingActivity.class.getSimpleName();
	/**
	 * Sizes in dp; refreshViews converts them to pixels with DisplayUtils.dip2px and asks
	 * formateImageUrl for square images of that size.
	 */
	public static final int AVATAR_IMAGEVIEW_HEAD_WIDTH = 40;
	public static final int AVATAR_IMAGEVIEW_WIDTH = 115;
	private TextView mChatRoomInviteNameTv;
	private TextView mChatroomInviteNumTv;
	private RoundedCornerNetworkImageView mAvatarRniv;
	/**
	 * Id of the room this screen was opened for, parsed from room_id in initData;
	 * SHOW_CHATROOM_WAITING_ACTIVITY compares it against the current room.
	 */
	private long mChatroomId;
	/**
	 * Parallel to mNameList: index i holds the avatar and the name view of member slot i, with
	 * three entries each in the order initUI adds them.
	 */
	private List<RoundedCornerNetworkImageView> mNivList;
	private List<TextView> mNameList;

	/**
	 * May return null, for example after the user has left the room, so callers check before use.
	 */
	public ChatroomDtoCluster.Chatroom getChatroom(){
		return ChatServiceManager.getInstance().getCurrentRoom();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_chat_room);
		initData();
		initUI();
		// Registration comes before the post, so this screen also receives its own event; its id
		// matches the current room, so it stays open.
		EventBus.getDefault().register(this);
		//通知其他页面等待页已打开，其他聊天室的等待页会随之关闭
		EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.SHOW_CHATROOM_WAITING_ACTIVITY, null));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initData(){
		ChatroomDtoCluster.Chatroom room = getChatroom();
		// Without a room there is nothing to wait for; returning skips the id parse below.
		if (room == null){
			finish();
			return;
		}if (!LocalUserInfoUtils.isLogin()){
			finish();
		}else {
			// room_id is a String; Long.valueOf throws NumberFormatException if it is not numeric.
			mChatroomId = Long.valueOf(room.room_id);
		}
	}
	
	private void initUI(){
		mChatRoomInviteNameTv = (TextView) findViewById(R.id.chat_room_invite_name_tv);
		mChatroomInviteNumTv = (TextView) findViewById(R.id.chat_room_invite_num_tv);
		mAvatarRniv = (RoundedCornerNetworkImageView) findViewById(R.id.chat_room_invite_avatar_niv);
		// This fourth slot is not filled with a member; tapping it shares the current room.
		findViewById(R.id.user_container_ll4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				ShareUtils.shareChatroom(ChatRoomInviteWaitingActivity.this, getChatroom());
			}
		});
		// The order of these adds defines slot indexes 0 to 2, which refreshViews walks by index.
		mNivList = new ArrayList<RoundedCornerNetworkImageView>();
		mNivList.add((RoundedCornerNetworkImageView) findViewById(R.id.user_head_niv1));
		mNivList.add((RoundedCornerNetworkImageView) findViewById(R.id.user_head_niv2));
		mNivList.add((RoundedCornerNetworkImageView) findViewById(R.id.user_head_niv3));
		mNameList = new ArrayList<TextView>();
		mNameList.add((TextView) findViewById(R.id.user_name_tv1));
		mNameList.add((TextView) findViewById(R.id.user_name_tv2));
		mNameList.add((TextView) findViewById(R.id.user_name_tv3));
		// Must run after both lists are filled, because refreshViews indexes into them.
		refreshViews();
	}
	
	@Override
	protected void initActionBar() {
		if (getActionBar() != null) {

			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.layout_action_bar_chat_room);

			View view = getActionBar().getCustomView();
			TextView leftTv = (TextView) view.findViewById(R.id.action_bar_left_tv);
			leftTv.setText(R.string.tv_go_back);
			leftTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					finish();
				}
			});

			view.findViewById(R.id.action_bar_right_two_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					// The screen closes only from onSuccess, so it stays open until the server
					// confirms the leave.
					ChatServiceManager.getInstance().leaveRoom(new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>(){
						@Override
						public void onSuccess(ChatroomDtoCluster.Chatroom result,
								String statusText) {
							super.onSuccess(result, statusText);
							finish();
						}
					}, ChatRoomInviteWaitingActivity.this);
				}
			});

			view.findViewById(R.id.action_bar_right_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					ChatRoomActivity.showMoreChatroomDialog(ChatRoomInviteWaitingActivity.this, ChatServiceManager.getInstance().getCurrentRoom());
				}
			});

			TextView titleTv = (TextView) view.findViewById(R.id.action_bar_title_tv);
			ChatroomDtoCluster.Chatroom room = getChatroom();
			// The title is set once here; later room changes update the body through refreshViews
			// but not this title.
			if (room != null) {
				titleTv.setText(room.topic);
			}
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.user_avatar_niv:
			Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
			options.needThumbnail = true;
			options.allowCropToOutsideImage = false;
			requestCameraOrGalleryImage(options);
			break;
		default:
			break;
		}
	}
	
/********************************************* 监听聊天室变化 ***************************************************/
	
	public void onEventMainThread(ChatRoomEvent event){
		switch (event.mType) {
			// A null current room means the user is no longer in a room, so the screen closes;
			// otherwise it redraws with the new member list.
			case CURRENT_CHATROOM_CHANGED:
				if (getChatroom() == null) {
					finish();
				}else {
					refreshViews();
				}
				break;
			// The waiting screen and the message screen are not kept open together; opening the
			// message screen closes this one.
			case SHOW_CHATROOM_MSG_ACTIVITY:
				LogUtils.i(TAG, "waiting activity 不能和 chatroom msg activity 共存");
				finish();
				break;
			case SHOW_CHATROOM_WAITING_ACTIVITY:
				ChatroomDtoCluster.Chatroom room = getChatroom();
				// Closes when the current room is not the room captured at creation. For example,
				// with mChatroomId 42 and a current room_id of "57" the ids differ and this screen
				// finishes.
				if (room == null || !room.room_id.equals(String.valueOf(mChatroomId))) {
					LogUtils.i(TAG, "聊天室只能存在一个 waiting activity");
					finish();
				}
				break;
		}
	}
	
	/********************************************* UI 相关  ***************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void refreshViews(){
		if (getChatroom() != null) {
			int num = 0 ;
			int width = DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_HEAD_WIDTH);
			ImageLoader imageLoader = VolleyTool.getInstance(this).getmImageLoader();
			if (getChatroom().userlist != null) {
				// Once the room has CHATROOM_MIN_CREATE_USERCOUNT members this returns early and
				// leaves the count, icon and topic views unchanged.
				if (getChatroom().userlist.size() >= Constants.CHATROOM_MIN_CREATE_USERCOUNT) {
					LogUtils.i(TAG, "等待聊天室的时候人已经满了，打开聊天室对话");
					return;
				}
				// Walks the three slots. A slot with a user gets that user's avatar and name; a
				// slot without one gets no image and the text "无".
				inner:for (int i = 0; i < 3; i++) {
					// Sets the grey placeholder before the URL is assigned below.
					mNivList.get(i).setDefaultImageResId(R.drawable.icon_chat_room_same_grey);
					// A null entry at index i is shown as an empty slot.
					if (getChatroom().userlist.size() > i && (getChatroom().userlist.get(i) != null)) {
						ChatroomDtoCluster.ChatroomUser user = getChatroom().userlist.get(i);
						if (!TextUtils.isEmpty(user.avatar)) {
							mNivList.get(i).setImageUrl(ImageUtils.formateImageUrl(user.avatar, width, width), imageLoader);
						} else {
							mNivList.get(i).setImageUrl(null, imageLoader);
						}
						// A null name leaves whatever text the slot already had.
						if (user.name != null) {
							mNameList.get(i).setText(user.name);
						}
						num++;
						// Stops filling once the minimum is reached, leaving any later slots as
						// they were.
						if (num == Constants.CHATROOM_MIN_CREATE_USERCOUNT) {
							break inner;
						}
					}else {
						mNivList.get(i).setImageUrl(null, imageLoader);
						mNameList.get(i).setText("无");
					}
				}
			}
			if (mChatroomInviteNumTv != null) {
				// Remaining = minimum minus members shown. For example, a minimum of 3 with 2
				// members shows 1 in the accent colour; a null userlist leaves num at 0, so the
				// full minimum is shown.
				mChatroomInviteNumTv.setText(Html.fromHtml( "还差 <font color='#D56F7E'>" +(Constants.CHATROOM_MIN_CREATE_USERCOUNT - num) + "</font> 位"));
			}
			if (mAvatarRniv != null && getChatroom().icon != null) {
				int bigWidht = DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH);
				mAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(getChatroom().icon, bigWidht,bigWidht) , imageLoader);
			}
			if (mChatRoomInviteNameTv != null && getChatroom().topic != null) {
				mChatRoomInviteNameTv.setText(getChatroom().topic);
			}
		}
	}
}
