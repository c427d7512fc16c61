/*
 * Shows a caller-supplied list of page views in a swipeable pager inside a dialog, with a row of
 * dot indicators that follows the selected page. The constructor only stores the views. onCreate
 * inflates the layout, builds one dot per page with the first one focused, and then wires the
 * pager. mCurrentItem holds the index of the focused dot so the page-change listener knows which
 * dot to reset.
 */
package com.nortarix.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nortarix.android.R;
import com.nortarix.android.widget.chart.Utils;

import java.util.List;

public class ViewPageDialog extends Dialog {

	private final static String TAG = ViewPageDialog.class.getSimpleName();
	
	private SameViewPager mViewPager;
	private List<View> mPageViews;
	private Activity mActivity;
	private LinearLayout mDotsContainer;
	private View[] mDotViews;
	private int mCurrentItem;
	
	/**
	 * The page list is kept by reference and read again in onCreate, so its size at that point
	 * sets the number of dots and pages.
	 */
	public ViewPageDialog(Activity activity, int theme, boolean cancelAble, List<View> pageViews) {
		super(activity, theme);
		this.mActivity = activity;
		this.mPageViews = pageViews;
		
		//设置点击外面会dialog会消失
		this.setCancelable(cancelAble);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_view_page);
		mViewPager = (SameViewPager) findViewById(R.id.viewpager);
		mDotsContainer = (LinearLayout) findViewById(R.id.viewpager_dots);
		// Dot index i matches page index i, so onPageSelected can index this array directly with
		// the page position.
		mDotViews = new View[mPageViews.size()];
		mCurrentItem = 0;

		for (int i = 0; i < mPageViews.size(); i++) {
			View dotView = new View(mActivity);
			mDotViews[i] = dotView;

			// Each dot is a 7dp square with 3dp on both sides, so neighbouring dot centres sit
			// 13dp apart.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(7),
					(int) Utils.convertDpToPixel(7));
			params.leftMargin = params.rightMargin = (int) Utils.convertDpToPixel(3);
			mDotsContainer.addView(dotView, params);
			// The first dot is focused to match mCurrentItem = 0, which is the page the pager
			// shows first.
			if (i == 0) {
				dotView.setBackgroundResource(R.drawable.dot_focused);
			} else {
				dotView.setBackgroundResource(R.drawable.dot_normal);
			}
		}
		// viewpager 初始化
		initViewPager();
	}
	
	private void initViewPager(){
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// The old dot is reset before mCurrentItem is overwritten. If pos equals
				// mCurrentItem, both calls hit the same dot and it ends up focused.
				mDotViews[mCurrentItem].setBackgroundResource(R.drawable.dot_normal);
				mDotViews[pos].setBackgroundResource(R.drawable.dot_focused);
				mCurrentItem = pos;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		});
	
		// The page objects are the views themselves, so isViewFromObject is an identity check.
		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return mPageViews.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The same view instances are added again by instantiateItem. A page view that
				// still had another parent would make addView throw.
				container.removeView(mPageViews.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				// The default result keeps existing pages in place when the adapter is notified of
				// changes.
				return super.getItemPosition(object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mPageViews.get(position));
				return mPageViews.get(position);
			}
		});
	}
	
	/**
	 * Before onCreate runs, mViewPager is null and the call is silently ignored.
	 */
	public void setCurrentItem(int pos){
		if (mViewPager  != null) {
			mViewPager.setCurrentItem(pos);
		}
	}
}
