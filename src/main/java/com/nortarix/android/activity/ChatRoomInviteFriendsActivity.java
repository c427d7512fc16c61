/*
 * Lets a chatroom member invite people: a grid header lists the current room's members, and the
 * list below holds single-chat friends from the local ChatContact table. The current room is read
 * from ChatServiceManager. With no room the page closes at once; otherwise it builds the UI and
 * then registers on EventBus. On CURRENT_CHATROOM_CHANGED the header is refreshed with the new
 * member list, or the page closes if the room is gone. Tapping a friend builds a link payload,
 * opens the share-to-contact popup and sets RESULT_OK.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.nortarix.android.R;
import com.nortarix.android.adapter.InviteFriendsAdapter;
import com.nortarix.android.adapter.InviteFriendsHeadAdapter;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.webviewjavascriptbridge.JsResponseDataDto;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请好友来当前聊天室：上面是房间里的人，下面是通讯录里的好友。
 * 点好友给他发聊天室链接 same2.0://chatroom/<room_id>，发出后结果为 RESULT_OK；
 * 点最后的“邀请”格子从联系人里选人分享
 */
public class ChatRoomInviteFriendsActivity extends BaseActivity {

    private ListView mFriendsLv;
    private InviteFriendsAdapter mFriendsAdapter;
    private InviteFriendsHeadAdapter mHeadAdapter;

    @Override
    protected String getBaseTitle() {
        return getString(R.string.invite_friends);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_chat);
        ChatroomDtoCluster.Chatroom room = ChatServiceManager.getInstance().getCurrentRoom();
        // Finishing here happens before registration, which is why onDestroy checks isRegistered
        // before unregistering.
        if (room == null) {
            finish();
            return;
        }
        initUI(room);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initUI(ChatroomDtoCluster.Chatroom room) {
        mFriendsLv = (ListView) findViewById(R.id.invite_frends_lv);
        // Inflating against the ListView with attachToRoot false gives the grid list layout params
        // without adding it as a child.
        GridView headGv = (GridView) getLayoutInflater().inflate(R.layout.layout_invite_friends_head, mFriendsLv, false);
        mHeadAdapter = new InviteFriendsHeadAdapter(this, room.userlist);
        headGv.setAdapter(mHeadAdapter);
        headGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatroomDtoCluster.Chatroom current = ChatServiceManager.getInstance().getCurrentRoom();
                // 最后一个格子是“邀请”
                if (position == mHeadAdapter.getCount() - 1 && current != null) {
                    ShareUtils.shareChatroom(ChatRoomInviteFriendsActivity.this, current);
                }
            }
        });
        // Passing false for isSelectable keeps the header from acting as a selectable list row.
        mFriendsLv.addHeaderView(headGv, null, false);

        mFriendsAdapter = new InviteFriendsAdapter(this);
        mFriendsLv.setAdapter(mFriendsAdapter);
        mFriendsAdapter.setData(loadFriends());
        mFriendsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include the header rows, so with one header, row 1 maps to friend
                // index 0.
                UserInfo friend = (UserInfo) mFriendsAdapter.getItem(position - mFriendsLv.getHeaderViewsCount());
                ChatroomDtoCluster.Chatroom current = ChatServiceManager.getInstance().getCurrentRoom();
                if (friend != null && current != null) {
                    inviteFriend(friend, current);
                }
            }
        });
    }

    /**
     * 通讯录里的单聊好友，按 sort_key 排序
     */
    private List<UserInfo> loadFriends() {
        List<UserInfo> friends = new ArrayList<>();
        List<ChatContact> contacts = new Select().from(ChatContact.class).orderBy("sort_key").execute();
        // Contacts are kept in query order; group contacts and rows without a user are skipped.
        for (ChatContact contact : contacts) {
            if (contact.group == null && contact.user != null) {
                friends.add(contact.user);
            }
        }
        return friends;
    }

    /**
     * 和分享聊天室给联系人一样，先弹出确认框，再把链接发给好友
     */
    private void inviteFriend(UserInfo friend, ChatroomDtoCluster.Chatroom room) {
        // The share text is built from a string resource filled with the local user's name and the
        // room topic.
        String shareText = getString(R.string.invite_chatroom_txt,
                LocalUserInfoUtils.getSharedInstance().getUsername(), room.topic);
        JsResponseDataDto dataDto = new JsResponseDataDto();
        dataDto.setLink(String.format("same2.0://chatroom/%s", room.room_id));
        dataDto.setDesc(shareText);
        dataDto.setThumb(room.icon);
        Abstract.showShareLinkToContactPopupWindow(this, friend.getUserId(), room.icon, shareText, dataDto);
        // RESULT_OK is set once the popup has been requested.
        setResult(RESULT_OK);
    }

    public void onEventMainThread(ChatRoomEvent event) {
        if (event.mType == ChatRoomEvent.ChatRoomEventType.CURRENT_CHATROOM_CHANGED) {
            ChatroomDtoCluster.Chatroom room = ChatServiceManager.getInstance().getCurrentRoom();
            if (room == null) {
                finish();
            } else {
                // The member grid is given the new room's userlist.
                mHeadAdapter.setItems(room.userlist);
            }
        }
    }
}
