/*
 * Holds an ordered list of configs and tracks which index is in use. Index 0 is the main config.
 * Each counted failure moves to the next config; too many failures in a row, or enough time on a
 * fallback, bring it back to 0. The index and the time it was set are saved to SharedPreferences
 * named "Alternative." plus the name, and are loaded on the first read. The public methods that
 * change state hold lock, and the underscore helpers rely on being called inside it.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortarix.android.app.SameApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * - 在server端返回多个设置，app选择使用哪个。 - 如果app当前使用的那个有故障，则自动切换到下一个，失败次数过多时会切换回主设置
 * 
 * - 说明： - 提供多套设置，app会自动选择使用哪一套。如果当前使用的一套发生了问题，则会自动切换到下一套。 -
 * 切换到的设置会保持一段时间（restoreToDefaultConfigAfter），之后恢复为主设置。
 * 
 * - 如何使用？ - 在使用之前，使用getCurrentConfig()来获得应该使用哪个。 - 在使用之后： - 若成功，则调用onSuccess()。 - 若失败，则调用onFail()
 */
public class Alternative<T> {

	String TAG = "Alternative";

	private Object lock = new Object();

	// 0 to disable
	private int maxFailCount = 0;
	private int restoreToDefaultConfigAfter = 0;

	private String name;

	private List<T> configs;

	private int currentErrorCount;
	private long currentFirstErrorTime;

	private long lastFailAt = 0;

	private long _currentIndexSetAt = 0;
	private int _currentIndex = 0;

	// should not append null to alternativeConfigs
	public Alternative(String name, int maxFailCount, int restoreToDefaultConfigAfter, T... alternativeConfigs) {
		this.maxFailCount = maxFailCount;
		this.restoreToDefaultConfigAfter = restoreToDefaultConfigAfter;
		this.name = name;
		// Adding the name keeps log lines from different instances apart.
		TAG = TAG + name;

		// determine how many configs are there
		int count = 0;
		// Only the leading non-null configs are kept, so (a, null, b) gives a list holding just a.
		while (count < alternativeConfigs.length) {
			if (alternativeConfigs[count] == null)
				break;
			count++;
		}

		// An empty list is only logged, and the constructor still finishes.
		if (count == 0) {
			LogUtils.e(TAG, "count cannot be zero");
		}

		configs = new ArrayList<T>();

		for (int i = 0; i < count; i++) {
			configs.add(alternativeConfigs[i]);
		}
	}

	int _setCurrentIndex(int newIndex) {
		// It writes only when the index changes or was never set. Setting the same index again
		// keeps the old timestamp, which the restore timer measures from.
		if (newIndex != _currentIndex || _currentIndexSetAt == 0) {
			_currentIndexSetAt = System.currentTimeMillis();
			_currentIndex = newIndex;
			// store
			SharedPreferences sp = SameApplication.sameApp.getSharedPreferences("Alternative." + name, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putInt("currentIndex", _currentIndex);
			e.putLong("currentIndexSetAt", _currentIndexSetAt);
			e.commit();
		}
		return _currentIndex;
	}

	int _getCurrentIndex() {
		if (_currentIndexSetAt == 0) {

			// restore from stored setting (disk)
			SharedPreferences sp = SameApplication.sameApp.getSharedPreferences("Alternative." + name, Context.MODE_PRIVATE);
			// The modulo keeps an old stored index in range if there are now fewer configs, for
			// example stored 3 with 2 configs gives 1. If no time was stored, the restore timer
			// starts now.
			_currentIndex = sp.getInt("currentIndex", 0) % configs.size();
			_currentIndexSetAt = sp.getLong("currentIndexSetAt", System.currentTimeMillis());
		}
		return _currentIndex;
	}

	long _getCurrentIndexSetAt() {
		_getCurrentIndex();
		return _currentIndexSetAt;
	}

	public T getMainConfig() {
		return getConfig(0);
	}

	// 异常时调用
	public void onFail() {

		synchronized (lock) {

			// 减少次数
			if (System.currentTimeMillis() - 2000 < lastFailAt) {
				// 2 sec window.
				// if some configs failed, they will all report failed in 2 sec.
				return;
			}
			// The window runs from the last counted failure, because ignored calls do not move
			// lastFailAt.
			lastFailAt = System.currentTimeMillis();

			if (configs.size() == 0) {
				return;
			}

			// A zero first-error time means no streak is running, so a new one starts with a count
			// of 0.
			if (currentFirstErrorTime == 0) {
				currentFirstErrorTime = System.currentTimeMillis();
				currentErrorCount = 0;

			}
			currentErrorCount++;

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("fail_count", Integer.toString(currentErrorCount));
			map.put("previous", getConfig(_getCurrentIndex()).toString());
			boolean doLog = true;

			// fail too many times, switch to main config
			if (currentErrorCount >= maxFailCount) {
				LogUtils.e(TAG, currentErrorCount + " fail too many times, switch back to main config.");
				if (_getCurrentIndex() == 0) {
					// No analytics event is sent if the index was already on the main config.
					doLog = false;
				}

				_setCurrentIndex(0);

			} else {
				// Moves to the next config and wraps around after the last one.
				int index = _setCurrentIndex((_getCurrentIndex() + 1) % configs.size());
				LogUtils.i(TAG, currentErrorCount + " fail, switch config: " + index + " " + getConfig(index));
			}

			map.put("next", getConfig(_getCurrentIndex()).toString());

			if (doLog && SameApplication.hasNetwork()) {
				MobclickAgent.onEvent(SameApplication.sameApp, "config_fail_" + name, map);
			}

		}
	}

	public void reset() {
		synchronized (lock) {
			_setCurrentIndex(0);
		}
	}

	public T getConfig(int index) {
		// An empty list gives null. A single config is returned for any index, and otherwise the
		// index wraps modulo the size.
		return configs.size() == 0 ? null : (configs.size() == 1 ? configs.get(0) : configs.get(index % configs.size()));
	}

	// 正常时调用
	public void onSuccess() {
		synchronized (lock) {
			// recovered: keep the current config, only reset the error state
			if (currentFirstErrorTime != 0 || currentErrorCount != 0) {
				LogUtils.i(TAG, "config recovered: " + _getCurrentIndex() + " " + getConfig(_getCurrentIndex()));
				if (SameApplication.hasNetwork()) {
					MobclickAgent.onEvent(SameApplication.sameApp, "config_recover_" + name);
				}
			}
			currentFirstErrorTime = 0;
			currentErrorCount = 0;

		}
	}

	// 获取当前应该使用哪个配置
	public int getCurrentIndex() {
		synchronized (lock) {
			int index = _getCurrentIndex() % configs.size(); // config file
			// changed?

			if (index != 0 && restoreToDefaultConfigAfter > 0) {

				// 很暴力，不管是什么操作都会掉到这里

				// restore to default if current is not default and passed
				// specified time
				if (_getCurrentIndexSetAt() + restoreToDefaultConfigAfter < System.currentTimeMillis()) {
					index = _setCurrentIndex(0) % configs.size();

					LogUtils.i(TAG, "recover to default settings: " + this.getMainConfig());
				}
			}
			return index;
		}
	}

	public T getCurrentConfig() {
		// getCurrentIndex may reset the index to main first, so this returns the config in effect
		// after that check.
		int index = getCurrentIndex() % configs.size();

		return getConfig(index);
	}

}
