/*
 * Holds a section header's size, title, channel id and cate through plain getters and setters with
 * no checks. Until set, the fields keep Java defaults: 0 for size and channelId, null for the two
 * strings.
 */
package com.nortarix.android.bean;

public class ChannelSectionHeaderDto extends BaseDto {
    private static final long serialVersionUID = 8151123247250433585L;

    private int size;

    private String headerTitle;

    private long channelId;

    private String cate;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }
}
