/*
 * Read-only sticker item holding id, photo, thumb, text and audio strings, exposed through getters
 * only, so the class itself never changes them after deserialization.
 */
package com.nortarix.android.bean;

public class ChannelStickerInfoDto extends BaseDto {

    private static final long serialVersionUID = 5581407794407684823L;

    private String id;
    private String photo;
    private String thumb;
    private String text;
    private String audio;

    public String getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    public String getThumb() {
        return thumb;
    }

    public String getText() {
        return text;
    }

    public String getAudio() {
        return audio;
    }
}
