package com.nortarix.android.bean;

import java.util.List;

/**
 * Holds both a themes list and a channels list. Nothing here requires either one, so expect null
 * for any list or string field.
 */
public class DiscoveryItemDto extends BaseDto {
    private static final long serialVersionUID = 401063690604208806L;

    @SuppressWarnings("unused")
    private static final String TAG = DiscoveryItemDto.class.getSimpleName();

    /**
     * The getters and setters below store and return values as given, with no copying or checks.
     */
    private String title;
    private String category;
    private List<DiscoveryKvDto> themes;
    private List<ChannelSectionDetailDto> channels;
    /**
     * Stays 0 when the payload has no channel_id.
     */
    private long channel_id;
    /**
     * cate and category are separate fields. Neither getter falls back to the other.
     */
    private String cate;

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category
     *            the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return the themes
     */
    public List<DiscoveryKvDto> getThemes() {
        // Returns the stored list itself, so changes made through it change this object.
        return themes;
    }

    /**
     * @param themes
     *            the themes to set
     */
    public void setThemes(List<DiscoveryKvDto> themes) {
        // Keeps the given reference; later edits by the caller show up here.
        this.themes = themes;
    }

    /**
     * @return the channels
     */
    public List<ChannelSectionDetailDto> getChannels() {
        return channels;
    }

    /**
     * @param channels
     *            the channels to set
     */
    public void setChannels(List<ChannelSectionDetailDto> channels) {
        this.channels = channels;
    }

    /**
     * @return the channel_id
     */
    public long getChannel_id() {
        return channel_id;
    }

    /**
     * @param channel_id
     *            the channel_id to set
     */
    public void setChannel_id(long channel_id) {
        this.channel_id = channel_id;
    }

    /**
     * @return the cate
     */
    public String getCate() {
        return cate;
    }

    /**
     * @param cate
     *            the cate to set
     */
    public void setCate(String cate) {
        this.cate = cate;
    }

}
