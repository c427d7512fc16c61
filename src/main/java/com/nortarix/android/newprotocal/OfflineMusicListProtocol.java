/*
 * Fetches a user's offline song list from /user/{id}/offline/songs. The constructor targets the
 * local user from LocalUserInfoUtils, and updateUserId retargets another user. Each parsed
 * response is stored as an OfflineMusicListDto for getResult.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.OfflineMusicListDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;

public class OfflineMusicListProtocol extends HttpBaseNew {
    private OfflineMusicListDto mResult;

    public OfflineMusicListProtocol(RequestManager.RequestListener requestListener) {
        super(requestListener);
        setHttpUrl(getBaseUrl() +"/user/"+ LocalUserInfoUtils.getSharedInstance().getUserId() + "/offline/songs");
    }

    @Override
    public int parsePackage(String body) {
        Gson gson = GsonHelper.getGson();
        try {
            mResult = gson.fromJson(body, OfflineMusicListDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void updateUserId(String userId){
        // Cleared before retargeting so that getResult cannot return the previous user's songs
        // while the new response is outstanding or if that response fails to parse.
        mResult = null;
        setHttpUrl(getBaseUrl() +"/user/"+ userId + "/offline/songs");
    }

    public OfflineMusicListDto getResult(){
        return mResult;
    }

}
