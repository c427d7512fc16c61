/*
 * Parses each response into a SenseViewerDto for getResults. The constructor sets no URL and
 * starts from an empty DTO.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.SenseViewerDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class SenseViewersProtocolNew extends HttpBaseNew {

    private SenseViewerDto results;

    public SenseViewersProtocolNew(RequestManager.RequestListener requestListener) {
        super(requestListener);
        // The empty DTO keeps getResults non-null before any response, and a parse exception
        // leaves the last value in place.
        results = new SenseViewerDto();
    }

    @Override
    public int parsePackage(String body) {
        Gson gson = GsonHelper.getGson();
        try {
            results = gson.fromJson(body, SenseViewerDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public SenseViewerDto getResults() {
        return results;
    }
}
