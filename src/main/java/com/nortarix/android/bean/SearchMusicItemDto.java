/*
 * Describes one music search item with id, title, artist, album, album art url and source url.
 * Most fields also have setters, so an item can be built or changed in code as well as parsed from
 * JSON.
 */
package com.nortarix.android.bean;

public class SearchMusicItemDto extends BaseDto {

    private static final long serialVersionUID = 8076412956960638048L;

    private String id;
    private String title;
    private String artist;
    /**
     * The only field without a setter, so it stays null on items built in code.
     */
    private String album;
    private String album_art_url;
    private String source_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbum_art_url() {
        return album_art_url;
    }

    public void setAlbum_art_url(String album_art_url) {
        this.album_art_url = album_art_url;
    }

    public String getSource_url() {
        return source_url;
    }

    public void setSource_url(String source_url) {
        this.source_url = source_url;
    }
}
