/*
 * Fetches the friend list from the chat server's /imuser/friends path. The body is parsed into a
 * SearchContactResultDto, which getResult returns once a response has been handled.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.SearchContactResultDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class FetchContactsProtocol extends HttpBaseNew {

    private SearchContactResultDto mResult;

    public FetchContactsProtocol(RequestManager.RequestListener requestListener) {
        super(requestListener);
        setHttpUrl(getChatBaseUrl()+"/imuser/friends");
    }

    @Override
    public int parsePackage(String body) {
        Gson gson = GsonHelper.getGson();
        try {
            // On an exception the stack trace is printed and mResult keeps its earlier value
            // rather than becoming null.
            mResult = gson.fromJson(body, SearchContactResultDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public SearchContactResultDto getResult() {
        return mResult;
    }
}
