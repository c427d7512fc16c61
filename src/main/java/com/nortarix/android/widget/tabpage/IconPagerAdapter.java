/*
 * Supplies icon resource ids per tab; TabPageIndicator reads them only when the pager's adapter
 * also implements this interface.
 */
package com.nortarix.android.widget.tabpage;

/**
 * TabPageIndicator的adapter给每个tab提供图标；返回0表示没有图标
 */
public interface IconPagerAdapter {

    /**
     * index页的图标，selectedIndex是当前选中的页
     */
    int getIconResId(int index, int selectedIndex);

    /**
     * index页选中时的图标
     */
    int getIconSelectedResId(int index);

    int getCount();
}
