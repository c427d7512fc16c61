/*
 * Adapts a bare fragment list to TabIndicatorPagerAdapter by passing null for all three other
 * constructor arguments.
 */
package com.nortarix.android.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.List;

/**
 * 只有页面、没有标题和图标的 TabIndicatorPagerAdapter
 */
public class SimpleFragmentPagerAdapter extends TabIndicatorPagerAdapter {

	public SimpleFragmentPagerAdapter(FragmentManager fragMgr, List<Fragment> frags) {
		super(fragMgr, null, null, null, frags);
	}
}
