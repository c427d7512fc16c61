/*
 * Carries a single int count, read through its getter after parsing.
 */
package com.nortarix.android.bean;

public class OnlineUserCountDto extends BaseDto {

    private static final long serialVersionUID = 2207259781948904799L;

    private int count;

    public int getCount() {
        return count;
    }
}
