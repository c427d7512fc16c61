/*
 * Read-only category item with id, name, icon, category and a times string, exposed through
 * getters only; nothing in the class sets the fields.
 */
package com.nortarix.android.bean;

public class ChannelCateItemDto extends BaseDto {

    private static final long serialVersionUID = 7559671235719589202L;

    private long id;
    private String name;
    private String icon;
    private String cate;
    private String times;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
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
}
