/*
 * Read-only movie details: title, cover, director, actor and trailer, all plain strings with
 * getters and no setters, so only deserialization fills them.
 */
package com.nortarix.android.bean;

public class ChannelMovieInfoDto extends BaseDto {

    private static final long serialVersionUID = 3501630693605827405L;

    private String title;
    private String cover;
    private String director;
    private String actor;
    private String trailer;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getDirector() {
        return director;
    }

    public String getActor() {
        return actor;
    }

    public String getTrailer() {
        return trailer;
    }
}
