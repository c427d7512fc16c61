/*
 * Points requests at the base URL's /sticker/collect path, and parsePackage ignores the body and
 * always returns 0.
 */
package com.nortarix.android.newprotocal;

import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;

public class CollectStickerProtocolNew extends HttpBaseNew {

	public CollectStickerProtocolNew(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/sticker/collect");
	}

	@Override
	public int parsePackage(String body) {
		return 0;
	}


}
