/*
 * Response listener that keeps a direct reference to the given listener and passes each response
 * on to it, skipping delivery when that listener is null.
 */
package com.nortarix.android.http;

import com.android.volley.Response;

import java.lang.ref.WeakReference;

public class WeakReferenceListener<T> implements Response.Listener<T> {
	Response.Listener<T> realListener;

    public WeakReferenceListener(Response.Listener<T> realListener) {
        super();
        this.realListener = realListener;
		new WeakReference<>(realListener);
    }

	@Override
	public void onResponse(T response) {
		if (realListener != null) {
			realListener.onResponse(response);
		}
	}

}
