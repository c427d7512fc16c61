/*
 * Describes one channel entry: string id, name and icon, an is_active int, a verify state and a
 * created_at time. All are read-only through getters.
 */
package com.nortarix.android.bean;

public class MyCreateChannelItemDto extends BaseDto {

    private static final long serialVersionUID = 6990707648131396650L;

    private String id;
    private String name;
    private String icon;
    private int is_active;
    // 0 审核中，1 已通过
    private int verify;
    /**
     * A numeric time here, unlike the string created_at in MorningCardHistoryItemDto.
     */
    private long created_at;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getIs_active() {
        return is_active;
    }

    public int getVerify() {
        return verify;
    }

    public long getCreated_at() {
        return created_at;
    }
}
