/*
 * List of a channel's tabs together with the index of the default tab, which stays 0 unless the
 * parsed data sets it.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChannelDetailTabsDto extends BaseDto {

    private static final long serialVersionUID = -7877032481536847540L;

    private int default_tab = 0;
    private List<ChannelDetailTabContentDto> content;

    public List<ChannelDetailTabContentDto> getContent() {
        return content;
    }

    /**
     * A missing tab list counts as 0 tabs.
     */
    public int getTabNum() {
        return content != null ? content.size() : 0;
    }

    public int getDefault_tab() {
        return default_tab;
    }

    /**
     * Stops at the first tab styled "miscinfo"; a null or empty list gives false.
     */
    public boolean hasMiscinfoTab() {
        if (content != null) {
            for (ChannelDetailTabContentDto content : content) {
                if (ChannelDetailTabContentDto.STYLE_MISCINFO.equals(content.getStyle())) {
                    return true;
                }
            }
        }
        return false;
    }

}
