/*
 * One poll choice with its order, title and vote count; only votes has a setter, so the count can
 * change locally while order and title stay as received.
 */
package com.nortarix.android.bean;

public class ChoicesItemDto extends BaseDto {

    private static final long serialVersionUID = 876448854689784673L;

    // 从 1 开始
    private int order;
    private String title;
    private int votes;

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }
}
