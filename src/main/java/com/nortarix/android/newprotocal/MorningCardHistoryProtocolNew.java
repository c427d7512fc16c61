/*
 * Loads checkin song history from /checkin/songs as JSON, parses it into a MorningCardHistoryDto
 * and hands out only its results list through getResults.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.MorningCardHistoryDto;
import com.nortarix.android.bean.MorningCardHistoryItemDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

import java.util.List;

public class MorningCardHistoryProtocolNew extends HttpBaseNew {
    private MorningCardHistoryDto mResult;
    public MorningCardHistoryProtocolNew(RequestManager.RequestListener requestListener) {
        super(requestListener);
        setHttpUrl(getBaseUrl()+"/checkin/songs?format=json");
    }

    @Override
    public int parsePackage(String body) {
        try {
            Gson gson = GsonHelper.getGson();
            // A parse exception is printed and mResult keeps its prior value, so results from an
            // earlier response survive a bad body.
            mResult = gson.fromJson(body, MorningCardHistoryDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public List<MorningCardHistoryItemDto> getResults() {
        // Returns null before any successful parse rather than an empty list.
        return mResult == null ? null : mResult.getResults();
    }
}
