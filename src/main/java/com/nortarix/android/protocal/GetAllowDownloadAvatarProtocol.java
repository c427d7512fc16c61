/*
 * Requests whether a user's avatar may be downloaded and parses the JSON answer into an
 * AllowDownloadAvatarDto. parsePackage prints the raw body, stores the result and returns 0 even
 * when Gson throws, so callers can only tell a failure by a null getResultDto. An ImageView can be
 * attached to the request through the getter and setter.
 */
package com.nortarix.android.protocal;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.bean.AllowDownloadAvatarDto;
import com.nortarix.android.http.HttpBase;
import com.nortarix.android.utils.GsonHelper;

public class GetAllowDownloadAvatarProtocol extends HttpBase {

	private AllowDownloadAvatarDto mResultDto;
	
	/**
	 * This class only stores and returns this view and never uses it itself.
	 */
	private ImageView saveIv;

	
	
	public GetAllowDownloadAvatarProtocol(Context context, Handler mHandler,
			RequestQueue mRequestQueue, String userId) {
		super(context, mHandler, mRequestQueue);
		setHttpUrl(getBaseUrl() + "/user/" + userId + "/download/allow");
	}

	@Override
	public int parsePackage(String result) {
		System.out.println(result + "");
		final String responseString = result;
		try {
			Gson gson = GsonHelper.getGson();
			if (gson instanceof Gson) {
				mResultDto = NBSGsonInstrumentation.fromJson(gson, responseString, AllowDownloadAvatarDto.class);
			} else {
				mResultDto = gson.fromJson(responseString, AllowDownloadAvatarDto.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public AllowDownloadAvatarDto getResultDto() {
		return mResultDto;
	}

	public ImageView getSaveIv() {
		return saveIv;
	}

	public void setSaveIv(ImageView saveIv) {
		this.saveIv = saveIv;
	}

	
}
