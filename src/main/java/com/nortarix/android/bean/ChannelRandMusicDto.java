/*
 * Wraps a list of ChannelMusicInfoDto results behind a getter and setter, which store and return
 * the list as is.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChannelRandMusicDto extends BaseDto {
    private static final long serialVersionUID = 1762404888806197711L;
    List<ChannelMusicInfoDto> results;

    public List<ChannelMusicInfoDto> getResults() {
        return results;
    }

    public void setResults(List<ChannelMusicInfoDto> results) {
        this.results = results;
    }
}
