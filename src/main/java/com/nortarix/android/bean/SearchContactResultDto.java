/*
 * Contact search result whose raw list is private and is read only through a filtering getter.
 */
package com.nortarix.android.bean;

import android.text.TextUtils;

import com.nortarix.android.db.ChatContact;

import java.util.ArrayList;
import java.util.List;

public class SearchContactResultDto extends BaseDto {

    private List<ChatContact> results;

    public List<ChatContact> getResults() {
        // Builds a new list on each call, never null. It keeps contacts whose id starts with "P:"
        // plus the one whose id equals "S:177", and drops all others.
        List<ChatContact> resultFilter = new ArrayList<ChatContact>();
        if (results != null && results.size() > 0) {
            for (ChatContact detail : results) {
                String id = detail.id;
                if (!TextUtils.isEmpty(id) && id.startsWith("P:") || "S:177".equals(id)) {
                    resultFilter.add(detail);
                }
            }
        }
        return resultFilter;
    }

    public void setResults(List<ChatContact> mResults) {
        this.results = mResults;
    }
}
