/*
 * Requests the channel creation state from the base URL's /channel/create/state path. Each
 * response body is parsed with the shared Gson instance into a ChannelCreateStateDto that
 * getStateDto returns.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.ChannelCreateStateDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class ChannelCreateStateProtocol extends HttpBaseNew {

    private ChannelCreateStateDto stateDto;
	
	public ChannelCreateStateProtocol(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/channel/create/state");
	}

	@Override
	public int parsePackage(String body) {
		Gson gson = GsonHelper.getGson();
		try {
			// A parse exception is printed and stateDto keeps its earlier value, so it stays null
			// until a body parses.
			stateDto = gson.fromJson(body, ChannelCreateStateDto.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public ChannelCreateStateDto getStateDto(){
		return stateDto;
	}

}
