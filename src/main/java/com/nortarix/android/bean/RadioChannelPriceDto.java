/*
 * Radio channel price: an integer cost and a notify_immediately flag.
 */
package com.nortarix.android.bean;

public class RadioChannelPriceDto extends BaseDto {

    public int cost;

    public boolean notify_immediately;

}
