/*
 * Requests a mobile auth code with action=bind from the base URL, and parsePackage ignores the
 * body and always returns 0.
 */
package com.nortarix.android.newprotocal;

import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;

public class FetchPhoneIdentifyCodeProtocol extends HttpBaseNew {

	public FetchPhoneIdentifyCodeProtocol(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/mobile/get/auth/code?action=bind");
	}

	@Override
	public int parsePackage(String body) {
		return 0;
	}

}
