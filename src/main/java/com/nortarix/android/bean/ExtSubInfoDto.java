/*
 * Holds two lists of ExtSubItemDto, config and input, behind getters and setters. Both lists start
 * as null, and each setter stores the list reference it is given, so later changes to that list
 * show through the getter.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ExtSubInfoDto extends BaseDto {
    private static final long serialVersionUID = -2991142339373488675L;
    private List<ExtSubItemDto> config;

    private List<ExtSubItemDto> input;

    public List<ExtSubItemDto> getConfig() {
        return config;
    }

    public void setConfig(List<ExtSubItemDto> config) {
        this.config = config;
    }

    public List<ExtSubItemDto> getInput() {
        return input;
    }

    public void setInput(List<ExtSubItemDto> input) {
        this.input = input;
    }

}
