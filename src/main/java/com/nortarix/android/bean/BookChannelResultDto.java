/*
 * Result of booking or cancelling a channel booking, carrying the affected channel item.
 */
package com.nortarix.android.bean;

// 预约情况，已预约，未预约？
public class BookChannelResultDto extends BaseDto {

    private static final long serialVersionUID = -8250575414777977550L;

    /**
     * 已预约或取消预约的频道
     */
    public ChannelItemDto booked_channel;
}
