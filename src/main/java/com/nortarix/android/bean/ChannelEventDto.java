/*
 * Read-only banner and link strings, both null until deserialization fills them.
 */
package com.nortarix.android.bean;

/**
 * 频道活动横幅
 */
public class ChannelEventDto extends BaseDto {

    private static final long serialVersionUID = 7083885102923041804L;

    private String banner;
    private String link;

    public String getBanner() {
        return banner;
    }

    public String getLink() {
        return link;
    }
}
