/*
 * Sends requests to the base URL's /mobile/unbind path, and parsePackage ignores the body and
 * always returns 0.
 */
package com.nortarix.android.newprotocal;

import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;

public class UnbandingPhoneProtocol extends HttpBaseNew {

	public UnbandingPhoneProtocol(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/mobile/unbind");
	}

	@Override
	public int parsePackage(String body) {
		return 0;
	}

}
