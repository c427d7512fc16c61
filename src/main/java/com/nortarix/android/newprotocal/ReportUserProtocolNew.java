/*
 * Reports a user through the base URL's /indict/user/ path. setUserId appends the numeric user id
 * to form the target, and the response body is ignored.
 */
package com.nortarix.android.newprotocal;

import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;

public class ReportUserProtocolNew extends HttpBaseNew {

	public ReportUserProtocolNew(RequestManager.RequestListener requestListener) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/indict/user/");
	}

	@Override
	public int parsePackage(String body) {
		return 0;
	}
	
	public void setUserId(long userId){
		setHttpUrl(getBaseUrl()+"/indict/user/"+userId);
	}

}
