/*
 * Prefixes that mark chat ids as personal, group or staff; CHAT_STAFF joins the staff prefix and
 * 177 into "S:177".
 */
package com.nortarix.android.constants;

public class ChatConstants {

	public static final String CHAT_PREFIX_PERSONAL = "P:";
	public static final String CHAT_PREFIX_GROUP = "G:";
	public static final String CHAT_PREFIX_STAFF = "S:";
	
	public static final String CHAT_STAFF =  CHAT_PREFIX_STAFF + 177;
}
