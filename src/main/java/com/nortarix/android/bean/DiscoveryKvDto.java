/*
 * Read-only discovery entry with two ids, a title and an image source; url alone is a public field
 * without a getter, so callers read it directly.
 */
package com.nortarix.android.bean;

public class DiscoveryKvDto extends BaseDto {

    private static final long serialVersionUID = 2865670983550582840L;

    // 专题 id
    private long id;
    private long channel_id;
    private String title;
    public String url;
    // 图片地址
    private String src;

    public long getId() {
        return id;
    }

    public long getChannel_id() {
        return channel_id;
    }

    public String getTitle() {
        return title;
    }

    public String getSrc() {
        return src;
    }
}
