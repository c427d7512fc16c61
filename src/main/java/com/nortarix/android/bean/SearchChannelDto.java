/*
 * Models one channel search hit, filled either from JSON or in code through fromChannelSectionDto.
 * setName is the only setter, so a locally made header row can carry its label and nothing else.
 */
package com.nortarix.android.bean;

/**
 * 频道搜索结果的一项。item_type 为 -1 时是本地加的分组标题，只有 name
 */
public class SearchChannelDto extends BaseDto {

    private static final long serialVersionUID = 1349012287634390547L;

    private long channel_id;
    private String name;
    private String icon;
    private String cate;
    private String times;
    private String description;

    /**
     * Transient, which Gson skips by default, so items parsed from JSON keep 0 unless a caller
     * assigns it.
     */
    public transient int item_type;

    /**
     * 由已关注的频道生成一项，用于本地搜索结果
     */
    public static SearchChannelDto fromChannelSectionDto(ChannelSectionDto channel, int itemType) {
        // times is not copied, so items built here return null from getTimes.
        SearchChannelDto dto = new SearchChannelDto();
        dto.channel_id = channel.getId();
        dto.name = channel.getName();
        dto.icon = channel.getIcon();
        dto.cate = channel.getCate();
        dto.description = channel.getDescription();
        dto.item_type = itemType;
        return dto;
    }

    public long getChannel_id() {
        return channel_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getCate() {
        return cate;
    }

    public String getTimes() {
        return times;
    }

    public String getDescription() {
        return description;
    }
}
