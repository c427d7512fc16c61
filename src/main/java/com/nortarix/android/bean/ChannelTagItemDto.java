/*
 * Holds one tag's id, name and description, plus an is_choosen flag that starts false.
 */
package com.nortarix.android.bean;

public class ChannelTagItemDto extends BaseDto {

    private static final long serialVersionUID = 7697770441686414437L;

    public long id;

    public String name;

    public String description;

    public boolean is_choosen = false;

}
