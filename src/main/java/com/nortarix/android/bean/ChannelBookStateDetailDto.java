/*
 * Booking counters for a channel: total bookings and bookings made today.
 */
package com.nortarix.android.bean;

public class ChannelBookStateDetailDto extends BaseDto {

    private static final long serialVersionUID = -717565938048016174L;

    public int total_book_times;

    public int today_book_times;
}
