/*
 * Holds display copy strings and a has_recharge_award flag, without extending BaseDto or declaring
 * a serialVersionUID.
 */
package com.nortarix.android.bean;

public class HongbaoActivityDto {

    public boolean has_recharge_award;

    public String awards_copy;
    public String recharge_copy;
    public String recharge_subtitle_copy;
    public String withdraw_copy;
    public String powered_by_copy;
    public String qa_copy;
}
