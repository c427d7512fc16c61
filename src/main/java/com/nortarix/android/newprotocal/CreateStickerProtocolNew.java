/*
 * Sends requests to the base URL's /sticker/create path and keeps no response data, because
 * parsePackage discards the body and returns 0.
 */
package com.nortarix.android.newprotocal;

import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;

public class CreateStickerProtocolNew extends HttpBaseNew {

	public CreateStickerProtocolNew(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/sticker/create");
	}

	@Override
	public int parsePackage(String body) {
		return 0;
	}

}
