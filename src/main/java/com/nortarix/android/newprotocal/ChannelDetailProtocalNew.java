/*
 * Fetches a channel's detail as JSON from /channel/{id}/detail and stores the parsed
 * ChannelDetailDto for getChannelDetail. updateChannelId rewrites the URL so one instance can be
 * reused for another channel, and the stored detail changes only when the next response is parsed.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

public class ChannelDetailProtocalNew extends HttpBaseNew {
	
	private ChannelDetailDto mChannelDetail;

	public ChannelDetailProtocalNew(RequestManager.RequestListener requestListener,String channelId) {
		super(requestListener);
		setHttpUrl(getBaseUrl()+"/channel/"+channelId+"/detail?format=json");
	}

	@Override
	public int parsePackage(String body) {
		
		try {
			Gson gson = GsonHelper.getGson();
			mChannelDetail = gson.fromJson(body, ChannelDetailDto.class);
			
		} catch (Exception e) {
			// Cleared on failure so a bad body does not leave the previous channel's detail in
			// place.
			mChannelDetail = null;
			e.printStackTrace();
		}
		
		return 0;
	}

	public ChannelDetailDto getChannelDetail() {
		return mChannelDetail;
	}
	
	public void updateChannelId(String channelId){
		setHttpUrl(getBaseUrl()+"/channel/"+channelId+"/detail?format=json");
	}
	
}
