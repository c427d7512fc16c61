/*
 * Describes one sticker: string id, group_id, thumb and bubble_size. bubble_size stays an unparsed
 * string, so callers split the two numbers themselves.
 */
package com.nortarix.android.bean;

public class StickerDto extends BaseDto {

    private static final long serialVersionUID = 8706986518227412831L;

    private String id;
    private String group_id;
    private String thumb;
    // 宽_高，单位 dp
    private String bubble_size;

    public String getId() {
        return id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getThumb() {
        return thumb;
    }

    public String getBubble_size() {
        return bubble_size;
    }
}
