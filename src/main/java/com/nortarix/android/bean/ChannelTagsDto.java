/*
 * Carries a public list of ChannelTagItemDto under the field name tags.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChannelTagsDto extends BaseDto {

    private static final long serialVersionUID = 7089333418030432898L;

    public List<ChannelTagItemDto> tags;

}
