/*
 * Shows a white, centered text bar inside a parent view the caller supplies, sliding it up from
 * below and, after an optional delay, sliding it back down and removing it. The factory builds the
 * bar and adds it to the parent straight away; the setters chain, and show starts the entry slide.
 * One view animator is reused by the entry and exit slides, and each slide installs its own end
 * listener. A static key map lets a bar tagged with withKey be looked up or cancelled from
 * anywhere, and its entry is dropped when the bar is removed, cancelled or detached.
 */
package com.nortarix.android.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Getting Started <br>
 * <p/>
 * float bar by color @FFFFFF <br>
 * <p/>
 * FloatBar.make(context, fbParentVg).setMessage("Hi").show();
 */
public class FloatBar extends TextView {
    /**
     * Sentinel duration that keeps the bar shown until it is cancelled; after the entry slide, 0
     * or any negative value has the same effect.
     */
    public static final int DURATION_MAX = -1;
    /**
     * Shared by all bars and holds strong references until a bar is removed, cancelled or
     * detached.
     */
    private static Map<String, FloatBar> mCreatedFbs = new HashMap<String, FloatBar>();
    private int mDuration = DURATION_MAX;
    private String mMessage;
    /**
     * Slide distance in pixels, taken from the parent's height when the bar is attached.
     */
    private int mTranslationY = 0;
    private ViewGroup mParentVg; // FloatBar must in the ParentVg Layout
    private ViewPropertyAnimator mAnimator;
    private FloatBar(Context context, ViewGroup parentVg) {
        super(context);
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        setTextColor(Color.argb(255, 135, 135, 135));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        setGravity(Gravity.CENTER);
        // One animator is kept so that reset can clear its listener and cancel whichever slide is
        // running.
        mAnimator = animate();
        mParentVg = parentVg;
        attachToParent();
    }

    public static FloatBar make(Context context, ViewGroup parentVg) {
        return new FloatBar(context, parentVg);
    }

    private void attachToParent() {
        if (null == mParentVg) {
            return;
        }
        // A LinearLayout gets the bar at index 0, so it becomes the first child, while a
        // RelativeLayout or FrameLayout appends it.
        if (mParentVg instanceof LinearLayout) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mParentVg.addView(this, 0, lp);
        } else if (mParentVg instanceof RelativeLayout
                || mParentVg instanceof FrameLayout) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mParentVg.addView(this, lp);
        }
        // The height is read at attach time, so if the parent has not been laid out yet this is 0
        // and both slides move zero pixels.
        mTranslationY = mParentVg.getHeight();
    }

    public FloatBar setMessage(String msg) {
        mMessage = msg;
        setText(mMessage);
        return this;
    }

    public FloatBar setMessage(int resId) {
        mMessage = getResources().getString(resId);
        setText(mMessage);
        return this;
    }

    public FloatBar setDuration(int durationMills) {
        mDuration = durationMills;
        return this;
    }

    public void show() {
        if (null != mParentVg) {
            bottomIn();
        }
    }

    private void bottomIn() {
        // The bar starts one parent-height below its resting place and is animated by the negative
        // height; with a height of 600 it moves from 600 to 0 in 300 ms.
        setTranslationY(mTranslationY);
        mAnimator.translationYBy(-mTranslationY)
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Only a positive duration schedules the exit; with 2000 the exit slide
                        // starts 2 s after the entry slide ends.
                        if (mDuration != DURATION_MAX && mDuration > 0) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bottomOut();
                                }
                            }, mDuration);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // A cancelled entry slide removes the bar; reset clears this listener
                        // first, so its own cancel does not arrive here.
                        removeFromParent();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    /**
     * Once the bar has left its parent this returns at once, so calling it after removal has no
     * effect.
     */
    private void bottomOut() {
        if (null == mParentVg) {
            return;
        }
        // Moves back down by the same distance, undoing the entry slide, and removes the bar when
        // the slide ends or is cancelled.
        mAnimator.translationYBy(mTranslationY)
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        removeFromParent();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        removeFromParent();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mParentVg = null;
        // Collection.remove on the map's values drops one entry whose value is this bar.
        mCreatedFbs.values().remove(this);
        reset();
    }

    private void reset() {
        setTranslationY(0);
        // The listener is cleared before cancelling so that the cancel does not trigger the
        // running slide's removal callback.
        mAnimator.setListener(null).cancel();
    }

    public void cancel() {
        reset();
        // Removal happens at once, without the exit slide.
        removeFromParent();
    }

    public void cancelWithAnimation() {
        bottomOut();
    }

    public void cancelWithAnimationDelayed(long delayedDuation) {
        // The delay is in milliseconds, as postDelayed expects.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomOut();
            }
        }, delayedDuation);
    }

    private void removeFromParent() {
        if (null != mParentVg) {
            mCreatedFbs.values().remove(this);
            mParentVg.removeView(this);
            mParentVg = null;
        }
    }

    public FloatBar withKey(String key) {
        mCreatedFbs.put(key, this);
        return this;
    }

    public static void cancelWithKey(String key) {
        // The key is removed before cancelling, so the entry is already gone when removeFromParent
        // cleans up the map.
        FloatBar fb = mCreatedFbs.remove(key);
        if (null != fb) {
            fb.cancel();
        }
    }

    public static FloatBar get(String key) {
        // Returns null for a key that was never registered or whose bar has since been removed.
        return mCreatedFbs.get(key);
    }
}
