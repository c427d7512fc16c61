/*
 * Pages ChannelSectionDetailDto results with a next string, in the same results-plus-next shape as
 * the other paged DTOs.
 */
package com.nortarix.android.bean;

import java.util.List;

public class UpdateChannelDto extends BaseDto {

    private static final long serialVersionUID = 4885182324862434016L;

    private List<ChannelSectionDetailDto> results;
    private String next;

    public List<ChannelSectionDetailDto> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
