/*
 * Error listener that holds the given listener directly and forwards each error to it, doing
 * nothing when it was built with null.
 */
package com.nortarix.android.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class WeakReferenceErrorListener implements Response.ErrorListener {

	Response.ErrorListener realListener;

    public WeakReferenceErrorListener(Response.ErrorListener realListener) {
        super();
        this.realListener = realListener;
    }

	@Override
	public void onErrorResponse(VolleyError error) {
		if (realListener != null) {
			realListener.onErrorResponse(error);
		}
	}

}
