/*
 * Inflates a progress bar and two text views into itself and offers setters for their progress,
 * text, colour and visibility. Each constructor runs init, so the child references are set before
 * any setter can be called. Progress can be set directly and clamped, or animated up from zero
 * with the percent label shown.
 */
package com.nortarix.android.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarix.android.R;

/**
 * Getting Started <br>
 * <p/>
 * A Layout with a text-progress bar and two text views
 */
public class ProgressRelativeLayout extends RelativeLayout {
    private Context mContext;
    private ProgressBar mProgress;
    private TextView mTxtPercent;
    private TextView mTxtContent;
    public ProgressRelativeLayout(Context context) {
        super(context);

        init(context);
    }

    public ProgressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ProgressRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Passing this as the root attaches the inflated children directly to this layout.
        LayoutInflater.from(context).inflate(R.layout.layout_progress_with_text, this);
        mProgress = (ProgressBar) findViewById(R.id.layout_progress);
        mTxtContent = (TextView) findViewById(R.id.layout_text_content);
        mTxtPercent = (TextView) findViewById(R.id.layout_text_percent);
    }

    /**
     * update the progress without the animating shadow
     *
     * @param percent 0~100
     */
    public void updateProgress(int percent) {
        // Clamps to 0..100, so -5 becomes 0 and 130 becomes 100.
        percent = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
        mProgress.setProgress(percent);
    }


    /**
     * update the progress with the animating shadow
     *
     * @param percent 0~100
     */
    public void playProgressAnimation(int percent) {
        // The value is used as given for both the label and the animation end; 75 shows "75%" and
        // animates the bar from 0 to 75 in 250 ms.
        setPercentText(percent + "%");
        setPercentTextVisibility(View.VISIBLE);
        // ObjectAnimator resolves the property name "Progress" to the bar's setProgress setter.
        ObjectAnimator animation = ObjectAnimator.ofInt(mProgress, "Progress", 0, percent);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(250);
        animation.start();
    }

    public void setProgressDrawableRes(int drawableRes) {
        mProgress.setProgressDrawable(getResources().getDrawable(drawableRes));

    }

    /**
     * Set visibility of the percent text
     *
     * @param visibility Visibility which you want to set
     */
    public void setPercentTextVisibility(int visibility) {
        // Applied directly; playProgressAnimation also sets this to VISIBLE on every call.
        mTxtPercent.setVisibility(visibility);
    }

    public void setDivideLineVisibility(int visibility) {
        // The divide line is looked up on each call rather than kept in a field.
        findViewById(R.id.layout_divide_line).setVisibility(visibility);
    }

    public void setContentTextColor(int color) {
        mTxtContent.setTextColor(color);
    }

    public void setPercentTextColor(int color) {
        mTxtPercent.setTextColor(color);
    }

    public void setPercentText(CharSequence percentText) {
        mTxtPercent.setText(percentText);
    }

    public void setContentText(CharSequence contentText) {
        mTxtContent.setText(contentText);
    }
}
