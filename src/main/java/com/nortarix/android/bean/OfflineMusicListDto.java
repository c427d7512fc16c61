/*
 * Holds offline songs as a list of ChannelMusicInfoDto, which stays null until setSongs is called.
 */
package com.nortarix.android.bean;

import java.util.List;

public class OfflineMusicListDto extends BaseDto {

    private List<ChannelMusicInfoDto> songs;

    public List<ChannelMusicInfoDto> getSongs() {
        return songs;
    }

    public void setSongs(List<ChannelMusicInfoDto> songs) {
        this.songs = songs;
    }

}
