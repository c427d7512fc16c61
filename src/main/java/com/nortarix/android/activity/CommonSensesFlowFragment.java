/*
 * Loads a sense list from a URL template and arguments passed through its argument bundle, and
 * builds a music play list from the same values. newInstance packs the values, and parseArguement
 * unpacks them and then notifies the activity, which reads getMediaPlayList.
 */
package com.nortarix.android.activity;

import android.os.Bundle;

import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MusicPlayList;

public class CommonSensesFlowFragment extends AbsSensesFlowFragment {

	private static final String EXTRA_REFERENCE = "reference-path";
	private static final String EXTRA_URL_ARGS = "url-args";
	private static final String EXTRA_TITLE = "title";
	private static final String TAG = CommonSensesFlowFragment.class.getSimpleName();
	private static final String EXTRA_CAN_PLAY_MUSIC = "can-play-music";
	private static final String EXTRA_URL = "url";
	private String mTitle;
	private String mUrl;
	private String[] mUrlArgs;

	public static CommonSensesFlowFragment newInstance(String title,
			String url, String[] urlArgs, String referencePath, boolean canPlayMusic) {
		CommonSensesFlowFragment fragment = new CommonSensesFlowFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_URL, url);
		bundle.putStringArray(EXTRA_URL_ARGS, urlArgs);
		bundle.putString(EXTRA_REFERENCE, referencePath);
		bundle.putBoolean(EXTRA_CAN_PLAY_MUSIC, canPlayMusic);
		bundle.putString(EXTRA_TITLE, title);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void parseArguement(Bundle bundle) {
		mUrl = bundle.getString(EXTRA_URL);
		mUrlArgs = bundle.getStringArray(EXTRA_URL_ARGS);
		mTitle = bundle.getString(EXTRA_TITLE);
		setCanPlayMusic(bundle.getBoolean(EXTRA_CAN_PLAY_MUSIC, false));
		setMediaPlayerRefrencePath(bundle.getString(EXTRA_REFERENCE));
		// Runs after canPlayMusic and the reference path are set, so the activity sees the final
		// play settings.
		mActivityInteraction.onMusicPrepared();
	}

	@Override
	protected String getUrlTemplate() {
		return mUrl;
	}

	@Override
	protected Object[] getUrlArgs() {
		return mUrlArgs;
	}

	@Override
	protected void clearHttpCache() {
		// This is the same key the list loads from, e.g. "/user/%s/senses/cate/%s" with {"12","3"}
		// gives "/user/12/senses/cate/3".
		HttpAPI.clearGetCache(String.format(mUrl, (Object[]) mUrlArgs));
	}

	private MusicPlayList mMusicPlayList = null;

	@Override
	protected MusicPlayList getMediaPlayList() {
		// Returns null whenever play is disabled. Otherwise the list is built on the first call
		// and reused, and isPlayModeShuffle is read only at that point.
		if (canPlayMusic()) {
			if (mMusicPlayList == null) {
				mMusicPlayList = new MusicPlayList(mTitle,
						getMediaPlayerRefrencePath(), isPlayModeShuffle(), mUrl, mUrlArgs);
			}
			return mMusicPlayList;
		}
		return null;
	}
}
