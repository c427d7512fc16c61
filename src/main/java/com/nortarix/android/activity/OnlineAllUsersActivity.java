/*
 * Lists the users currently online in one channel, whose id arrives as the "channel_id" intent
 * extra. onCreate binds an empty adapter to the list, then sends a single GET for that channel's
 * user list. On success the returned users are stored and handed to the adapter. Tapping a row
 * opens UserInfoActivity for the user at that position.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.adapter.OnlineUserNewAdapter;
import com.nortarix.android.bean.OnlineUserListDto;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;

import java.util.List;

public class OnlineAllUsersActivity extends BaseActivity {
    private ListView mAllUsersLv;

    private TextView mLeftTv;

    private TextView mTitleTv;

    private TextView mRightTv;

    private OnlineUserNewAdapter mOnlineAdapter;

    /**
     * Last list received from the server; the click handler looks users up here by row position,
     * so it has to line up with what the adapter shows.
     */
    private List<UserInfo> mOnlineUsers;

    private String mChannelId;

    private HttpAPI.Protocol<OnlineUserListDto> mOnlineUserListProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_all_users);
        // Null when the extra is missing, in which case String.format puts the text "null" into
        // the query.
        mChannelId = getIntent().getStringExtra("channel_id");
        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_nearly_online_users);
    }

    private void initUI() {
        mAllUsersLv = (ListView) findViewById(R.id.online_all_users_lv);
        mOnlineAdapter = new OnlineUserNewAdapter(this);
        mAllUsersLv.setAdapter(mOnlineAdapter);
        mAllUsersLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bounds are checked against the adapter's count before the list is indexed.
                if (position >= 0 && position < mOnlineAdapter.getCount()) {
                    UserInfo user = mOnlineUsers.get(position);
                    Intent i = new Intent(OnlineAllUsersActivity.this, UserInfoActivity.class);
                    // The id is sent as a String through concatenation, whatever type getUserId
                    // returns.
                    i.putExtra("user_id", "" + user.getUserId());
                    startActivity(i);
                }
            }
        });
    }

    private void initProtocol() {
        mOnlineUserListProtocol = mHttp.createGetDTOProtocol(
                HttpUtils_2.backend(String.format("https://im.example/imchannel/list?channel_id=%s", mChannelId)),
                OnlineUserListDto.class,
                new HttpAPI.Listener<OnlineUserListDto>() {
                    @Override
                    public void onSuccess(OnlineUserListDto result, String message) {
                        super.onSuccess(result, message);
                        mOnlineUsers = result.getUsers();
                        // A null or empty result leaves the adapter showing its earlier items,
                        // though mOnlineUsers is still replaced.
                        if (mOnlineUsers != null && mOnlineUsers.size() > 0){
                            mOnlineAdapter.setItems(mOnlineUsers);
                        }
                    }
                });
        mOnlineUserListProtocol.request();
    }
}
