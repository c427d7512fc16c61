/*
 * Builds one TextView tab per page of a bound ViewPager in a horizontally scrolling row and keeps
 * mSelectedIndex in step with the pager both ways. Tab clicks and setCurrentItem move the pager,
 * and the pager's onPageSelected callback moves the selection. updateTabs restyles every tab and
 * centres the selected one, and onDraw underlines it. Pager events are also forwarded to one
 * optional outside listener.
 */
package com.nortarix.android.widget.tabpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.widget.PageIndicator;

/**
 * ViewPager的tab栏：每页一个tab（标题取getPageTitle，adapter是IconPagerAdapter时带图标），
 * 点tab切页，选中的tab文字变色、下面画一条线，tab多时可以横向滚动
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    private final LinearLayout mTabLayout;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * notifyDataSetChanged clamps this into the range of built tabs.
     */
    private int mSelectedIndex = 0;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the page index stored when the tab was built.
            setCurrentItem((Integer) view.getTag());
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to at least the scroll view's width.
        setFillViewport(true);
        setWillNotDraw(false);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mIndicatorPaint.setColor(getResources().getColor(R.color.text_blue));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so tabs are not rebuilt.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        // The pager's current page becomes the selection before the tabs are built, so
        // notifyDataSetChanged selects it.
        mSelectedIndex = view.getCurrentItem();
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // setViewPager has already selected the pager's current page; this then moves both to
        // initialPosition.
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Needs a bound pager; tabs are rebuilt from scratch, so click tags and titles follow the
        // adapter's current count.
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setTag(i);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setOnClickListener(mTabClickListener);
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        if (mSelectedIndex >= count) {
            // For example, selection 5 with 3 pages becomes 2, and with 0 pages it becomes 0.
            mSelectedIndex = Math.max(0, count - 1);
        }
        setCurrentItem(mSelectedIndex);
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedIndex = item;
        // If the page changes, the pager also calls onPageSelected, which sets the same index and
        // runs updateTabs again.
        mViewPager.setCurrentItem(item);
        updateTabs();
    }

    private void updateTabs() {
        PagerAdapter adapter = mViewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            boolean selected = i == mSelectedIndex;
            tab.setSelected(selected);
            tab.setTextColor(getResources().getColor(selected ? R.color.text_blue : R.color.dark_gray));
            int icon = 0;
            if (iconAdapter != null) {
                // A selected tab falls back to getIconResId when its selected id is 0, so tab 2
                // selected without one uses getIconResId(2, 2); a final 0 leaves the tab without
                // an icon.
                icon = selected ? iconAdapter.getIconSelectedResId(i) : 0;
                if (icon == 0) {
                    icon = iconAdapter.getIconResId(i, mSelectedIndex);
                }
            }
            tab.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        final View selectedTab = mTabLayout.getChildAt(mSelectedIndex);
        if (selectedTab != null) {
            // Posted so it runs after layout has placed the tabs; a tab at left 400, width 100, in
            // a 300 px wide view scrolls to 300, and out-of-range targets are clamped.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only the tabs change here, since the pager already shows this page.
        mSelectedIndex = position;
        updateTabs();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View selectedTab = mTabLayout.getChildAt(mSelectedIndex);
        if (selectedTab != null) {
            // Drawn in the scroll view's content coordinates, so the 2 dp line moves with its tab
            // while scrolling.
            float lineHeight = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(selectedTab.getLeft(), getHeight() - lineHeight, selectedTab.getRight(), getHeight(),
                    mIndicatorPaint);
        }
    }
}
