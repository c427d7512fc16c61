/*
 * Page of channel senses with next and prev strings, a count and an infos number.
 */
package com.nortarix.android.bean;

import java.util.List;

public class SensesDto extends BaseDto {

    private static final long serialVersionUID = -3597049351942403073L;

    public String next;

    public String prev;

    public int count;

    public int infos;

    public List<ChannelSenseDto> senses;

}
