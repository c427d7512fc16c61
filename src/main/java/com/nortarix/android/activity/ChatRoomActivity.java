/*
 * Opens the chat page for a chatroom, using the room's decimal room_id as the chat uid, and adds a
 * custom action bar with a top panel that depends on whether the current user manages the room.
 * The static helpers start the page and show the room's "more" menu, whose report entry posts the
 * room id to the server. On create the page posts SHOW_CHATROOM_MSG_ACTIVITY over EventBus. It
 * finishes itself when told that the current room is gone or has a different id, that the waiting
 * page is being shown, or that chatrooms were shut down. The current room and the manager flag are
 * read from the ChatServiceManager singleton each time, not cached here.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.Urls;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室的聊天页：在聊天页上加聊天室的标题栏（离开、更多）和顶部的成员面板（房主看到收入面板）。
 * 和等待页不能同时存在；聊天室关闭、离开、被踢或换了房间后关闭
 */
public class ChatRoomActivity extends ChatMsgActivity {

    private static final String TAG = ChatRoomActivity.class.getSimpleName();

    /**
     * room_id 必须是十进制数字，它就是聊天的 uid
     */
    public static void startChatroom(Activity activity, ChatroomDtoCluster.Chatroom room) {
        // A room_id that is not a decimal number makes Long.valueOf throw NumberFormatException
        // before any intent is built.
        Intent intent = getStartIntent(activity, Long.valueOf(room.room_id), true, room.topic, room.icon);
        // Replaces whatever target class the built intent carries, so the same extras open this
        // chatroom subclass.
        intent.setClass(activity, ChatRoomActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 聊天室的更多菜单：分享、修改（只有房主）、举报、规则；没有聊天室时不显示
     */
    public static void showMoreChatroomDialog(final Activity activity, final ChatroomDtoCluster.Chatroom room) {
        if (room == null) {
            return;
        }
        // Menu order follows insertion order, so a non-manager sees four rows (share, report,
        // rules, cancel) and the manager sees the update row second.
        List<DialogUtils.DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogUtils.SimpleDialogButton(activity.getString(R.string.chatroom_share), R.color.white) {
            @Override
            public void onClick(Dialog dialog) {
                ShareUtils.shareChatroom(activity, room);
            }
        });
        if (ChatServiceManager.getInstance().isRoomManagerMySelf()) {
            buttons.add(new DialogUtils.SimpleDialogButton(activity.getString(R.string.update_chat_room), R.color.white) {
                @Override
                public void onClick(Dialog dialog) {
                    CreateNewChatRoomActivity.start(activity, room);
                }
            });
        }
        buttons.add(new DialogUtils.SimpleDialogButton(activity.getString(R.string.chatroom_report), R.color.chat_room_text_red) {
            @Override
            public void onClick(Dialog dialog) {
                reportChatroom(activity, room);
            }
        });
        buttons.add(new DialogUtils.SimpleDialogButton(activity.getString(R.string.chatroom_rule), R.color.white) {
            @Override
            public void onClick(Dialog dialog) {
                WebViewActivity.start(activity, Urls.CHATROOM_FAQ, null);
            }
        });
        // The cancel row's click handler does no work of its own.
        buttons.add(new DialogUtils.SimpleDialogButton(activity.getString(R.string.tv_cancel), R.color.chat_room_text_gray) {
            @Override
            public void onClick(Dialog dialog) {
            }
        });
        DialogUtils.createMenuDialog(activity, R.style.defaultDialogTheme_Black, true, true,
                buttons.toArray(new DialogUtils.DialogButton[buttons.size()])).show();
    }

    private static void reportChatroom(final Activity activity, ChatroomDtoCluster.Chatroom room) {
        // Uses the caller's own HTTP shortcuts when it is a BaseActivity, otherwise the
        // application-wide instance, so reporting works from any Activity.
        HttpAPI.HttpAPIShortcuts http = activity instanceof BaseActivity
                ? ((BaseActivity) activity).getHttpAPIShortcuts() : SameApplication.getInstance().mHttp;
        http.postEmptyDTOBlocking(Urls.CHATROOM_REPORT_ROOM, HttpAPI.map("room_id", room.room_id),
                new HttpAPI.Listener<BaseDto>() {
                    // Only success is handled here; on failure nothing is shown by this listener.
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                        // The toast uses the application context, not the activity that started
                        // the report.
                        ToastUtil.showToast(SameApplication.getAppContext(), R.string.chatroom_report_success, Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The top panel is put in place before the event is posted.
        initRoomTopFragment();
        // 通知等待页：聊天室的聊天页已打开，等待页随之关闭
        EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.SHOW_CHATROOM_MSG_ACTIVITY, null));
    }

    /**
     * 聊天页对讨论组隐藏了顶部，这里放成员面板；房主放收入面板
     */
    private void initRoomTopFragment() {
        // A manager gets the income panel and everyone else gets the member list; catalogId is
        // null because only SAVE_CONACT uses it.
        ChatTopAbstractFragment.ChatTopType type = ChatServiceManager.getInstance().isRoomManagerMySelf()
                ? ChatTopAbstractFragment.ChatTopType.ROOM_MANAGER : ChatTopAbstractFragment.ChatTopType.USER_LIST;
        // Replacing under the tag "top" keeps a single panel in the container;
        // commitAllowingStateLoss does not throw if the activity state was already saved.
        getFragmentManager().beginTransaction().replace(R.id.chat_top_fragment_container,
                ChatTopAbstractFragment.create(type, null), "top").commitAllowingStateLoss();
        // The container is made visible here because the chat page hides it for discussion groups.
        findViewById(R.id.chat_top_fragment_container).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        // Without an action bar no custom bar is set up, and the back, leave and more buttons do
        // not exist.
        if (actionBar == null) {
            return;
        }
        // Showing only DISPLAY_SHOW_CUSTOM drops the default title and home views, leaving just
        // the custom layout.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_action_bar_chat_room);
        View view = actionBar.getCustomView();
        TextView leftTv = (TextView) view.findViewById(R.id.action_bar_left_tv);
        leftTv.setText(R.string.tv_go_back);
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // Back only closes the page; the user stays in the room.
                finish();
            }
        });
        ((TextView) view.findViewById(R.id.action_bar_title_tv)).setText(getBaseTitle());
        view.findViewById(R.id.action_bar_right_two_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // 离开成功后当前房间变为空，onEventMainThread 会关闭本页
                ChatServiceManager.getInstance().leaveRoom(null, ChatRoomActivity.this);
            }
        });
        view.findViewById(R.id.action_bar_right_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // If there is no current room, null is passed and showMoreChatroomDialog returns
                // without showing anything.
                showMoreChatroomDialog(ChatRoomActivity.this, ChatServiceManager.getInstance().getCurrentRoom());
            }
        });
    }

    /**
     * 聊天页在 onCreate 里把自己注册到 EventBus，这个方法随之收到聊天室事件
     */
    public void onEventMainThread(ChatRoomEvent event) {
        switch (event.mType) {
            case CURRENT_CHATROOM_CHANGED:
                // The room id is a String and the chat id is a long, so they are compared as text;
                // for example room "1024" against chat id 1024 keeps the page, while null (left or
                // kicked) or "2048" closes it.
                String roomId = ChatServiceManager.getInstance().getCurrentRoomId();
                if (roomId == null || !roomId.equals(String.valueOf(getChatId()))) {
                    LogUtils.i(TAG, "当前聊天室已变，关闭 " + getChatId());
                    finish();
                }
                break;
            case SHOW_CHATROOM_WAITING_ACTIVITY:
                LogUtils.i(TAG, "chatroom msg activity 不能和 waiting activity 共存");
                finish();
                break;
            case SHOW_CHATROOM_SHUTDOWN:
                // 聊天室整体关闭：清掉当前房间，入口也隐藏
                ChatServiceManager.getInstance().shutdownChatroom();
                ToastUtil.showToast(SameApplication.getAppContext(), R.string.chatroom_shutdown, Toast.LENGTH_SHORT);
                finish();
                break;
            default:
                break;
        }
    }
}
