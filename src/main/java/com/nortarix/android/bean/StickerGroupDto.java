/*
 * Sticker group with a group id, a resource id and its stickers, held in private fields behind
 * plain getters and setters that do no checks.
 */
package com.nortarix.android.bean;

import java.util.List;

public class StickerGroupDto extends BaseDto{

    private String group_id;
    private String resource_id;
    private List<StickerDto> results;

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getResource_id() {
        return resource_id;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public List<StickerDto> getResults() {
        return results;
    }

    public void setResults(List<StickerDto> results) {
        this.results = results;
    }
}
