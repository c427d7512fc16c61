/*
 * Channel data holder: id, name, icon, cate and description can be both read and written, while
 * author and user_id have setters only and no getter in this class, so code here can fill them in
 * but never read them back. Serializable through BaseDto.
 */
package com.nortarix.android.bean;

public class ChannelSectionDto extends BaseDto {

    private static final long serialVersionUID = 2906351219169253942L;

    private long id;
    private String name;
    private String icon;
    private String cate;
    private String description;
    private String author;
    private String user_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
