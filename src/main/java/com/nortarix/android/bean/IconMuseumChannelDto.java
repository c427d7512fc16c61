/*
 * Read-only channel entry: IconMuseumItemAdapter shows its icon and name, while id is not used
 * there.
 */
package com.nortarix.android.bean;

public class IconMuseumChannelDto extends BaseDto {

    private static final long serialVersionUID = 4363862597268821456L;

    private long id;
    private String name;
    private String icon;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
