/*
 * Loads the likers of a sense from /sense/{id}/likers as JSON into a SenseViewerDto returned by
 * getResults, which is the same DTO type the viewers request fills.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.SenseViewerDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class SenseLikersProtocolNew extends HttpBaseNew {

    private SenseViewerDto results;

    public SenseLikersProtocolNew(RequestManager.RequestListener requestListener,String senseId) {
        super(requestListener);
        setHttpUrl(getBaseUrl()+"/sense/"+senseId+"/likers?format=json");
    }

    @Override
    public int parsePackage(String body) {
        Gson gson = GsonHelper.getGson();
        try {
            // On failure the exception is printed and the earlier results stay, so results is null
            // until a body parses.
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
