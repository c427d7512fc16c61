/*
 * Estimates the offset between a server clock and the device clock, keeping one cached instance
 * per time URL. Polling runs only while the starting flag is set: requestTime or getTime sets it,
 * and a delayed stopRequest clears it 15 seconds after the latest call. request() loops on the
 * Handler, polling again 10 seconds after each request completes while active, and rechecking
 * every second while inactive.
 */
package com.nortarix.android.utils;

import android.os.Handler;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.http.HttpAPI;

import java.util.HashMap;

public class TimeKeeper {
	static final float TIME_DIFF_LOW_PASS = 0.5f;
	static final long NOT_SYNCED = Long.MAX_VALUE;

	static HashMap<String, TimeKeeper> timeKeepers = new HashMap<String, TimeKeeper>();

	public static TimeKeeper getTimeKeeper(String url) {
        final TimeKeeper tk;
        if (timeKeepers.containsKey(url)) {
            tk = timeKeepers.get(url);
        } else {
            timeKeepers.put(url, new TimeKeeper(url));
            tk = timeKeepers.get(url);
        }
        return tk;
	}

	boolean starting = false;

	Handler handler = null;
	Runnable stopRequest = null;

	/*
	 * request time if necessary
	 */
	void request() {
		if (starting && !StringUtils.isEmpty(url)) {
			final long startClientTime = System.currentTimeMillis();

			SameApplication.sameApp.mHttp.postDTOTransparent(url, null, TimeSyncDto.class, new HttpAPI.Listener<TimeKeeper.TimeSyncDto>() {
				@Override
				public void onSuccess(final TimeSyncDto result, final String message) {
					final long endClientTime = System.currentTimeMillis();
					super.onSuccess(result, message);

					long serverTime = result.time;
					// Assumes the server stamped its time midway through the round trip: a server
					// time of 10000 with a 200 ms round trip becomes 10100, and a negative span
					// from a clock change counts as zero.
					long d = endClientTime - startClientTime;

					if (d < 0) {
						d = 0;
					}

					serverTime += d / 2;
					updateServerTime(serverTime);
				}

				@Override
				public void onDone() {
					super.onDone();

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							TimeKeeper.this.request();
						}
					}, 10 * 1000);
				}
			});
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TimeKeeper.this.request();
				}
			}, 1000);
		}
	}

	String url = null;
	long serverTimeDiff = NOT_SYNCED;

	public void requestTime() {
		requestTime(15000);
	}

	void requestTime(int autoStopAfter) {
		starting = true;
		// Removing the pending stop first makes each call restart the 15-second window instead of
		// stacking stops.
		handler.removeCallbacks(stopRequest);
		handler.postDelayed(stopRequest, autoStopAfter);
	}

	public long getTime() {
		requestTime(15000);
		// Until the first sample arrives, the diff is NOT_SYNCED and the device time is returned
		// unchanged.
		return System.currentTimeMillis() + (serverTimeDiff == NOT_SYNCED ? 0 : serverTimeDiff);
	}

	TimeKeeper(String timeUrl) {
		// A Handler is bound to the constructing thread's Looper, so instances must be created on
		// a thread that has one, and all polling runs there.
		handler = new Handler();
		stopRequest = new Runnable() {
			@Override
			public void run() {
				starting = false;
			}
		};

		url = timeUrl;
		// starting is still false here, so this only schedules the one-second recheck loop.
		request();
	}

	void updateServerTime(long serverTime) {
		final long d = serverTime - System.currentTimeMillis();
		if (serverTimeDiff == NOT_SYNCED) {
			serverTimeDiff = d;
		} else {
			// Low-pass filter with weight 0.5: an old diff of 1000 and a new sample of 2000 give
			// 1500.
			serverTimeDiff = (long) ((float) serverTimeDiff * (1 - TIME_DIFF_LOW_PASS) + (float) d * TIME_DIFF_LOW_PASS);
		}
	}

	@SuppressWarnings("unused")
	static class TimeSyncDto {
		public long time;
	}
}
