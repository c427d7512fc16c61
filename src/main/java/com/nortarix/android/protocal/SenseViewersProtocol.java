/*
 * Parses a reply body into a SenseViewerDto that callers read through getResults; the constructor
 * takes no id and sets no URL.
 */
package com.nortarix.android.protocal;

import android.content.Context;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.bean.SenseViewerDto;
import com.nortarix.android.http.HttpBase;
import com.nortarix.android.utils.GsonHelper;

public class SenseViewersProtocol extends HttpBase {
	private SenseViewerDto results;
	public SenseViewersProtocol(Context context, Handler mHandler,
			RequestQueue mRequestQueue) {
		super(context, mHandler, mRequestQueue);
		// Starts as an empty DTO, so getResults is non-null before any reply arrives. A parse that
		// throws keeps this earlier value, while an empty body makes Gson return null and replaces
		// it.
		this.results=new SenseViewerDto();
	}

	@Override
	public int parsePackage(String response) {
		final String responseString = response;
		
		Gson gson = GsonHelper.getGson();
		try {
			if (gson instanceof Gson) {
				results = NBSGsonInstrumentation.fromJson(gson, responseString, SenseViewerDto.class);
			} else {
				results = gson.fromJson(responseString,SenseViewerDto.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public SenseViewerDto getResults() {
		return results;
	}
}
