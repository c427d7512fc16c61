/*
 * Read-only track details: id, title, author, cover, source and album name, all strings. Nothing
 * in the class writes them, so each getter returns what deserialization produced, or null for a
 * field the response left out.
 */
package com.nortarix.android.bean;

public class ChannelMusicInfoDto extends BaseDto {

    private static final long serialVersionUID = 258092847045414605L;

    private String id;
    private String title;
    private String author;
    private String cover;
    private String src;
    private String album_name;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCover() {
        return cover;
    }

    public String getSrc() {
        return src;
    }

    public String getAlbum_name() {
        return album_name;
    }
}
