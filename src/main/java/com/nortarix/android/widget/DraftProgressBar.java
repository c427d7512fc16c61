/*
 * Shows the progress of one draft, read by key from the static map AllDraftProgress that other
 * code fills. For channel category 2 with a non-empty key, start polls the map every 50 ms through
 * a lazily made Handler until the value reaches 99, the view stops being visible or the window is
 * hidden; any other category jumps straight to 100. release stops polling, removes the key's entry
 * and resets the category.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.nortarix.android.utils.LogUtils;

import java.util.HashMap;

public class DraftProgressBar extends ProgressBar {
    private static final String TAG = DraftProgressBar.class.getSimpleName();
    private static final int MSG_UPDATE_PROGRESS = 1;
    /**
     * Shared by all instances; values are percentages keyed by draft, and an entry is removed when
     * it reaches 99 or when the bar polling it is released.
     */
    public static final HashMap<String, Integer> AllDraftProgress = new HashMap<String, Integer>();
    private String mKey;

    public DraftProgressBar(Context context) {
        super(context);
    }

    public DraftProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraftProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Handler mHandler;
    private int mChannelCate = -1;

    public void start(String key,int cate) {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }
        mChannelCate = cate;
        if(mChannelCate != 2){
            setProgress(100);
        }else if (!TextUtils.isEmpty(key)) {
            mKey = key;
            updateProgress();
            LogUtils.d(TAG,key+"cate:"+cate);
        }
    }

    private void updateProgress() {
        if (getVisibility() != View.VISIBLE || TextUtils.isEmpty(mKey)) {
            release();
            return;
        }
        int progress = 0;
        // A key not yet in the map reads as 0 and polling continues; a negative value stops
        // polling but leaves the entry in place.
        if (AllDraftProgress.containsKey(mKey)) {
            progress = AllDraftProgress.get(mKey);
        }
        if (progress < 0) {
            return;
        }
        int currentProgress = getProgress();
        for(int i = currentProgress;i <= progress;i++){
            LogUtils.d(TAG,getVisibility()+"currentProgress" +i);
            setProgress(progress);
        }
        if (progress >= 99) {
            AllDraftProgress.remove(mKey);
            return;
        }
        if (mHandler == null) {
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    updateProgress();
                }
            };
        }
        // Example: an entry that reads 40, 70 and then 100 on successive ticks sets the bar to
        // each value, and the 100 tick removes the entry and schedules nothing more.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS), 50);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        LogUtils.d(TAG, "onWindowVisibility:" + visibility);
        if (View.GONE == visibility || View.INVISIBLE == visibility) {
            release();
        }
        super.onWindowVisibilityChanged(visibility);

    }

    private void release() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mHandler = null;
        }
        if (!TextUtils.isEmpty(mKey)) {
            AllDraftProgress.remove(mKey);
            mKey = null;
        }
        mChannelCate = -1;
    }
}
