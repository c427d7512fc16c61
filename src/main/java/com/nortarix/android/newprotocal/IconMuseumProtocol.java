/*
 * Fetches the /channel/arts list from the base URL and keeps the parsed IconMuseumDto for
 * getIconMuseumDto, which is null until a response parses.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.IconMuseumDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class IconMuseumProtocol extends HttpBaseNew {

	private IconMuseumDto mIconMuseumDto;

	public IconMuseumProtocol(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl() + "/channel/arts");
	}

	@Override
	public int parsePackage(String body) {
		Gson gson = GsonHelper.getGson();
		try {
			// Exceptions are printed and leave the previous DTO in place.
			mIconMuseumDto = gson.fromJson(body, IconMuseumDto.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public IconMuseumDto getIconMuseumDto() {
		return mIconMuseumDto;
	}
}
