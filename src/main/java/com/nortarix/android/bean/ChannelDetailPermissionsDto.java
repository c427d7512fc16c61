/*
 * Groups a channel's permissions into sense-level and channel-level flag sets.
 */
package com.nortarix.android.bean;

public class ChannelDetailPermissionsDto extends BaseDto {

    private static final long serialVersionUID = -6270074268776898753L;

    public ChannelDetailPermissionsSenseDto sense;
    public ChannelDetailPermissionsChannelDto channel;
}
