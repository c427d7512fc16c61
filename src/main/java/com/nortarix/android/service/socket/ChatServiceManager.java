/*
 * Keeps the app's single chat-room state: the room the user is in, and an entrance state (hidden,
 * ready, open) derived from a server config. Room requests go through one shared HTTP helper.
 * Create, update and enter calls pass a non-null returned room to setCurrentChatroom, which keeps
 * the unread count for the same room and posts CURRENT_CHATROOM_CHANGED on the EventBus. The
 * entrance state is worked out from the config's opening hours. A Handler reruns that calculation
 * at the next boundary and posts CHATROOM_ENTRANCE_CHANGED whenever the value differs.
 * fetchChatroomConfig must succeed before any state other than hidden is reported.
 */
package com.nortarix.android.service.socket;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortarix.android.activity.ChatRoomActivity;
import com.nortarix.android.activity.ChatRoomInviteWaitingActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.bean.IncomeDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ChatServiceManager {
    private static final String TAG = ChatServiceManager.class.getSimpleName();

    /**
     * Built eagerly when the class loads, so every caller shares one instance and its fields.
     */
    private static ChatServiceManager ourInstance = new ChatServiceManager();
    private ChatService mService;
    private boolean mServiceBound = false;

    public static ChatServiceManager getInstance() {
        return ourInstance;
    }

    private ChatServiceManager() {
    }

    // http

    private ChatroomDtoCluster.Chatroom currentRoom;

    /**
     * One helper serves every request; the enter and leave calls point its context at the given
     * activity through setContext before posting.
     */
    private HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(SameApplication.getAppContext());

    public static final int CHATROOM_IS_HIDDEN = 0;
    public static final int CHATROOM_IS_READY = 1;
    public static final int CHATROOM_IS_OPEN = 2;
    /**
     * Last computed entrance state; it changes only together with a CHATROOM_ENTRANCE_CHANGED
     * post, which is how listeners learn of a new value.
     */
    private int chatroomEntranceType = CHATROOM_IS_HIDDEN;
    /**
     * Stays null until fetchChatroomConfig succeeds, and initManager sets it back to null; while
     * it is null the entrance reads as hidden.
     */
    private ChatroomDtoCluster.ChatroomServerConfig mChatroomConfigDto = null;
    public ChatroomDtoCluster.ChatroomServerConfig getChatroomConfigDto() { return mChatroomConfigDto; }
    /**
     * Resets for a fresh session. With the config gone, a pending scheduled recalculation computes
     * hidden and does not reschedule, and the event fires only if the state was not already
     * hidden.
     */
    public void initManager() {
        mChatroomConfigDto = null;
        if (chatroomEntranceType != CHATROOM_IS_HIDDEN) {
            chatroomEntranceType = CHATROOM_IS_HIDDEN;
            EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.CHATROOM_ENTRANCE_CHANGED, null));
        }
    }
    /**
     * The null check wins over the stored value, so before the first fetch or right after
     * initManager this returns hidden.
     */
    public int getChatroomEntranceType() {
        if (mChatroomConfigDto == null) return CHATROOM_IS_HIDDEN;
        return chatroomEntranceType;
    }

    /**
     * Sends the user id with a null listener, so the outcome of the call is not observed here.
     */
    public void enterClub() {
        mHttp.postEmptyDTOTransparent(
                ":chatroom:/imagent/chatroom/iamcoming",
                mHttp.map("user_id", "" + LocalUserInfoUtils.getSharedInstance().getUserId()),
                null);
    }
    /**
     * Does nothing when logged out. On success it stores the config, recomputes the entrance state
     * (which also schedules the next check), posts a change event only if the state differs, then
     * runs completion; on failure the old config stays and completion is not run.
     */
    public void fetchChatroomConfig(final Runnable completion) {
        if (LocalUserInfoUtils.isLogin()) {
            mHttp.getDTO(String.format(":chatroom:/imagent/chatroom/getconfig?user_id=%s", LocalUserInfoUtils.getSharedInstance().getUserId()), ChatroomDtoCluster.ChatroomServerConfig.class, new HttpAPI.Listener<ChatroomDtoCluster.ChatroomServerConfig>() {
                @Override
                public void onSuccess(ChatroomDtoCluster.ChatroomServerConfig result, String message) {
                    super.onSuccess(result, message);
                    mChatroomConfigDto = result;

                    int calcedChatroomEntranceType = calcChatroomEntranceTypeAndStartNextSchedule();
                    if (calcedChatroomEntranceType != chatroomEntranceType) {
                        chatroomEntranceType = calcedChatroomEntranceType;
                        EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.CHATROOM_ENTRANCE_CHANGED, null));
                    }
                    LogUtils.i(TAG, "已获取到 chatroom config: " + mChatroomConfigDto.toString());
                    if (completion != null) completion.run();
                }

                @Override
                public void onFail(int code, String msg) {
                    super.onFail(code, msg);
                }
            });
        }
    }

    /**
     * Shares the instance lock with setCurrentChatroom, which is where the room is swapped.
     */
    public synchronized ChatroomDtoCluster.Chatroom getCurrentRoom() {
        return currentRoom;
    }

    public synchronized String getCurrentRoomId() {
        // Null when no room is current.
        return currentRoom == null ? null : currentRoom.room_id;
    }

    /**
     * Zero until the config has been fetched.
     */
    public int getRoomCapacity() {
        return mChatroomConfigDto == null ? 0 : mChatroomConfigDto.room_capacity;
    }

    /**
     * Makes the given room current and opens it at once; showRoomWithActivity picks between the
     * room screen and the invite waiting screen by the room's lock field.
     */
    public synchronized void resetCurrentChatroomAndShow(ChatroomDtoCluster.Chatroom chatroom, Activity activity) {
        setCurrentChatroom(chatroom, null);
        showRoomWithActivity(chatroom, activity);
        // the room came without its member list, so fetch the full room info
        if ((chatroom.userlist == null || chatroom.userlist.size() <= 0)) {
            // Asks for the full room and lets queryRoomInfo replace the current room with it when
            // the answer arrives.
            getInstance().queryRoomInfo(chatroom.room_id, true/*refresh current room*/, null);
        }
    }
    /**
     * Sends the caller's params as they are. A non-null room from the server becomes the current
     * room before the listener hears of success, so getCurrentRoom already returns it inside the
     * listener.
     */
    public void createRoom(HashMap<String, String> params, final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener) {
        mHttp.postDTOBlocking(
                ":chatroom:/imagent/chatroom/createroom",
                params,
                ChatroomDtoCluster.Chatroom.class,
                new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                    @Override
                    public void onSuccess(ChatroomDtoCluster.Chatroom result, String message) {
                        super.onSuccess(result, message);
                        if (result != null) {
                            setCurrentChatroom(result, null);
                            LogUtils.i(TAG, "已创建房间 " + result);
                            if (listener != null) {
                                listener.onSuccess(result, message);
                            }
                        } else if (listener != null) {
                            // A null body on success is reported to the caller as failure code
                            // ERROR_CODE_INVALID_RESULT.
                            listener.onFail(HttpAPI.ERROR_CODE_INVALID_RESULT, message);
                        }
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        super.onFail(code, msg);
                        if (listener != null) {
                            listener.onFail(code, msg);
                        }
                    }
                });
    }

    /**
     * Same flow as createRoom against the update endpoint: a non-null room replaces the current
     * room first, and a null one reaches the listener as ERROR_CODE_INVALID_RESULT.
     */
    public void updateChatRoom(HashMap<String, String> params, final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener) {
        mHttp.postDTOBlocking(
                ":chatroom:/imagent/chatroom/updateroominfo",
                params,
                ChatroomDtoCluster.Chatroom.class,
                new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                    @Override
                    public void onSuccess(ChatroomDtoCluster.Chatroom result, String message) {
                        super.onSuccess(result, message);
                        if (result != null) {
                            setCurrentChatroom(result, null);
                            LogUtils.i(TAG, "已更新房间 " + result);
                            if (listener != null) {
                                listener.onSuccess(result, message);
                            }
                        } else if (listener != null) {
                            listener.onFail(HttpAPI.ERROR_CODE_INVALID_RESULT, message);
                        }
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        super.onFail(code, msg);
                        if (listener != null) {
                            listener.onFail(code, msg);
                        }
                    }
                });
    }

    /**
     * Does nothing when logged out, and then the listener is never called. The returned room
     * becomes current even when the activity is gone, but the room screen opens only for a live
     * activity.
     */
    public void enterChatroomByTopicId(String topicId, final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener, final Activity activity) {

        if (LocalUserInfoUtils.isLogin()) {
            if (activity != null) {
                // Only a non-null activity replaces the helper's context; otherwise whatever
                // context it already holds is used.
                mHttp.setContext(activity);
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("topic_id", topicId);
            params.put("user_id", "" + LocalUserInfoUtils.getSharedInstance().getUserId());
            mHttp.postDTOBlocking(
                    ":chatroom:/imagent/chatroom/enterbytopic",
                    params,
                    ChatroomDtoCluster.Chatroom.class,
                    new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                        @Override
                        public void onSuccess(ChatroomDtoCluster.Chatroom result, String msg) {
                            super.onSuccess(result, msg);
                            if (result != null) {
                                setCurrentChatroom(result, null);
                                // For a null or finishing activity the screen is skipped, yet the
                                // room stays current and the listener still gets success.
                                if (activity != null && !activity.isFinishing()) {
                                    showRoomWithActivity(result, activity);
                                    LogUtils.i(TAG, "enter room : " + result);
                                } else {
                                    LogUtils.i(TAG, "enter room failed : activity == null ||  activity.isFinishing()");
                                }
                                if (listener != null) {
                                    listener.onSuccess(result, msg);
                                }
                            } else if (listener != null) {
                                listener.onFail(HttpAPI.ERROR_CODE_INVALID_RESULT, msg);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            super.onFail(code, msg);
                            if (listener != null) {
                                listener.onFail(code, msg);
                            }
                            else if (msg==null){
                                ToastUtil.showToast(SameApplication.getAppContext(),"无法进入聊天室",Toast.LENGTH_LONG);

                            }
                        }
                    });
        }
    }

    /**
     * Like enterChatroomByTopicId but with caller-built params and no login check; passing
     * openActivity false joins the room without showing it, as reEnterCurrentRoom can request.
     */
    public void enterChatRoom(final boolean openActivity, HashMap<String, String> params, final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener, final Activity activity) {

        LogUtils.d(TAG, "enterChatRoom:" + ((params == null) ? "params == null" : GsonHelper.getGson().toJson(params)));
        // The activity is set as context unconditionally, even when it is null.
        mHttp.setContext(activity);
        mHttp.postDTOBlocking(
                ":chatroom:/imagent/chatroom/enter",
                params,
                ChatroomDtoCluster.Chatroom.class,
                new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                    @Override
                    public void onSuccess(ChatroomDtoCluster.Chatroom result, String msg) {
                        super.onSuccess(result, msg);
                        if (result != null) {
                            setCurrentChatroom(result, null);
                            if (activity != null && !activity.isFinishing()) {
                                if (openActivity) {
                                    showRoomWithActivity(result, activity);
                                    LogUtils.i(TAG, "enter room : " + result);
                                }
                            } else {
                                LogUtils.i(TAG, "enter room failed : activity == null ||  activity.isFinishing()");
                            }
                            if (listener != null) {
                                listener.onSuccess(result, msg);
                            }
                        } else if (listener != null) {
                            listener.onFail(HttpAPI.ERROR_CODE_INVALID_RESULT, msg);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        super.onFail(code, msg);
                        if (listener != null) {
                            listener.onFail(code, msg);
                        }
                        else if (msg==null){
                            ToastUtil.showToast(SameApplication.getAppContext(),"无法进入聊天室",Toast.LENGTH_LONG);

                        }
                        // Code 603 also clears the current room, after the listener or toast has
                        // run, which posts CURRENT_CHATROOM_CHANGED.
                        if (code == 603){
                            setCurrentChatroom(null,null);

                        }
                    }
                });
    }

    /**
     * No-op without a current room. Rebuilds the enter params from the logged-in user id and the
     * current room id, and uses the application's current activity for any screen it opens.
     */
    public void reEnterCurrentRoom(boolean openActvitiy, final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener) {
        if (currentRoom != null) {
            LogUtils.i(TAG, "准备重新进入当前房间 " + currentRoom.room_id + " " + currentRoom.topic);
            enterChatRoom(openActvitiy, (HashMap<String, String>)HttpAPI.map("user_id", LocalUserInfoUtils.getSharedInstance().getUserIdString(), "room_id", currentRoom.room_id), listener, SameApplication.getInstance().getCurrentActivity());
        }
    }

    /**
     * Shortcut that always opens the room screen again.
     */
    public void reEnterCurrentRoom(final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener) {
        reEnterCurrentRoom(true, listener);
    }

    /**
     * Clears the room without a toast and hides the entrance. The config is kept, so a later
     * scheduled recalculation or config fetch can set the state again.
     */
    public void shutdownChatroom() {
        setCurrentChatroom(null, null);
        if (chatroomEntranceType != CHATROOM_IS_HIDDEN) {
            chatroomEntranceType = CHATROOM_IS_HIDDEN;
            EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.CHATROOM_ENTRANCE_CHANGED, null));
        }
    }

    /**
     * Clears the room and shows a fixed toast text.
     */
    public void kickOutRoom() {
        setCurrentChatroom(null, "被房主踢出聊天室");
    }

    /**
     * Sends no params. On success the room is cleared and the server message, if any, is toasted;
     * on failure the current room is left as it is.
     */
    public void leaveRoom(final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener, Activity activity) {
        mHttp.setContext(activity);
        mHttp.postDTOBlocking(
                ":chatroom:/imagent/chatroom/leavingroom",
                null,
                ChatroomDtoCluster.Chatroom.class,
                new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                    @Override
                    public void onSuccess(ChatroomDtoCluster.Chatroom result, String message) {
                        super.onSuccess(result, message);
                        setCurrentChatroom(null, message);
                        if (listener != null) {
                            listener.onSuccess(result, message);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        super.onFail(code, msg);
                        if (listener != null) {
                            listener.onFail(code, msg);
                        }
                    }
                });
    }

    /**
     * Replaces the current room with fresh server data; nothing happens when there is no current
     * room.
     */
    public void refreshCurrentRoom() {
        if (currentRoom != null) queryRoomInfo(currentRoom.room_id, true, null);
    }
    /**
     * A null or empty roomId sends nothing and never calls the listener. With isRefreshCurrentRoom
     * the result, even a null one, becomes current and a non-null message is toasted; otherwise
     * the current room is untouched.
     */
    public void queryRoomInfo(String roomId, final boolean isRefreshCurrentRoom, final HttpAPI.Listener<ChatroomDtoCluster.Chatroom> listener) {
        if (! TextUtils.isEmpty(roomId)) {
            mHttp.getDTO(String.format(":chatroom:/imagent/chatroom/queryroominfo?room_id=%s", roomId), ChatroomDtoCluster.Chatroom.class, new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>() {
                @Override
                public void onSuccess(ChatroomDtoCluster.Chatroom result, String message) {
                    super.onSuccess(result, message);
                    if (isRefreshCurrentRoom) {
                        setCurrentChatroom(result, message);
                    }
                    if (listener != null) {
                        listener.onSuccess(result, message);
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    super.onFail(code, msg);
                    if (listener != null) {
                        listener.onFail(code, msg);
                    }
                }
            });
        }
    }

    /**
     * A lock value above zero starts the invite waiting screen, whose intent carries no room; zero
     * or below opens the room screen with the room.
     */
    public void showRoomWithActivity(ChatroomDtoCluster.Chatroom room, Activity activity) {
        if (room.lock <= 0) {
            ChatRoomActivity.startChatroom(activity,room);
        }
        else {
            Intent intent = new Intent(activity, ChatRoomInviteWaitingActivity.class);
            activity.startActivity(intent);

        }
    }

    // private methods

    private synchronized void setCurrentChatroom(ChatroomDtoCluster.Chatroom chatroom, String leaveRoomMessage) {
        // When the new object is the same room by id, the current object's unread count is copied
        // onto it, so a refresh does not replace that count with the server's value.
        if (chatroom != null && currentRoom != null && TextUtils.equals(chatroom.room_id, currentRoom.room_id)) {
            LogUtils.i(TAG, chatroom.topic + " 有未读消息数 " + currentRoom.unread);
            chatroom.unread = currentRoom.unread;
        }
        currentRoom = chatroom;
        if (leaveRoomMessage != null) ToastUtil.showToast(SameApplication.getAppContext(), leaveRoomMessage, Toast.LENGTH_LONG);
        // Posted on every call, including null to null or the same room again, so listeners can
        // see repeats.
        EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.CURRENT_CHATROOM_CHANGED, null));
    }

    /**
     * new Handler() binds to the looper of the thread that creates the singleton, so scheduled
     * recalculations run on that thread.
     */
    private Handler mCalculateHandler = new Handler();
    /**
     * Timer callback: recomputes, which also schedules the following run, and posts
     * CHATROOM_ENTRANCE_CHANGED only when the value really changes.
     */
    private Runnable mCalculateEntranceRunnable = new Runnable() {
        @Override
        public void run() {
            int calcedChatroomEntranceType = calcChatroomEntranceTypeAndStartNextSchedule();
            if (calcedChatroomEntranceType != chatroomEntranceType) {
                chatroomEntranceType = calcedChatroomEntranceType;
                EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.CHATROOM_ENTRANCE_CHANGED, null));
            }
        }
    };
    // Works out the entrance state from the configured opening hours (Asia/Shanghai)
    // and schedules the next recalculation at the next state change.
    private int calcChatroomEntranceTypeAndStartNextSchedule() {
        // No config or is_ready at or below zero gives hidden, and is_open above zero forces open;
        // these branches schedule nothing and leave any pending check in place.
        int calcedChatroomEntranceType = CHATROOM_IS_HIDDEN;
        if (mChatroomConfigDto == null) {
            calcedChatroomEntranceType = CHATROOM_IS_HIDDEN;
        } else if (mChatroomConfigDto.is_ready <= 0) {
            calcedChatroomEntranceType = CHATROOM_IS_HIDDEN;
        } else if (mChatroomConfigDto.is_open > 0) {
            calcedChatroomEntranceType = CHATROOM_IS_OPEN;
        } else {
            String todayStartHour = mChatroomConfigDto.open_at;
            String todayEndHour = mChatroomConfigDto.close_at;
            boolean crossDay = false;
            // HH:mm becomes a number used only for ordering: 20:00 gives 2000 and 02:00 gives 200,
            // so open greater than close marks a window that crosses midnight.
            Integer iOpen = Integer.valueOf(todayStartHour.replaceAll(":", ""));
            Integer iClose = Integer.valueOf(todayEndHour.replaceAll(":", ""));
            if (iOpen > iClose) {
                crossDay = true;
            }
            LogUtils.i(TAG, todayStartHour + " ~ " + todayEndHour + " crossDay: " + crossDay);
            // kk is the 1 to 24 hour field; both formats use Asia/Shanghai, so today's date string
            // and the parsed times agree whatever the device time zone is.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
            try {
                Date now = new Date();
                SimpleDateFormat dateSDF = new SimpleDateFormat("dd/MM/yyyy");
                dateSDF.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                String todayDateStr = dateSDF.format(now);
                LogUtils.i(TAG, "Now " + now + " (Asia/Shanghai) is " + todayDateStr);

                // Both bounds are first pinned to today's date in that zone and then shifted below
                // as needed.
                Date todayCloseDate = sdf.parse(todayDateStr + " " + todayEndHour);
                Date todayOpenDate = sdf.parse(todayDateStr + " " + todayStartHour);

                LogUtils.i(TAG, "now " + now + " open_at " + todayOpenDate + " close_at " + todayCloseDate);

                // Cross-midnight example, open 20:00 and close 02:00: at 23:00 now is past both,
                // so close moves to tomorrow 02:00; at 10:00 now lies between them, so close moves
                // to tomorrow and the window is still ahead; at 01:00 now is before both, so open
                // moves to yesterday 20:00 and now falls inside.
                if (crossDay) {
                    boolean moveCloseToNextDay = false;
                    boolean moveOpenToPrevDay = false;
                    if (now.after(todayOpenDate) && now.after(todayCloseDate)) {
                        moveCloseToNextDay = true;
                    } else if (now.before(todayOpenDate) && now.after(todayCloseDate)) {
                        moveCloseToNextDay = true;
                    } else if (now.before(todayCloseDate) && now.before(todayOpenDate)) {
                        moveOpenToPrevDay = true;
                    } else if (now.before(todayOpenDate) && now.after(todayCloseDate)) {
                        moveCloseToNextDay = true;
                    } else {
                        LogUtils.i(TAG,"居然有未处理的情况，有bug……");
                    }
                    if (moveCloseToNextDay) {
                        todayCloseDate = addDays(todayCloseDate, 1);
                        LogUtils.i(TAG, "CLOSE往后挪一天 "+todayCloseDate);
                    }
                    if (moveOpenToPrevDay) {
                        todayOpenDate = addDays(todayOpenDate, -1);
                        LogUtils.i(TAG, "OPEN往前挪一天 "+todayOpenDate);
                    }
                } else if (!now.before(todayCloseDate)) {
                    // today's window is over, so compare with tomorrow's window
                    todayOpenDate = addDays(todayOpenDate, 1);
                    // Example, a 09:00 to 21:00 window checked at 22:00 becomes tomorrow 09:00 to
                    // 21:00, with ready at tomorrow 08:00.
                    todayCloseDate = addDays(todayCloseDate, 1);
                }

                // the entrance becomes "ready" one hour before opening
                Calendar readyCalendar = Calendar.getInstance();
                readyCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                readyCalendar.setTime(todayOpenDate);
                // Example, open at 20:00 gives ready at 19:00, on whichever day open was moved to.
                readyCalendar.add(Calendar.HOUR, -1);
                Date todayReadyDate = new Date(readyCalendar.getTimeInMillis());
                LogUtils.i(TAG, "今天聊天室 ready : " + todayReadyDate);
                LogUtils.i(TAG, "now " + now + " open_at " + todayOpenDate + " close_at " + todayCloseDate);


                Date nextCheckDate;
                // Open lasts until close, ready covers the hour before open, and any other time is
                // hidden; each branch takes the instant at which its state next changes as the
                // next check.
                if (now.after(todayOpenDate) && todayCloseDate.after(now)) {
                    calcedChatroomEntranceType = CHATROOM_IS_OPEN;
                    nextCheckDate = todayCloseDate;
                } else if (now.before(todayOpenDate) && now.after(todayReadyDate)) {
                    calcedChatroomEntranceType = CHATROOM_IS_READY;
                    nextCheckDate = todayOpenDate;
                } else {
                    calcedChatroomEntranceType = CHATROOM_IS_HIDDEN;
                    nextCheckDate = todayReadyDate;
                }
                LogUtils.i(TAG, "聊天室开放情况 " + calcedChatroomEntranceType + " 下次检查开放时间是 " + nextCheckDate);

                // Any pending check is dropped first, so at most one recalculation is queued; a
                // gap of zero or less schedules nothing.
                mCalculateHandler.removeCallbacks(mCalculateEntranceRunnable);
                long diffInMs = nextCheckDate.getTime() - now.getTime();
                if (diffInMs > 0) {
                    mCalculateHandler.postDelayed(mCalculateEntranceRunnable, diffInMs);
                }

            } catch (ParseException e) {
                // A time string that does not parse cancels scheduling and leaves the result
                // hidden.
                LogUtils.i(TAG, "Parse Chatroom time error: " + e);
                mCalculateHandler.removeCallbacks(mCalculateEntranceRunnable);
            }
        }
        return calcedChatroomEntranceType;
    }

    // The date moved by whole days in Asia/Shanghai time.
    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTime(date);
        // Adding calendar days in that zone keeps the wall-clock time, e.g. 02:00 today becomes
        // 02:00 tomorrow.
        c.add(Calendar.DATE, days);
        return new Date(c.getTimeInMillis());
    }

    /**
     * The listener is told first, then a non-null result's my_income is posted as
     * ROOM_MANAGER_INCOME on the EventBus; failures reach only the listener.
     */
    public void fetchRoomManagerIncome(final HttpAPI.Listener<IncomeDto> listener) {
        mHttp.getDTO(":chatroom:/imuser/myIncome", IncomeDto.class, new HttpAPI.Listener<IncomeDto>() {
            @Override
            public void onSuccess(IncomeDto result, String message) {
                super.onSuccess(result, message);
                if (listener != null) {
                    listener.onSuccess(result, message);
                }
                if (result != null) {
                    EventBus.getDefault().post(new UserManagerEvent(UserManagerEvent.UserManagerEventType.ROOM_MANAGER_INCOME, result.my_income));
                }
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                if (listener != null) {
                    listener.onFail(code, msg);
                }
            }
        });
    }


    /**
     * True only with a current room and a logged-in user whose id, turned into a string, equals
     * the room's room_manager.
     */
    public boolean isRoomManagerMySelf() {
        return (currentRoom!=null
                && LocalUserInfoUtils.isLogin()
                    &&currentRoom.room_manager.equals(String.valueOf(LocalUserInfoUtils.getSharedInstance().getUserId())));
    }
}
