/*
 * Runs the channel-creation flow in one fragment container, swapping between a type chooser, a
 * card-mode chooser and the creation form. doTransaction replaces the fragment and sets the left
 * action-bar text to name the new step. It also records the current step and, for the form, the
 * step it was opened from. onBackPressed and the left text use these states to move back one step.
 */
package com.nortarix.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;

/**
 * Create new channel.
 * create card channel.
 */
public class CreateNewChannelActivity extends BaseActivity {

    /**
     * Flow steps stored in mCurrentState and mOldState.
     */
    public static final int STATE_CHOOSE_CHANNEL_TYPE = 0;
    public static final int STATE_CREATE_NEW_CHANNEL = 1;
    public static final int STATE_CHOOSE_CARD_MODE = 2;

    private TextView mGoBackTv;
    private FragmentManager mFragmentMgr;
    private Fragment mFragment;

    private String mChannelName = "";
    private int mCurrentState = STATE_CHOOSE_CHANNEL_TYPE;
    /**
     * The step the form was opened from, so back from the form can return to the card-mode
     * chooser; it is reset to -1 whenever a chooser is shown.
     */
    private int mOldState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_channel);

        // Only channel_name is read here, but the whole extras bundle is still passed to the
        // fragments as arguments.
        if (getIntent().getExtras() != null) {
            mChannelName = getIntent().getExtras().getString("channel_name");
        }

        initUI();
    }

    private void initUI() {

        mGoBackTv = getBaseLeftTextView();
        if (mCurrentState == STATE_CHOOSE_CHANNEL_TYPE) {
            mGoBackTv.setText(R.string.tv_go_back);
        } else {
            mGoBackTv.setText(R.string.tv_channel_cate);
        }
        mGoBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                // The left text doubles as state: while it reads the go-back label the screen
                // closes, otherwise the flow restarts at the type chooser with the intent's
                // extras.
                if (getString(R.string.tv_go_back).equals(mGoBackTv.getText())) {
                    finish();
                } else {
                    mCurrentState = STATE_CHOOSE_CHANNEL_TYPE;
                    doTransaction(STATE_CHOOSE_CHANNEL_TYPE, getIntent().getExtras());
                }
            }
        });

        doTransaction(mCurrentState, getIntent().getExtras());
    }

    public void doTransaction(int state, Bundle arguments) {
        // Label example: state 0 shows the go-back label, state 2 the card-mode label, and state 1
        // or any other value the create-channel label.
        mGoBackTv.setText(state == STATE_CHOOSE_CHANNEL_TYPE ?
                R.string.tv_go_back :
                state == STATE_CHOOSE_CARD_MODE ?
                        R.string.tv_choose_card_mode : R.string.tv_create_channel);

        mFragmentMgr = getFragmentManager();
        FragmentTransaction transaction = mFragmentMgr.beginTransaction();

        if (state == STATE_CHOOSE_CHANNEL_TYPE) {
            mOldState = -1;
            mFragment = new ChooseNewChannelTypeFragment();
        } else if (state == STATE_CHOOSE_CARD_MODE){
            mOldState = -1;
            mFragment = new ChooseNewCardChannelModeFragment();
        } else {
            // mOldState is copied before mCurrentState is overwritten below, so it holds the step
            // that opened the form.
            mOldState = mCurrentState;
            mFragment = new CreateNewChannelFragment();
        }
        mCurrentState = state;
        if (arguments != null) {
            mFragment.setArguments(arguments);
        }
        transaction.replace(R.id.create_new_channel_fragment, mFragment);
        // The type-chooser transaction is added to the back stack only while the stack is empty;
        // later transactions just replace the fragment.
        if (state == STATE_CHOOSE_CHANNEL_TYPE && mFragmentMgr.getBackStackEntryCount() == 0) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back walks the flow in reverse and reuses the current fragment's arguments: card-mode
        // goes to type, and the form goes to card-mode if it was opened from there, otherwise to
        // type. super.onBackPressed is never called, so the fragment back stack is not popped
        // here.
        if (mCurrentState == STATE_CHOOSE_CHANNEL_TYPE) {
            finish();
        } else if (mCurrentState == STATE_CHOOSE_CARD_MODE) {
            doTransaction(STATE_CHOOSE_CHANNEL_TYPE, mFragment.getArguments());
        } else if (mCurrentState == STATE_CREATE_NEW_CHANNEL
                && mOldState == STATE_CHOOSE_CARD_MODE) {
            doTransaction(STATE_CHOOSE_CARD_MODE, mFragment.getArguments());
        } else if (mCurrentState == STATE_CREATE_NEW_CHANNEL) {
            doTransaction(STATE_CHOOSE_CHANNEL_TYPE, mFragment.getArguments());
        }
    }
}
