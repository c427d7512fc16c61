/*
 * Hosts a MyLikeMediaFragment that lists liked music or audio and coordinates the action bar with
 * the fragment's edit mode. The boolean extra selects music or audio and defaults to music when it
 * is absent. The fragment calls onEditModeChange, which swaps between the offline-media button and
 * the Done text, and Done or the back key ask the fragment to leave edit mode. While the activity
 * is started it is registered on the default EventBus, and download start and finish events
 * recompute the offline button's visibility.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.service.DownloadService;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.imageview.HighlightImageButton;

import de.greenrobot.event.EventBus;

public class MyLikeMusicActivity extends BaseActivity implements MyLikeMediaFragment.OnFragmentInteractionListener {
    private static final String TAG = "MyLikeMusicActivity";
    /**
     * Read by both onParseIntent and onCreate, with true as the default when the extra is missing.
     */
    public static final String EXTRA_IS_MUSIC = "ismusic";

    private TextView mTvDone;
    private HighlightImageButton mIvRight;

    private MyLikeMediaFragment mFragment;
    private boolean mIsMusic;
    /**
     * Mirrors the fragment's edit state as reported through onEditModeChange and decides whether
     * the offline button is shown.
     */
    private boolean mIsEditMode = false;

    /**
     * Launches without the extra, so the screen shows liked music.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MyLikeMusicActivity.class));
    }

    public static void start(Context context, boolean isMusic) {
        Intent intent = new Intent(context, MyLikeMusicActivity.class);
        intent.putExtra(EXTRA_IS_MUSIC, isMusic);
        context.startActivity(intent);
    }

    @Override
    protected void onParseIntent() {
        super.onParseIntent();

        if (getIntent() != null) {
            mIsMusic = getIntent().getBooleanExtra(EXTRA_IS_MUSIC, true);
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        mIvRight = (HighlightImageButton)getBaseRightImageView();
        mIvRight.setVisibility(View.VISIBLE);
        mIvRight.setImageResource(R.drawable.btn_offline_music);
        mIvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                LogUtils.d(TAG, "to offline media");
                MyOfflineMediaActivity.start(MyLikeMusicActivity.this);
            }
        });
        // mIsEditMode is still false here, so the button starts out visible.
        updateOfflineMusicView();

        mTvDone = getBaseRightTextView();
        mTvDone.setText(R.string.btn_done);
        mTvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // The fragment is expected to report the change back through onEditModeChange,
                // which hides Done again.
                mFragment.exitEditMode();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_like_media);

        if (getIntent() != null) {
            mIsMusic = getIntent().getBooleanExtra(EXTRA_IS_MUSIC, true);
        }

        // After recreation the framework restores the fragment in R.id.frame_layout, so that
        // instance is reused rather than adding a second one on top.
        if (savedInstanceState != null) {
            mFragment = (MyLikeMediaFragment) getFragmentManager().findFragmentById(R.id.frame_layout);
        }
        if (mFragment == null) {
            mFragment = MyLikeMediaFragment.newInstance(mIsMusic);
            getFragmentManager().beginTransaction().add(R.id.frame_layout, mFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so download events that arrive while the
        // screen is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(final DownloadService.DownloadFinishEvent e) {
        updateOfflineMusicView();
    }

    public void onEventMainThread(final DownloadService.DownloadStartEvent e) {
        updateOfflineMusicView();
    }

    private void updateOfflineMusicView() {
        // Keeps download events from showing the offline button while the list is being edited.
        if (!mIsEditMode) {
            mIvRight.setVisibility(View.VISIBLE);
        } else {
            mIvRight.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getBaseTitle() {
        return mIsMusic ? getResources().getString(R.string.ac_label_my_like_music) : getResources().getString(R.string.ac_label_my_like_audio);
    }

    @Override
    public void onEditModeChange(boolean enabled) {
        mIsEditMode = enabled;
        if (enabled) {
            mTvDone.setVisibility(View.VISIBLE);
            mIvRight.setVisibility(View.GONE);
        } else {
            mTvDone.setVisibility(View.GONE);
            updateOfflineMusicView();
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean result = false;
        // Back first leaves edit mode and consumes the key; only outside edit mode does it reach
        // the default handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( mFragment.isEditMode() ) {
                mFragment.exitEditMode();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
