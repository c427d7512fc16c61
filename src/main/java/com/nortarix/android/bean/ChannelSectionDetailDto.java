/*
 * Row in a sectioned channel list where one type serves both as a channel and as a locally built
 * group header, told apart by type. Setters exist for the fields a header needs, namely id, name,
 * cate and type, while icon and times stay read-only.
 */
package com.nortarix.android.bean;

public class ChannelSectionDetailDto extends BaseDto {

    private static final long serialVersionUID = 6565640547167649506L;

    private long id;
    private String name;
    private String icon;
    private String cate;
    private String times;
    // 0 频道，其它值为本地拼出的分组标题
    private int type;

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

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    public String getTimes() {
        return times;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
