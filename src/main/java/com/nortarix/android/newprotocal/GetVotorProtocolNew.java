/*
 * Loads the voters of a sense from /sense/{id}/voters as JSON and parses the body into a
 * GetVotorDto, whose results list getResults hands back.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.GetVotorDto;
import com.nortarix.android.bean.VoterDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

import java.util.List;

public class GetVotorProtocolNew extends HttpBaseNew {
    private GetVotorDto mResult;
    public GetVotorProtocolNew(RequestManager.RequestListener requestListener,String senseId) {
        super(requestListener);
        setHttpUrl(getBaseUrl()+"/sense/"+senseId+"/voters?format=json");
    }

    @Override
    public int parsePackage(String body) {
        try {
            Gson gson = GsonHelper.getGson();
            mResult = gson.fromJson(body, GetVotorDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public List<VoterDto> getResults(){
        // Null until a body has parsed, and a failed parse keeps the earlier DTO, so an error does
        // not clear a list that has already loaded.
        return mResult == null ? null : mResult.getResults();
    }
}
