/*
 * Holds a list of ChooseNetworkStickerDto under results; the setter keeps the reference it is
 * given, and the list is null until set.
 */
package com.nortarix.android.bean;

import java.util.List;

public class NetworkStickersDto extends BaseDto {

    private List<ChooseNetworkStickerDto> results;

    public List<ChooseNetworkStickerDto> getResults() {
        return results;
    }

    public void setResults(List<ChooseNetworkStickerDto> results) {
        this.results = results;
    }

}
