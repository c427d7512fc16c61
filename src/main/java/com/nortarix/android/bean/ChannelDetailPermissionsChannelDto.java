/*
 * Channel-level permission flags for posting, subscribing, managing and sharing.
 */
package com.nortarix.android.bean;

public class ChannelDetailPermissionsChannelDto extends BaseDto {

    private static final long serialVersionUID = -6959027338484287384L;

    public boolean post;
    public boolean subscribe;
    public boolean manage;
    public boolean share;
}
