/*
 * Holds one morning card history entry as string fields: id, sense_id, title, author, cover, src,
 * album_name and created_at, each read through a getter. The numeric punch_id is public and has no
 * getter, so callers read the field directly.
 */
package com.nortarix.android.bean;

public class MorningCardHistoryItemDto extends BaseDto {

    private static final long serialVersionUID = 3905404853373036133L;

    private String id;
    private String sense_id;
    public long punch_id;
    private String title;
    private String author;
    private String cover;
    private String src;
    private String album_name;
    private String created_at;

    public String getId() {
        return id;
    }

    public String getSense_id() {
        return sense_id;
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

    public String getCreated_at() {
        return created_at;
    }
}
