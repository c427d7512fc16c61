/*
 * Parses each response into a RecommendChannelResultDto that getRecommendResult returns, and the
 * constructor sets no URL of its own.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.RecommendChannelResultDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class RecommendChannelProtocolNew extends HttpBaseNew {
	
	private RecommendChannelResultDto recommendResult;

	public RecommendChannelProtocolNew(RequestManager.RequestListener requestListener) {
		super(requestListener);
		// Starts with an empty DTO so getRecommendResult is non-null before the first response,
		// and a failed parse keeps the last value in place.
		recommendResult = new RecommendChannelResultDto();
	}

	@Override
	public int parsePackage(String body) {
		
		System.out.println(body);
		
		try {
			Gson gson = GsonHelper.getGson();
			recommendResult = gson.fromJson(body, RecommendChannelResultDto.class);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public RecommendChannelResultDto getRecommendResult(){
		return recommendResult;
	}
	
}
