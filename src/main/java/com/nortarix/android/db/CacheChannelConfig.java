/*
 * Reads and writes per-channel config rows through ActiveAndroid. getByChannelId returns null for
 * an unknown id. save always inserts a fresh object and relies on the unique channel_id column to
 * swap out the old row.
 */
package com.nortarix.android.db;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.nortarix.android.bean.ChannelDetailConfigDto;

/**
 * The last config seen for a channel, one row per channel id; a newer config replaces the row.
 */
@Table(name = "channel_configs")
public class CacheChannelConfig extends Common {

	@Column(index = true, name = "channel_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public int channelId;
	@Column(name = "config_json")
	public ChannelDetailConfigDto configDto;

	public CacheChannelConfig() {
		super();
	}

	public static ChannelDetailConfigDto getByChannelId(int channelId) {
		CacheChannelConfig config = new Select().from(CacheChannelConfig.class).where("channel_id = ?", channelId).executeSingle();
		return config == null ? null : config.configDto;
	}

	public static void save(int channelId, ChannelDetailConfigDto configDto) {
		CacheChannelConfig config = new CacheChannelConfig();
		config.channelId = channelId;
		config.configDto = configDto;
		// A null configDto is saved as well, so later reads return null for that channel, just as
		// if no row existed.
		config.save();
	}
}
