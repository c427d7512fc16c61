/*
 * Holds a list of MorningCardHistoryItemDto entries behind a getter and setter; the list is null
 * until the setter stores a reference.
 */
package com.nortarix.android.bean;

import java.util.List;

public class MorningCardHistoryDto extends BaseDto {
    private List<MorningCardHistoryItemDto> results;

    public List<MorningCardHistoryItemDto> getResults() {
        return results;
    }

    public void setResults(List<MorningCardHistoryItemDto> results) {
        this.results = results;
    }

}
