/*
 * Loads a channel's material list from /channel/{id}/material as JSON and exposes the parsed
 * NetworkStickersDto's results list through getResults.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.ChooseNetworkStickerDto;
import com.nortarix.android.bean.NetworkStickersDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

import java.util.List;

public class ChooseNetworkStickerProtocolNew extends HttpBaseNew {

	private NetworkStickersDto mResult;

	public ChooseNetworkStickerProtocolNew(RequestManager.RequestListener requestListener, String channelId) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/channel/"+channelId+"/material?format=json");
	}

	@Override
	public int parsePackage(String body) {
		Gson gson = GsonHelper.getGson();
		try {
			// A parse exception is dropped without being printed, and mResult keeps its earlier
			// value, so a bad body does not clear a list that has already loaded.
			mResult = gson.fromJson(body, NetworkStickersDto.class);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Null until a body has parsed.
	 */
	public List<ChooseNetworkStickerDto> getResults(){
		return mResult == null ? null : mResult.getResults();
	}

}
