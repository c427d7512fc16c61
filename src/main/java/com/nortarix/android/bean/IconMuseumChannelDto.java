package com.nortarix.android.bean;

public class IconMuseumChannelDto extends BaseDto {

    private static final long serialVersionUID = 4363862597268821456L;

    private long id;

    public long getId() {
        return id;
    }
}
