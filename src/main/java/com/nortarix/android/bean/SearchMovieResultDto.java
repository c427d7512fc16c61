/*
 * Describes one movie search result with id, title, sub_title, img, year, url and episode. All of
 * them are strings, including year and episode, so callers must parse them when they need numbers.
 */
package com.nortarix.android.bean;

public class SearchMovieResultDto extends BaseDto {

    private static final long serialVersionUID = 606061546871245222L;

    private String id;
    private String title;
    private String sub_title;
    private String img;
    private String year;
    private String url;
    private String episode;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public String getImg() {
        return img;
    }

    public String getYear() {
        return year;
    }

    public String getUrl() {
        return url;
    }

    public String getEpisode() {
        return episode;
    }
}
