/*
 * Describes one last-played song as a numeric song_id plus title, author, cover and src strings.
 * There are no setters, so the values come only from reflection-based parsing such as Gson.
 */
package com.nortarix.android.bean;

public class MusicLastPlayItemDto extends BaseDto {

    private static final long serialVersionUID = 614361481081019148L;

    private long song_id;
    private String title;
    private String author;
    private String cover;
    private String src;

    public long getSong_id() {
        return song_id;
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
}
