/*
 * Sets no URL in its constructor, and parsePackage prints the response body to standard output and
 * returns 0 without keeping any state.
 */
package com.nortarix.android.newprotocal;

import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;

public class HateUserProtocolNew extends HttpBaseNew {
	
	public HateUserProtocolNew(RequestManager.RequestListener requestListener) {
		super(requestListener);
	}

	@Override
	public int parsePackage(String body) {
		System.out.println(body);
		return 0;
	}

}
