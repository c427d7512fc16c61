/*
 * Provides a screen for creating a chat room or editing an existing one, collecting everything
 * into one Chatroom object built from the launch extras, the topic and description fields and an
 * uploaded avatar. onCreate fills that object, then initUI binds the views and adds watchers that
 * keep it in sync with the inputs. updateCreateBtn enables the submit button only while both topic
 * and icon are non-empty. Tapping the avatar requests a camera or gallery image, whose callback
 * uploads the thumbnail and stores the returned URL as the icon. Submitting calls
 * ChatServiceManager's update when a room id is present and create otherwise, and a receiver
 * registered in onCreate and removed in onDestroy refreshes the avatar view.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.HashMap;

public class CreateNewChatRoomActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Avatar size in dp. It is converted to pixels with dip2px and passed as both width and height
     * when formatting avatar image URLs.
     */
    public static final int AVATAR_IMAGEVIEW_WIDTH = 115;
    /**
     * Action handled by mAvatarSetReceiver, which then shows
     * Abstract.UPDATED_CHATT_ROOM_AVATRA_BITMAP in the avatar view if that bitmap is non-null.
     */
    public static final String ACTION_CHAT_ROOM_SETTING_AVATAR_SUCCESS = "com.nortarix.android.ACTION_CHAT_ROOM_SET_AVATAR_SUCCESS";

    private RoundedCornerNetworkImageView mAvatarRniv;

    private EditText mEditTopic;
    private EditText mEditDesc;
    private Button mBtnCreate;

    /**
     * Working copy of the room. The text watchers and the upload callback write to it, and the
     * submit handler reads it. An empty room_id means create mode, and a non-empty one means
     * update mode.
     */
    private ChatroomDtoCluster.Chatroom mChatroom;

    /**
     * Last thumbnail that passed the size check. It is only assigned and shown in the avatar view
     * here.
     */
    private Bitmap mBitmap;

    /**
     * With a null chatroom no extras are added, so onCreate reads all four fields as null and the
     * screen opens in create mode.
     */
    public static void start(Activity activity, ChatroomDtoCluster.Chatroom chatroom) {
        Intent intent = new Intent(activity, CreateNewChatRoomActivity.class);
        if(chatroom != null) {
            intent.putExtra("room_id", chatroom.room_id);
            intent.putExtra("topic", chatroom.topic);
            intent.putExtra("desc", chatroom.desc);
            intent.putExtra("icon", chatroom.icon);
        }
        activity.startActivity(intent);
    }

    private static final String TAG = CreateNewChatRoomActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_chat_room);
        ChatroomDtoCluster clusterTemp = new ChatroomDtoCluster();
        // Chatroom is an inner class, so it needs an enclosing ChatroomDtoCluster instance to be
        // constructed.
        mChatroom = clusterTemp.new Chatroom();
        mChatroom.topic = getIntent().getStringExtra("topic");
        mChatroom.room_id = getIntent().getStringExtra("room_id");
        mChatroom.desc = getIntent().getStringExtra("desc");
        mChatroom.icon = getIntent().getStringExtra("icon");
        // initUI must run after mChatroom is filled, because it reads icon, topic and desc to
        // prefill the views and set the button state.
        initUI();
        initReceiver();
    }

    @Override
    protected void onResume() {
        LogUtils.d(TAG, "onResume");
        super.onResume();
        // When neither the extras nor an upload supplied an icon, the user's own avatar URL is
        // used, but only if the login check passes. The button state is not recomputed here, so it
        // catches up on the next topic edit or upload.
        if(TextUtils.isEmpty(mChatroom.icon) && LocalUserInfoUtils.isLoginAndFinshIfNotLogin(this)) {
            mChatroom.icon = LocalUserInfoUtils.getSharedInstance().getUserAvatar();
        }

        // Runs on every resume, so the avatar view is reloaded from the current mChatroom.icon
        // each time the screen returns to the foreground.
        updateRniv(mChatroom.icon);
    }

    private void initUI() {
        mAvatarRniv = (RoundedCornerNetworkImageView) findViewById(R.id.chat_room_avatar_niv);
        // An empty icon skips the network load and leaves the view's default image.
        if(!TextUtils.isEmpty(mChatroom.icon)) {
            mAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(mChatroom.icon, DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH), DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH)), VolleyTool.getInstance(SameApplication.sameApp).getmImageLoader());
        }

        mEditTopic = (EditText) findViewById(R.id.chat_room_create_topic_et);
        mEditDesc = (EditText) findViewById(R.id.chat_room_create_desc_et);


        if(!TextUtils.isEmpty(mChatroom.topic)) {
            // This is set before the watcher is attached, so prefilling does not trigger
            // afterTextChanged.
            mEditTopic.setText(mChatroom.topic);
        }
        if(!TextUtils.isEmpty(mChatroom.desc)) {
            mEditDesc.setText(mChatroom.desc);
        }

        mBtnCreate = (Button) findViewById(R.id.chat_room_create_btn);

        findViewById(R.id.chat_room_avatar_rl).setOnClickListener(this);
        mAvatarRniv.setOnClickListener(this);
        mBtnCreate.setOnClickListener(this);

        // Called once here so the button reflects the prefilled topic and icon, because the
        // watchers below only react to later edits.
        updateCreateBtn();

        mEditTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limits the topic to 10 characters. Calling setText with the shortened text
                // re-enters this callback with length 10, which takes the else branch, so pasting
                // 12 characters stores the first 10 and updates the button.
                if(s.length() > 10) {
                    mEditTopic.setText(s.subSequence(0, 10));
                }else {
                    mChatroom.topic = s.toString();
                    updateCreateBtn();
                }

            }
        });

        mEditDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same truncate-and-reenter pattern with a 30-character limit. The description
                // does not affect the button state, so it only stores the value.
                if(s.length() > 30) {
                    mEditDesc.setText(s.subSequence(0, 30));
                }else {
                    mChatroom.desc = s.toString();
                }

            }
        });
    }

    @Override
    protected void initActionBar() {
        if(getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.layout_action_bar_chat_room);
            getActionBar().getCustomView().findViewById(R.id.action_bar_right_iv).setVisibility(View.GONE);
            getActionBar().getCustomView().findViewById(R.id.action_bar_right_two_iv).setVisibility(View.GONE);

            TextView leftTv = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_left_tv);
            leftTv.setText(R.string.tv_cancel);
            leftTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    finish();
                }
            });

            TextView titleTv = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
            // A non-empty room id in either a serializable "chatroom" extra or the plain "room_id"
            // extra selects the update title. start() only supplies the plain extra.
            ChatroomDtoCluster.Chatroom chatroom = (ChatroomDtoCluster.Chatroom) getIntent().getSerializableExtra("chatroom");
            if( (chatroom != null && ! TextUtils.isEmpty(chatroom.room_id)) || ! TextUtils.isEmpty(getIntent().getStringExtra("room_id"))) {
                titleTv.setText(R.string.update_chat_room);
            } else {
                titleTv.setText(R.string.create_chat_room);
            }

        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.chat_room_avatar_rl:
            case R.id.chat_room_avatar_niv:

                // Asks for a thumbnail, which onRequestedCameraOrGalleryImage checks for size and
                // then uploads.
                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needThumbnail = true;
                options.allowCropToOutsideImage = false;

                requestCameraOrGalleryImage(options);
                break;
            case R.id.chat_room_create_btn: {
                // The button is disabled before the request so repeated taps cannot send it twice,
                // and only the failure callback re-enables it. If the icon/topic check below
                // fails, nothing is sent and the button stays disabled until updateCreateBtn runs
                // again.
                mBtnCreate.setEnabled(false);
                mBtnCreate.setTextColor(getResources().getColor(R.color.chat_room_text_tip));
                HashMap<String, String> params = new HashMap<String, String>();

                // user_id is added only when the login check passes, otherwise the parameters go
                // out without it.
                if(LocalUserInfoUtils.isLoginAndFinshIfNotLogin(this)) {
                    params.put("user_id", String.valueOf(LocalUserInfoUtils.getSharedInstance().getUserId()));
                }


                if(!TextUtils.isEmpty(mChatroom.icon) && !TextUtils.isEmpty(mChatroom.topic)) {
                    params.put("icon", mChatroom.icon);
                    params.put("topic", mChatroom.topic);
                    if(!TextUtils.isEmpty(mChatroom.desc) ) {
                        params.put("desc", mChatroom.desc);
                    }

                    // The message resources are chosen by mode here so the single shared listener
                    // reports create or update results correctly.
                    final int successText;
                    final int failText;
                    if(TextUtils.isEmpty(mChatroom.room_id)) {
                        successText = R.string.create_chat_room_success;
                        failText = R.string.create_chat_room_fail;
                    } else {
                        params.put("room_id", mChatroom.room_id);
                        successText = R.string.update_chat_room_success;
                        failText = R.string.update_chat_room_fail;
                    }

                    HttpAPI.Listener<ChatroomDtoCluster.Chatroom> resultListener = new HttpAPI.Listener<ChatroomDtoCluster.Chatroom>(){
                        @Override
                        public void onSuccess(ChatroomDtoCluster.Chatroom result, String msg) {
                            super.onSuccess(result, msg);
                            Toast.makeText(CreateNewChatRoomActivity.this, successText, Toast.LENGTH_SHORT).show();
                            // On success, opens the returned room and closes this screen.
                            ChatServiceManager.getInstance().showRoomWithActivity(result, CreateNewChatRoomActivity.this);
                            finish();
                        }

                        @Override
                        public void onFail(int statusCode, String msg) {
                            super.onFail(statusCode, msg);
                            Toast.makeText(CreateNewChatRoomActivity.this, failText, Toast.LENGTH_SHORT).show();
                            mBtnCreate.setEnabled(true);
                            mBtnCreate.setTextColor(getResources().getColor(R.color.white));
                        }
                    };

                    // Uses the same empty-room_id test as the message choice above, so the
                    // endpoint and the messages always agree.
                    if(!TextUtils.isEmpty(mChatroom.room_id)) {
                        ChatServiceManager.getInstance().updateChatRoom(params, resultListener);
                    } else {
                        ChatServiceManager.getInstance().createRoom(params, resultListener);
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onRequestedCameraOrGalleryImage(final String fullImagePath, String cropInfo, Bitmap bm, final Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {

        // Thumbnails under 240 px on either side are rejected with a toast. For example, a 300x200
        // image fails on its height.
        if (thumbnailBitmap.getWidth() >= 240 && thumbnailBitmap.getHeight() >= 240) {


            mBitmap = thumbnailBitmap;

            // Shows the chosen image at once, before the upload finishes. mChatroom.icon changes
            // only when the upload succeeds.
            mAvatarRniv.setImageBitmap(mBitmap);

            ToastUtil.showToast(this, getString(R.string.toast_start_upload_avatar), Toast.LENGTH_SHORT);
            mHttp.uploadPhoto(thumbnailBitmap, new HttpAPI.Listener<UploadResultDto>() {
                @Override
                public void onSuccess(UploadResultDto o, String msg) {
                    super.onSuccess(o, msg);
                    if (o != null) {
                        // Only the server URL becomes the icon, so a pick alone cannot enable the
                        // create button. A successful upload with a non-null result is required.
                        mChatroom.icon = o.url;
                        updateRniv(mChatroom.icon);
                        ToastUtil.showToast(CreateNewChatRoomActivity.this, getString(R.string.upload_pic_success), Toast.LENGTH_SHORT);
                        // This broadcast also reaches this activity's own receiver, which redraws
                        // the avatar from the shared bitmap.
                        Abstract.broadcastChatRoomSetAvatarSuccess(CreateNewChatRoomActivity.this, thumbnailBitmap);
                        updateCreateBtn();
                    }
                }

                @Override
                public void onFail(int statusCode, String msg) {
                    // Supplies a fallback message before the base handling. For example, status
                    // 500 with an empty message becomes the upload-failed text followed by "
                    // (500)".
                    if (StringUtils.isEmpty(msg)) {
                        msg = getString(R.string.upload_pic_failed) + " (" + statusCode + ")";
                    }
                    super.onFail(statusCode, msg);
                }

            });
        } else {
            Toast.makeText(this, R.string.toast_avatar_too_small, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver();
    }

    /**
     * The enabled state and text colour depend on both topic and icon being non-empty. The label
     * depends only on whether room_id is set.
     */
    private void updateCreateBtn() {
        if(!TextUtils.isEmpty(mChatroom.topic) && !TextUtils.isEmpty(mChatroom.icon)) {
            mBtnCreate.setEnabled(true);
            mBtnCreate.setTextColor(getResources().getColor(R.color.white));
        } else {
            mBtnCreate.setEnabled(false);
            mBtnCreate.setTextColor(getResources().getColor(R.color.chat_room_text_tip));
        }
        if(!TextUtils.isEmpty(mChatroom.room_id)) {
            mBtnCreate.setText(getString(R.string.change_complete));
        } else {
            mBtnCreate.setText(getString(R.string.create));
        }
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CHAT_ROOM_SETTING_AVATAR_SUCCESS);
        getActivity().registerReceiver(mAvatarSetReceiver, filter);
    }

    private void unregisterReceiver() {
        if(mAvatarSetReceiver != null) {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered, so failures are caught and logged instead of crashing onDestroy.
            try {
                getActivity().unregisterReceiver(mAvatarSetReceiver);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected BroadcastReceiver mAvatarSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // The action is compared even though the filter registers only this one action.
            if(i.getAction().equals(ACTION_CHAT_ROOM_SETTING_AVATAR_SUCCESS)) {
                if(Abstract.UPDATED_CHATT_ROOM_AVATRA_BITMAP != null) {
                    mAvatarRniv.setImageBitmap(Abstract.UPDATED_CHATT_ROOM_AVATRA_BITMAP);
                }
            }
        }
    };

    private void updateRniv(String avatarUrl) {
        LogUtils.d(TAG, "updateRniv");
        // The guard covers calls made before initUI has bound the view.
        if(mAvatarRniv != null) {
            mAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(avatarUrl, DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH), DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH)), VolleyTool.getInstance(this).getmImageLoader());
        }
    }
}
