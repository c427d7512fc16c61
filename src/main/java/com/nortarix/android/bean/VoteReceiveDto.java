/*
 * Pages VoteNoticeDto items with a next string, in the same results-plus-next shape as the other
 * list DTOs.
 */
package com.nortarix.android.bean;

import java.util.List;

public class VoteReceiveDto extends BaseDto {

    private static final long serialVersionUID = 6237836410484784567L;

    private List<VoteNoticeDto> results;
    private String next;

    public List<VoteNoticeDto> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
