/*
 * Mutable channel summary: id, name, icon and category, all strings with getter and setter pairs.
 * The id is a string here, unlike the long ids of IconMuseumChannelDto or ChannelSectionDto, so
 * code moving between them must convert it.
 */
package com.nortarix.android.bean;

public class FriendChannelDto extends BaseDto {

    private static final long serialVersionUID = 7646942363919820996L;

    private String id;
    private String name;
    private String icon;
    private String cate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }
}
