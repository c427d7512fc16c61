/*
 * Feeds a tab pager with fragments, titles and per-tab icons held in parallel arrays indexed by
 * page position. updateFraments swaps all four sources at once, clears any active-icon override
 * and moves the id base, so getItemId hands out new ids. Because getItemPosition answers
 * POSITION_NONE, notifyDataSetChanged makes the pager drop and rebuild every page.
 * setupActiveIconResWhenSelected installs an alternate icon array that getIconResId uses only when
 * the caller's selected index matches the stored one.
 */
package com.nortarix.android.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.tabpage.IconPagerAdapter;

import java.util.List;

public class TabIndicatorPagerAdapter extends FragmentPagerAdapter implements
		IconPagerAdapter {
	private static final String TAG = TabIndicatorPagerAdapter.class.getSimpleName();
	private String[] mTitles;
	private int[] mIcons;
	private int[] mIconSlts;
	private List<Fragment> mFrags;
	private long baseId = 0;
	private int[] mActiveIconRes;
	private int mActiveIndex = 0;

	public TabIndicatorPagerAdapter(FragmentManager fragMgr, String[] titles,
			int[] icons, int[] iconSlts, List<Fragment> frags) {
		super(fragMgr);
		mTitles = titles;
		mIcons = icons;
		mIconSlts = iconSlts;
		mFrags = frags;
	}

	public void updateFraments(String[] titles, int[] icons, int[] iconSlts,
			List<Fragment> frags) {
		mTitles = titles;
		mIcons = icons;
		mIconSlts = iconSlts;
		mFrags = frags;
		mActiveIndex = 0;
		mActiveIconRes = null;
		notifyChangeInPosition();
		notifyDataSetChanged();
	}

	@Override
	public int getIconResId(int index, int selectedIndex) {
		// A missing icon array or an out-of-range index yields 0. Example: with mActiveIndex 2 and
		// a three-entry override, getIconResId(1, 2) returns mActiveIconRes[1], while
		// getIconResId(1, 0) falls back to mIcons[1].
		return ((mIcons != null) && (index < mIcons.length) ? 
			(selectedIndex == mActiveIndex && mActiveIconRes != null && mActiveIconRes.length > index ? 
				mActiveIconRes[index] : 
				mIcons[index])
					: 0);
	}
	
	@Override
	public int getIconSelectedResId(int index) {
		return ((mIconSlts != null) && (index < mIconSlts.length) ? mIconSlts[index]
				: 0);
	}

	@Override
	public int getCount() {
		return mFrags.size();
	}

	@Override
	public long getItemId(int position) {
		return baseId + position;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		return mFrags.get(position);
	}

	@Override
    public CharSequence getPageTitle(int position) {
    	// Positions past the titles array fall back to the base class title.
    	return ((mTitles != null) && (position < mTitles.length) ? mTitles[position]
				: super.getPageTitle(position)); 
	}
	
	public void notifyChangeInPosition() { 
		// With the current time as base, new ids are unlikely to match earlier ones, so
		// FragmentPagerAdapter builds fresh fragments instead of reusing those cached under old
		// ids.
		baseId = System.currentTimeMillis();
		LogUtils.d(TAG, "update baseId:" + baseId);
	}
	
	public void setupActiveIconResWhenSelected(int selectedIndex, int[] icons) {
		mActiveIconRes = icons;
		mActiveIndex = selectedIndex;
	}
}
