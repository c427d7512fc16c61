/*
 * Wraps a list of sticker collectors behind a getter and setter pair.
 */
package com.nortarix.android.bean;

import java.util.List;

public class StickerCollectorsDto extends BaseDto {

    private List<StickerCollectorDto> results;

    public List<StickerCollectorDto> getResults() {
        return results;
    }

    public void setResults(List<StickerCollectorDto> results) {
        this.results = results;
    }
}
