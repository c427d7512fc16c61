/*
 * Builds the request for a user's collected sticker group and turns the JSON reply into a
 * StickerGroupDto kept on the instance. parsePackage stores the parsed group, and callers then
 * read it through getGroup.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.bean.StickerGroupDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class UserCollectStickersProtocolNew extends HttpBaseNew {
	private StickerGroupDto mGroup;



	public UserCollectStickersProtocolNew(RequestManager.RequestListener requestListener,String userId) {
		super(requestListener);
		
		// The user id goes straight into the path, and the query string asks for a JSON reply.
		this.setHttpUrl(getBaseUrl() + "/user/" + userId + "/stickers?format=json");
	}

	@Override
	public int parsePackage(String json) {
		StickerGroupDto dto = null;
		Gson gson = GsonHelper.getGson();
		try {
			if (gson instanceof Gson) {
				dto = NBSGsonInstrumentation.fromJson(gson, json, StickerGroupDto.class);
			} else {
				dto = gson.fromJson(json, StickerGroupDto.class);
			}
			this.mGroup = dto;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Null until a parse succeeds; a parse that throws leaves whatever value was stored before.
	 */
	public StickerGroupDto getGroup() {
		return mGroup;
	}


}
