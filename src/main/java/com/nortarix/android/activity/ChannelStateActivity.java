/*
 * Hosts ChannelStateFragment for the channel id and name taken from the intent. Through
 * UpdateTextListener the fragment controls the text and visibility of the right action-bar text
 * view, whose clicks it also handles. Each resume enters the chat channel.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.service.socket.ChatServiceController;

public class ChannelStateActivity extends BaseActivity {

    private TextView mRightTv;
    private String mChannelId;
    private String mChannelName;
    private ChannelStateFragment mContentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_state);
        mRightTv = getBaseRightTextView();
        mRightTv.setText(R.string.tv_channel_settings);
        mRightTv.setTextColor(getResources().getColor(R.color.text_blue));
        // Hidden until the fragment calls updateVisibility.
        mRightTv.setVisibility(View.GONE);
        mChannelId = getIntent().getStringExtra("channel_id");
        mChannelName = getIntent().getStringExtra("channel_name");
        mContentFragment = new ChannelStateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", mChannelId);
        bundle.putString("channel_name", mChannelName);
        mContentFragment.setArguments(bundle);
        mContentFragment.setUpdateRightTextListener(new UpdateTextListener() {
            @Override
            public void updateText(String text) {
                // Guards against a callback arriving when there is no right text view.
                if (null == mRightTv) {
                    return;
                }
                mRightTv.setText(text);
            }

            @Override
            public void updateVisibility(int visibility) {
                if (null == mRightTv) {
                    return;
                }
                mRightTv.setVisibility(visibility);
            }
        });
        // Clicks on the right text go to the fragment's click handling.
        mRightTv.setOnClickListener(mContentFragment);
        if (mContentFragment != null) {
            // commitAllowingStateLoss lets the transaction go through even if state has already
            // been saved.
            getFragmentManager().beginTransaction().replace(R.id.channel_state_ft_content,
                    mContentFragment, "content").commitAllowingStateLoss();
        }
    }

    /**
     * Callbacks the fragment uses to change the host's right action-bar text.
     */
    public interface UpdateTextListener {

        void updateText(String text);

        void updateVisibility(int visibility);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Parses the id string on every resume, so the "channel_id" extra must be numeric.
        ChatServiceController.enterChannel(Long.parseLong(mChannelId));
    }

    @Override
    protected String getBaseTitle() {
        return mChannelName;
    }

}
