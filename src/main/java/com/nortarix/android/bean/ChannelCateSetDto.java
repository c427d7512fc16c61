/*
 * One page of channel category items with a next value for the following page; both fields are
 * read-only and may be null.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChannelCateSetDto extends BaseDto {

    private static final long serialVersionUID = 3471902816696921513L;

    private List<ChannelCateItemDto> results;
    private String next;

    public List<ChannelCateItemDto> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
