/*
 * Plain mutable holder for one offline-music row; it does not extend BaseDto and is not
 * Serializable. Every column is a string except download_status, so numeric values such as the
 * creation time must be converted by callers.
 */
package com.nortarix.android.bean;

/**
 * offline_music_table 表的一行
 */
public class LocalMusicDetailDto {

    private String _id;
    private String music_id;
    private String name;
    private String album;
    private String author;
    private String icon;
    // 秒
    private String created_time;
    // 0 下载中，1 失败，2 完成
    private int download_status;
    /**
     * The local path and src are separate fields, so a row keeps the remote source alongside the
     * path of the downloaded copy.
     */
    private String local_path;
    private String src;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getMusic_id() {
        return music_id;
    }

    public void setMusic_id(String music_id) {
        this.music_id = music_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCreated_time() {
        return created_time;
    }

    /**
     * Takes the seconds value as text; callers convert it from a number themselves.
     */
    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public int getDownload_status() {
        return download_status;
    }

    /**
     * Stores any int without a range check; only 0, 1 and 2 have a meaning.
     */
    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
