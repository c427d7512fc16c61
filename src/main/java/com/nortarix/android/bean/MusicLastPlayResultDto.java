/*
 * Holds the last played songs as a list of MusicLastPlayItemDto, which stays null until set.
 */
package com.nortarix.android.bean;

import java.util.List;

public class MusicLastPlayResultDto extends BaseDto {

    private List<MusicLastPlayItemDto> songs;

    public List<MusicLastPlayItemDto> getSongs() {
        return songs;
    }

    public void setSongs(List<MusicLastPlayItemDto> songs) {
        this.songs = songs;
    }

}
