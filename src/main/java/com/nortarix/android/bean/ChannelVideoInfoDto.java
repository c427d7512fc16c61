/*
 * Read-only video data: a source, a cover and a sticker string, each exposed by a getter and never
 * set in this class.
 */
package com.nortarix.android.bean;

public class ChannelVideoInfoDto extends BaseDto {

    private static final long serialVersionUID = 8073436077787560320L;

    private String src;
    private String cover;
    private String sticker;

    public String getSrc() {
        return src;
    }

    public String getCover() {
        return cover;
    }

    public String getSticker() {
        return sticker;
    }
}
