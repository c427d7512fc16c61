/*
 * Fetches the users who collected a given sticker and exposes them as a list. The constructor puts
 * the sticker id into the URL, parsePackage maps the JSON into a StickerCollectorsDto, and
 * getCollectors unwraps that DTO's results.
 */
package com.nortarix.android.protocal;

import android.content.Context;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.bean.StickerCollectorDto;
import com.nortarix.android.bean.StickerCollectorsDto;
import com.nortarix.android.http.HttpBase;
import com.nortarix.android.utils.GsonHelper;

import java.util.List;

public class StickerCollectorsProtocol extends HttpBase{

	private StickerCollectorsDto mCollectors;
	
	public StickerCollectorsProtocol(Context context, Handler mHandler,
			RequestQueue mRequestQueue, String stickerId) {
		super(context, mHandler, mRequestQueue);
		this.setHttpUrl(getBaseUrl() + "/sticker/" + stickerId + "/collectors?format=json");
	}

	@Override
	public int parsePackage(String json) {
		StickerCollectorsDto dto = null;
		Gson gson = GsonHelper.getGson();
		try {
			if (gson instanceof Gson) {
				dto = NBSGsonInstrumentation.fromJson(gson, json, StickerCollectorsDto.class);
			} else {
				dto = gson.fromJson(json, StickerCollectorsDto.class);
			}
			this.mCollectors = dto;
		} catch (Exception e) {
			// Clearing the field on failure stops a list from an earlier successful parse from
			// being returned as if it were current.
			this.mCollectors = null;
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Null when nothing was parsed or the last parse failed; otherwise returns whatever the DTO's
	 * results hold.
	 */
	public List<StickerCollectorDto> getCollectors() {
		return mCollectors != null ? mCollectors.getResults() : null;
	}
}
