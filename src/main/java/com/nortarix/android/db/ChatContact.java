/*
 * Stores address-book entries as ActiveAndroid rows with a Latin-letter sort key, so they can be
 * ordered and searched by name. The name comes from the group when one is set and from the user
 * otherwise. Only createSortkeyAndSave fills sort_key, so rows saved any other way keep it null
 * and never match a name search. queryContactsByName transliterates the filter with the same
 * transliterator, so Chinese input matches the stored key. That transliterator is built on first
 * use and shared under the class lock.
 */
package com.nortarix.android.db;

import android.icu.text.Transliterator;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.nortarix.android.bean.ContactGroupDto;
import com.nortarix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录联系人, keyed by catalog id. sort_key is the name in upper-case pinyin/Latin letters; it
 * starts with "#" when the name does not start with a letter A-Z.
 */
@Table(name = "contacts")
public class ChatContact extends Common {

	private static Transliterator sToLatin;

	@Column(index = true, name = "contact_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String id;
	@Column(name = "user_json")
	public UserInfo user;
	@Column(name = "group_json")
	public ContactGroupDto group;
	@Column(index = true, name = "sort_key")
	public String sort_key;

	public ChatContact() {
		super();
	}

	public boolean needLoadUser() {
		return user == null || user.needInfo();
	}

	public void setUserInfo(UserInfo userInfo) {
		this.user = userInfo;
	}

	public void createSortkeyAndSave() {
		String name = group != null ? group.name : user != null ? user.getUsername() : null;
		String key = toLatin(name);
		// Example: a name starting with a digit, such as "9bob", becomes "#9BOB", and a missing
		// name becomes "#".
		sort_key = key.length() > 0 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z' ? key : "#" + key;
		save();
	}

	public static ChatContact create(UserInfo user) {
		ChatContact contact = new ChatContact();
		// Uses the same personal-or-staff id form as chat catalogs, so a contact and its catalog
		// share one key.
		contact.id = ChatCatalog.friendIdToCatalogId(user.getUserId());
		contact.user = user;
		return contact;
	}

	public static ChatContact get(String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		return new Select().from(ChatContact.class).where("contact_id = ?", id).executeSingle();
	}

	public static boolean exists(String id) {
		return new Select().from(ChatContact.class).where("contact_id = ?", id).exists();
	}

	public static void delete(String id) {
		new Delete().from(ChatContact.class).where("contact_id = ?", id).execute();
	}

	public static List<ChatContact> getNeedLoadUserContacts() {
		// Loads every contact and filters in memory, because needInfo is checked on the parsed
		// user and not in SQL.
		List<ChatContact> contacts = new Select().from(ChatContact.class).execute();
		List<ChatContact> result = new ArrayList<ChatContact>();
		for (ChatContact contact : contacts) {
			if (contact.needLoadUser()) {
				result.add(contact);
			}
		}
		return result;
	}

	/** 按名字搜索: the filter, in pinyin/Latin letters too, found anywhere in sort_key. */
	public static List<ChatContact> queryContactsByName(String filter) {
		// An empty filter gives "%%", which matches every contact with a non-null sort_key.
		return new Select().from(ChatContact.class).where("sort_key LIKE ?", "%" + toLatin(filter) + "%")
				.orderBy("sort_key").execute();
	}

	/** "张三" -> "ZHANG SAN", "Bob" -> "BOB". */
	private static synchronized String toLatin(String text) {
		if (StringUtils.isEmpty(text)) {
			return "";
		}
		// Built on first use; the method is synchronized, so two threads never build or use it at
		// the same time.
		if (sToLatin == null) {
			sToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");
		}
		return sToLatin.transliterate(text).trim();
	}
}
