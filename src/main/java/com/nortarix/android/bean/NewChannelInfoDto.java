/*
 * Pairs a list of ChannelSenseDto with the next-page path; UserChannelInfoDto reuses this exact
 * shape by extending it.
 */
package com.nortarix.android.bean;

import java.util.List;

/**
 * 一页帖子：results 和下一页 next
 */
public class NewChannelInfoDto extends BaseDto {

    private static final long serialVersionUID = 2483923017438247284L;

    private List<ChannelSenseDto> results;
    // 下一页的路径，空为没有更多
    private String next;

    public List<ChannelSenseDto> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
