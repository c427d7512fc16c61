/*
 * Searches channels by keyword against a separate search endpoint and parses the JSON array
 * response into a list of SearchChannelDto. The constructor and updateKeyword build the same query
 * URL from the keyword and the user id fixed at construction, so one instance can rerun searches
 * for new keywords. getKeyword returns the keyword that the current URL was built from.
 */
package com.nortarix.android.newprotocal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortarix.android.bean.SearchChannelDto;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.utils.GsonHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchChannelProtocolNew extends HttpBaseNew {
	
	/**
	 * Starts as an empty list so getChannelList is non-null before the first response.
	 */
	private List<SearchChannelDto> mChannelList = new ArrayList<SearchChannelDto>();
	
	public static final String SEARCH_BASE_URL = HttpUtils_2.backend("http://search.example/s.php?");
	
	private String mKeyword;
	/**
	 * Kept from construction and reused by updateKeyword, and it is placed into the URL without
	 * encoding.
	 */
	private String mUserId;

	public SearchChannelProtocolNew(RequestManager.RequestListener requestListener,String query,String userid) {
		super(requestListener);
		mUserId = userid;
		try {
			// The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
			// query string, and the raw keyword is used only if that encoding is reported
			// unsupported.
			setHttpUrl(SEARCH_BASE_URL+"keyword="+URLEncoder.encode(query,"utf-8")+"&user_id="+mUserId+"&type=1&format=json");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			setHttpUrl(SEARCH_BASE_URL+"keyword="+query+"&user_id="+mUserId+"&type=1&format=json");
		}
		mKeyword = query;
	}

	@Override
	public int parsePackage(String body) {
		
		try {
			Gson gson = GsonHelper.getGson();
			
			// The body must be a top-level JSON array. On failure the list is cleared.
			mChannelList = gson.fromJson(body, new TypeToken<List<SearchChannelDto>>() {
			}.getType());
			
		} catch (Exception e) {
			mChannelList = null;
			e.printStackTrace();
		}
		
		return 0;
	}

	public List<SearchChannelDto> getChannelList() {
		return mChannelList;
	}
	
	public void updateKeyword(String query){
		try {
			setHttpUrl(SEARCH_BASE_URL+"keyword="+URLEncoder.encode(query,"utf-8")+"&user_id="+mUserId+"&type=1&format=json");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			setHttpUrl(SEARCH_BASE_URL+"keyword="+query+"&user_id="+mUserId+"&type=1&format=json");
		}
		mKeyword = query;
	}
	
	public String getKeyword(){
		return mKeyword;
	}
	
}
