/*
 * Keeps two persistent sets of ids in the preferences returned by PreferencesUtils.getPrefs:
 * blocked user ids and hidden sense ids, each stored as decimal strings in a string set. Each add
 * and remove copies the stored set, changes the copy and commits it back, returning the commit
 * result. Readers parse the strings back into Long lists. The filter methods use those lists to
 * drop matching replies, senses or users from the lists passed in.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ReplyDto;
import com.nortarix.android.db.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlackListUtils {
	
	/**
	 * Deletes the whole key; later readers get null, as when nothing was stored.
	 */
	public static boolean clearLocalBlackList(Context c){
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		boolean bRet= false;
		if(prefs == null){
			return bRet;
		}
		bRet = prefs.edit().remove("key_all_black_list").commit();		
		return bRet;
	}
	
	/**
	 * A null or empty list returns false without writing.
	 */
	public static boolean addAllBlackUser(Context c,List<Long> list) {
		boolean bRet = false;
		if(list != null && list.size() > 0){
			// copy: the set returned by getStringSet must not be modified
			Set<String> set = new HashSet<String>(PreferencesUtils.getPrefs(c).getStringSet("key_all_black_list", new HashSet<String>()));
			
			for (Long l: list) {
				set.add(String.valueOf(l.longValue()));
			}
			// Existing ids are kept, and duplicates merge because the set holds each string once.
			bRet = PreferencesUtils.getPrefs(c).edit().putStringSet("key_all_black_list", set).commit();
		}
		return bRet;
	}
		
	public static boolean addBlackUser(Context c, long userId) {
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		boolean bRet = false;
		if(prefs == null){
			return bRet;
		}
		// A stored set is copied before adding, so the instance returned by preferences is never
		// modified.
		Set<String> set = prefs.getStringSet("key_all_black_list", null);
		if (set == null) {
			set = new HashSet<String>();
		} else {
			set = new HashSet<String>(set);
		}
		
		set.add(String.valueOf(userId));
		bRet = PreferencesUtils.getPrefs(c).edit().putStringSet("key_all_black_list", set).commit();
		
		return bRet;
	}
	
	/**
	 * Returns false when preferences are missing, nothing is stored, or the id is not present;
	 * only a successful removal is committed.
	 */
	public static boolean removeBlackUser(Context c, long userId) {
		boolean bRet= false;
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		if(prefs == null){
			return bRet;
		}
		Set<String> set = PreferencesUtils.getPrefs(c).getStringSet("key_all_black_list", null);
		if (set == null) {
			return bRet;
		}
		set = new HashSet<String>(set);
		
		String removeString = null;
		String idString = String.valueOf(userId);
		for (String s: set) {
			if (s.equals(idString)) {
				removeString = s;
			}
		}
		
		if (!TextUtils.isEmpty(removeString)) {
			set.remove(removeString);
			bRet = PreferencesUtils.getPrefs(c).edit().putStringSet("key_all_black_list", set).commit();		
		}
		
		return bRet;
	}
	
	/**
	 * Returns null, not an empty list, when preferences or the key are missing. Every stored
	 * string must parse as a long, or Long.valueOf throws NumberFormatException.
	 */
	public static List<Long> getAllBlackUsers(Context c) {
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		List<Long> ids = null;
		if(prefs == null){
			return ids;
		}
		Set<String> set = prefs.getStringSet("key_all_black_list", null);
		if (set == null) {
			return ids;
		}
		
		ids = new ArrayList<Long>(set.size());
		for (String s: set) {
			ids.add(Long.valueOf(s));
		}
		
		return ids;
	}
	
	/**
	 * A null context or list gives a new empty list, and an empty list is returned as is. The
	 * input itself is returned when no users are blocked.
	 */
	public static List<ReplyDto> filterBlackUserReplies(Context c, List<ReplyDto> data) {
		if (c == null || data == null) {
			return new ArrayList<ReplyDto>();
		} else if (data.size() == 0) {
			return data;
		}
		
		List<ReplyDto> resultData = new ArrayList<ReplyDto>();
		
		// Copied into a HashSet so each reply's lookup is a constant-time contains.
		Set<Long> blackSet = getAllBlackUsers(c) == null ? null : new HashSet<Long>(getAllBlackUsers(c));
		
		if (blackSet == null || blackSet.size() == 0) {
			return data;
		}
		
		final long currentUserID = LocalUserInfoUtils.getUserID();
		
		for (ReplyDto reply: data) {
			// The embedded user object takes precedence over the bare user_id field.
			long userID = (reply.user == null ? reply.user_id : reply.user.getUserId());
			boolean isMeDoingAction = false;
			// The > 0 checks stop an unset id of 0 from matching a current user id of 0.
			if (userID > 0 && userID == currentUserID) {
				isMeDoingAction = true;
			} else if (reply.target_parent_user_id > 0 &&
						reply.target_parent_user_id == currentUserID) {
				isMeDoingAction = true;
			} else if (reply.target_user_id > 0 &&
						reply.target_user_id == currentUserID) {
				isMeDoingAction = true;
			}
			// Replies written by, or aimed at, the current user are kept even when the author is
			// blocked. For example, with current user 5 and blocked author 9, a reply whose
			// target_user_id is 5 is kept.
			if (isMeDoingAction || !blackSet.contains(userID)) {
				resultData.add(reply);
			}
		}
		
		return resultData;
	}
	
	public static List<ChannelSenseDto> filterBlackUserSenses(Context c, List<ChannelSenseDto> data) {
		if (c == null) {
			return new ArrayList<ChannelSenseDto>();
		} else {
			// Unlike the reply filter, a null list is returned as null here.
			if (data == null || data.size() == 0) {
				return data;
			}
		}
		
		List<ChannelSenseDto> resultData = new ArrayList<ChannelSenseDto>();
		
		Set<Long> blackSet = getAllBlackUsers(c) == null ? null : new HashSet<Long>(getAllBlackUsers(c));
		
		if (blackSet == null || blackSet.size() == 0) {
			return data;
		}
		
		for (ChannelSenseDto sense: data) {
			// Requires every sense to carry a non-null user.
			if (!blackSet.contains(sense.user.getUserId())) {
				resultData.add(sense);
			}
		}
		
		return resultData;
	}
	
	public static void printAllBlackUserId(Context c, String tag) {
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);

		if(prefs == null){
			return ;
		}

		Set<String> blackSet = prefs.getStringSet("key_all_black_list", null);
		if (blackSet == null) {
			Log.i(tag, "BlackListUtils, all black list is NULL");
			return;
		}
		
		StringBuilder builder = new StringBuilder("black list : ");
		for (String s : blackSet) {
			builder.append(s + ", ");
		}
		
		Log.i(tag, "BlackListUtils, " + builder.toString());
	}
	
	/**
	 * No null check on the context; an empty or null list comes back unchanged.
	 */
	public static List<UserInfo> getFilteredUserList(Context c, List<UserInfo> data) {
		if (data == null || data.size() == 0) {
			return data;
		}
		
		List<UserInfo> resultData = new ArrayList<UserInfo>();
		
		Set<Long> blackSet = getAllBlackUsers(c) == null ? null : new HashSet<Long>(getAllBlackUsers(c));
		
		if (blackSet == null || blackSet.size() == 0) {
			return data;
		}
		
		for (UserInfo infos : data) {
			if (!blackSet.contains(infos.getUserId())) {
				resultData.add(infos);
			}
		}
		return resultData;
	}
	
	public static boolean isUserInBlackList(Context context, long userId){
		SharedPreferences prefs = PreferencesUtils.getPrefs(context);
		if(prefs == null){
			return false;
		}
		boolean bRet = false;
		
		Set<String> blackSet = prefs.getStringSet("key_all_black_list", null);
		
		if(blackSet == null){
			blackSet = new HashSet<String>();
		}
		if(blackSet.isEmpty()){
			return false;
		}
		
		for(String bid : blackSet){
			// Parses each stored string and stops at the first match.
			if(userId == Long.parseLong(bid)){
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}
	
	public static boolean addUnWatchSenseId(Context c, long sense_id) {
		boolean bRet= false;
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		if(prefs == null){
			return bRet;
		}
		// Copies the stored set (or a new empty one) before adding, then commits.
		Set<String> set = new HashSet<String>(prefs.getStringSet("key_dont_see_again_sense_list", new HashSet<String>()));
		set.add(String.valueOf(sense_id));
		bRet = PreferencesUtils.getPrefs(c).edit().putStringSet("key_dont_see_again_sense_list", set).commit();
			
		return bRet;
	}
	
	/**
	 * Returns false when no set is stored or it is empty.
	 */
	public static boolean removeUnWatchSenseId(Context c, long sense_id) {
		boolean bRet= false;
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		if(prefs == null){
			return bRet;
		}
		Set<String> set = prefs.getStringSet("key_dont_see_again_sense_list", null);
		if (set == null || set.size() == 0) {
			return bRet;
		}
		set = new HashSet<String>(set);
		
		String saveString = String.valueOf(sense_id);
		String removeString = null;
		for (String s: set) {
			if (saveString.equals(s)) {
				removeString = s;
			}
		}
		
		// If the id is absent, removeString stays null, so nothing is removed; the unchanged set
		// is still committed and that commit's result returned.
		set.remove(removeString);
		bRet = PreferencesUtils.getPrefs(c).edit().putStringSet("key_dont_see_again_sense_list", set).commit();
		
		return bRet;
	}
	
	/**
	 * Null for missing preferences, a missing key or an empty set, so callers must handle null.
	 */
	public static List<Long> getAllUnWatchSenseList(Context c) {
		List<Long> sendIds = null;
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);
		if(prefs == null){
			return sendIds;
		}
		Set<String> set = prefs.getStringSet("key_dont_see_again_sense_list", null);
		if (set == null || set.size() == 0) {
			return sendIds;
		}
		
		sendIds = new ArrayList<Long>(set.size());
		for (String s : set) {
			sendIds.add(Long.valueOf(s));
		}
		return sendIds;
	}
	
	public static List<ChannelSenseDto> filterUnWatchSenseList(Context c, List<ChannelSenseDto> data) {
		if (data == null || data.size() == 0) {
			return data;
		}
		
		List<ChannelSenseDto> resultData = new ArrayList<ChannelSenseDto>();
		
		Set<Long> blackSet = getAllUnWatchSenseList(c) == null ? null : new HashSet<Long>(getAllUnWatchSenseList(c));
		
		if (blackSet == null || blackSet.size() == 0) {
			return data;
		}
		
		for (ChannelSenseDto s : data) {
			// The id is boxed to Long so contains can match the set's Long elements.
			if (!blackSet.contains(Long.valueOf(s.id))) {
				resultData.add(s);
			}
		}
		
		return resultData;
	}
	
	public static void printAllUnWatchSenseList(Context c, String tag) {
		SharedPreferences prefs = PreferencesUtils.getPrefs(c);

		if(prefs == null){
			return ;
		}

		Set<String> blackSet = prefs.getStringSet("key_dont_see_again_sense_list", null);
		if (blackSet == null) {
			Log.i(tag, "BlackListUtils, all un-watch sense list is NULL");
			return;
		}
		
		StringBuilder builder = new StringBuilder("un-watch sense list : ");
		// Each id is followed by ", ", including the last.
		for (String s : blackSet) {
			builder.append(s + ", ");
		}
		
		Log.i(tag, "BlackListUtils, " + builder.toString());
	}
}
