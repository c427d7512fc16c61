/*
 * Calls a listener at a fixed interval for as long as the view is attached to a window, passing
 * along a data object the caller supplied. Attaching makes one immediate call and then schedules a
 * runnable that posts itself again; detaching clears the flag and the pending callback. The
 * listener and data object are held weakly, so updates are skipped once the listener has been
 * collected.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class KeepUpdatingTextView extends TextView {
    /**
     * Weak, so the view does not keep the listener alive.
     */
    WeakReference<Listener> listener;
    WeakReference<Object> dataObject;
    /**
     * Milliseconds between updates; 0 or less turns the loop off.
     */
    int interval = 1000;
    boolean available = false;

    /**
     * Created when the view is constructed, so posts run on the constructing thread's looper.
     */
    Handler handler = new Handler();

    Runnable runUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops a run that is already queued from updating after the view has been detached.
            if(available) {
                update();
                // The interval is read on each run, so setting it to 0 stops the loop after the
                // next update, while raising it from 0 takes effect only on the next attach.
                if(interval > 0) handler.postDelayed(this, interval);
            }
        }
    };

    public KeepUpdatingTextView(Context context) {
        super(context);
    }

    public KeepUpdatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeepUpdatingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Listener getListener() {
        return listener != null ? listener.get() : null;
    }

    public Object getDataObject() {
        return dataObject != null ? dataObject.get() : null;
    }

    public void setListener(Listener l) {
        this.listener = new WeakReference<Listener>(l);
    }

    public void setDataObject(Object o) {
        this.dataObject = new WeakReference<Object>(o);
    }

    public int getInterval() { return interval; }

    public void setInterval(int i) {
        interval = i;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        available = false;
        handler.removeCallbacks(runUpdateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        available = true;
        if(interval > 0) {
            update();
            handler.postDelayed(runUpdateRunnable, interval);
        }
    }

    void update() {
        Listener l = getListener();
        if(l != null)
            l.onKeepUpdatingTextViewUpdate(this, getDataObject());
    }

    /** Listener to receive data update events */
    public static interface Listener {
        /**
         * Data update event
         *
         * @param v Source view of the event
         * @param refData Provided reference object
         */
        void onKeepUpdatingTextViewUpdate(KeepUpdatingTextView v, Object refData);
    }
}
