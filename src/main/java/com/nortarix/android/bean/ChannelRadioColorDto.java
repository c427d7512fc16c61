/*
 * Carries four string values named music, bg, text and group_bg, with no behavior beyond the
 * fields.
 */
package com.nortarix.android.bean;

public class ChannelRadioColorDto extends BaseDto {
    private static final long serialVersionUID = -7823288683985746462L;
    public String music;
    public String bg;
    public String text;
    public String group_bg;
}
