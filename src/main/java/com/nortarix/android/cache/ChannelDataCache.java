/*
 * Keeps the user's booked channels in one shared static list, and recently visited channels in
 * MemoryCache under a separate key. Every lookup matches channels by the decimal string of the
 * channel's numeric ID, so int and string IDs compare equal. getChannelById and isChannelBook only
 * read the list. addChannel, remove, both bookChannel overloads and clear change it in place. The
 * recent-channel methods work only through MemoryCache and never touch the booked list.
 */
package com.nortarix.android.cache;

import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.ChannelSectionDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel Data Cache
 */
public class ChannelDataCache {
	private final static String TAG = ChannelDataCache.class.getName();

	/**
	 * Shared by all callers: getChannelList returns this same list, and setChannelList swaps in
	 * the caller's list without copying it, so edits through either reference change the cache.
	 */
	private static List<ChannelItemDto> mChannelList = new ArrayList<ChannelItemDto>();

	public static List<ChannelItemDto> getChannelList() {
		return mChannelList;
	}

	public static void setChannelList(List<ChannelItemDto> channelList) {
		mChannelList = channelList;
	}

	/**
	 * Inserts at the front, but only when the list already holds at least one entry; on a null or
	 * empty list the item is dropped.
	 */
	public static void addChannel(ChannelItemDto channelItem) {
		if (mChannelList != null && mChannelList.size() > 0) {
			mChannelList.add(0, channelItem);
		}
	}

	/**
	 * Compares the string form of each stored ID, so a stored ID 42 matches "42" but not "042";
	 * returns the first match, or null when nothing matches or the list is null or empty.
	 */
	public static ChannelItemDto getChannelById(String channelId) {
		if (mChannelList != null && mChannelList.size() > 0) {
			for (ChannelItemDto channelItem : mChannelList) {
				String mChannelId = "" + channelItem.getChannel().getId();
				if (mChannelId.equals(channelId)) {
					return channelItem;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Turns the int into its decimal string, so 42 becomes "42", then uses the string overload.
	 */
	public static boolean isChannelBook(int channelId) {
		return isChannelBook("" + channelId);
	}

	/**
	 * True when any cached channel's ID string equals channelId; false for a null or empty list.
	 */
	public static boolean isChannelBook(String channelId) {
		if (mChannelList != null && mChannelList.size() > 0) {
			for (ChannelItemDto channelItem : mChannelList) {
				String mChannelId = "" + channelItem.getChannel().getId();
				if (mChannelId.equals(channelId)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Scans the whole list without stopping, so if several entries share the ID, the last one is
	 * the one removed.
	 */
	public static void remove(String channelId) {
		ChannelItemDto removeItem = null;
		if (mChannelList != null && mChannelList.size() > 0) {
			for (ChannelItemDto channelItem : mChannelList) {
				String mChannelId = "" + channelItem.getChannel().getId();
				if (mChannelId.equals(channelId)) {
					removeItem = channelItem;
				}
			}
		}

		mChannelList.remove(removeItem);
	}

	/**
	 * Appends to the end, unlike addChannel, and only when no cached entry has the same ID string;
	 * unlike addChannel it also adds to an empty list.
	 */
	public static void bookChannel(ChannelItemDto channelItem) {
		boolean isFound = false;
		String channelId = "" + channelItem.getChannel().getId();

		if (mChannelList != null && mChannelList.size() > 0) {
			for (ChannelItemDto mChannelItem : mChannelList) {
				String mChannelId = "" + mChannelItem.getChannel().getId();
				if (mChannelId.equals(channelId)) {
					isFound = true;
				}
			}
		}
		if (!isFound) {
			mChannelList.add(channelItem);
		}
	}

	/**
	 * book channel from channel detail dto
	 * 
	 * @param mChannelDetail
	 */
	public static void bookChannel(ChannelDetailDto mChannelDetail) {
		// Same duplicate check as the other overload, but the new entry is built from the detail's
		// ID, category, icon and name.
		boolean isFound = false;
		String channelId = "" + mChannelDetail.getId();
		if (mChannelList != null && mChannelList.size() > 0) {
			for (ChannelItemDto mChannelItem : mChannelList) {
				String mChannelId = "" + mChannelItem.getChannel().getId();
				if (mChannelId.equals(channelId)) {
					isFound = true;
				}
			}
		}
		if (!isFound) {
			ChannelItemDto adChannelItem = new ChannelItemDto();
			ChannelSectionDto channel = new ChannelSectionDto();
			// The ID was turned into a string above and is parsed back here, so ID 42 becomes "42"
			// and then 42L.
			channel.setId(Long.valueOf(channelId));
			channel.setCate("" + mChannelDetail.getCate());
			channel.setIcon(mChannelDetail.getIcon());
			channel.setName(mChannelDetail.getName());
			adChannelItem.setChannel(channel);
			adChannelItem.setTouch_time("0");
			mChannelList.add(adChannelItem);
		}
	}

	/**
	 * Empties the shared list in place, so a caller still holding the list from getChannelList
	 * also sees it empty.
	 */
	public static void clear() {
		if (mChannelList != null && mChannelList.size() > 0) {
			mChannelList.clear();
		}
	}

	/**
	 * get recently visited channels
	 * 
	 * @return
	 */
	public static List<ChannelItemDto> getRecentlyChannels() {
		return MemoryCache.getList(":fake:/channel/recent", ChannelItemDto.class);
	}
	
	public static void clearRecentlyChannels() {
		MemoryCache.clearCache(":fake:/channel/recent");
	}

	/**
	 * add recently visited channel
	 * 
	 * @param newOne
	 */
	public static void addRecentlyChannel(ChannelDetailDto newOne) {
		// Returns early if an entry with the same ID string is already present, so revisiting a
		// channel neither re-adds it nor moves it.
		List<ChannelItemDto> recentList = MemoryCache.getList(":fake:/channel/recent", ChannelItemDto.class);
		if (recentList != null && recentList.size() > 0) {
			for (ChannelItemDto temp : recentList) {
				if (String.valueOf(newOne.getId()).equals(temp.getChannel().getId() + "")) {
					return;
				}
			}
		}
		ChannelItemDto item = new ChannelItemDto();
		ChannelSectionDto channel = new ChannelSectionDto();
		channel.setAuthor(newOne.getAuthor());
		channel.setCate(newOne.getCate() + "");
		channel.setDescription(newOne.getDescription());
		channel.setIcon(newOne.getIcon());
		channel.setId(Long.valueOf(newOne.getId() + ""));
		channel.setName(newOne.getName());
		// user_id is set only when the detail carries a user; otherwise it stays unset.
		if (newOne.getUser() != null) {
			channel.setUser_id(newOne.getUser().getId() + "");
		}
		item.setChannel(channel);

		MemoryCache.addItemToList(":fake:/channel/recent", ChannelItemDto.class, item, 10);
	}
}
