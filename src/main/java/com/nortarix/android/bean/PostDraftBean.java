/*
 * Models a persisted multi-step upload draft: up to ten HTTP posts, each with a URL, an optional
 * local file, JSON form data and, once sent, a result. Drafts round-trip through the `post_draft`
 * SQLite table, with four `postN_` columns per slot, or through Gson JSON. A caller runs `doWork`,
 * which sends only the first slot still lacking a result. Before sending, `format` fills
 * `~[postN...]~` placeholders from earlier results, and the outcome comes back through `Listener`,
 * whose `changePostResult` the caller must use to store it before calling `doWork` again.
 * `isFinished`, `getResult` and `cleanup` then read the final response or delete local files.
 */
package com.nortarix.android.bean;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostDraftBean {
	private static final String TAG = "PostDraftBean";
	/**
	 * A form field whose JSON value is exactly this marker is sent as the slot's file instead of
	 * as text.
	 */
	public static final String PATTERN_FILE = "~[FILE]~";
	/**
	 * Includes the quotes because `getPostData` compares against `JsonElement.toString()`, which
	 * renders a JSON string with its quotes.
	 */
	static final String PATTERN_FILE_JSONVALUE = String.format("\"%s\"",PATTERN_FILE);
	/**
	 * Group 1 is the slot index and group 2 the path that follows it. For example,
	 * "~[post0/data/id]~" gives "0" and "/data/id". The lazy `.*?` keeps two placeholders on one
	 * line from merging.
	 */
	static final Pattern pattern = Pattern.compile(Pattern.quote("~[post")+"(\\d+)(.*?)"+Pattern.quote("]~"));
	/**
	 * Fixes both the slot array size and the per-slot column set of the table, so changing it
	 * changes the schema.
	 */
	public static final int INDEX_MAX = 10;
	public String type;
	public String key;
	public String random_id;
	public String preview_pic;
	public String preview_title;
	
	/**
	 * Empty, "string" or the `String` class name makes `getResult` return raw text; any other
	 * value is loaded as a class name.
	 */
	public String result_class;
	public PostDraftSinglePost[] posts = new PostDraftSinglePost[INDEX_MAX];
	
	static final Gson gson = GsonHelper.getGson();
	

	public static class PostDraftSinglePost {
		public String url;
		public String path;
		public String data;
		public String result;
		
		/**
		 * A slot with an empty URL or a null path or data counts as unused; an empty path is
		 * allowed, which is why the two-argument constructor sets `""`.
		 */
		public boolean isNull() {
			return (StringUtils.isEmpty(url) || path == null || data == null);
		}
		
		/**
		 * Used by `readFromCursor`, which fills every field itself.
		 */
		PostDraftSinglePost(){
		}
		
		public PostDraftSinglePost(String url, String data){
			this.url = url;
			this.data = data;
			this.path = "";
		}
		
		public PostDraftSinglePost(String url, String data, String path){
			this.url = url;
			this.data = data;
			this.path = path;
		}
		
	}
	
	@Override
	public String toString() {
		if(gson instanceof Gson){
			return NBSGsonInstrumentation.toJson(gson, this);
		}else{
			return gson.toJson(this);
		}
	}
	/**
	 * Returns null for empty input; otherwise parses the whole draft, including all slots.
	 */
	public static PostDraftBean readFromString(String input) {
		if (StringUtils.isEmpty(input)) {
			return null;
		}
		if(gson instanceof Gson){
			return NBSGsonInstrumentation.fromJson(gson, input, PostDraftBean.class);
		}else{
			return gson.fromJson(input, PostDraftBean.class);
		}
	}
	
	/**
	 * Row id from `_id`; `toContentValues` does not write it, so inserts get an autoincremented
	 * id.
	 */
	public int id;
	public int is_failed;
	public boolean delete_on_fail;
	
	/**
	 * Reads the cursor's current row and expects every column that `createPostDraftTable` defines.
	 * Every slot gets a new object even when its columns are null, so unused slots are recognised
	 * through `isNull`.
	 */
	public void readFromCursor(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		
		type = cursor.getString(cursor.getColumnIndex("type"));
		key = cursor.getString(cursor.getColumnIndex("key"));
		
		preview_pic = cursor.getString(cursor.getColumnIndex("preview_pic"));
		preview_title = cursor.getString(cursor.getColumnIndex("preview_title"));
		random_id = cursor.getString(cursor.getColumnIndex("random_id"));
		result_class = cursor.getString(cursor.getColumnIndex("result_class"));
		
		for (int i = 0; i < posts.length; i++) {
			// Slot 3 produces the prefix "post3", which gives column names like "post3_url".
			String prefix = String.format("post%d", i);
			
			PostDraftSinglePost sp = new PostDraftSinglePost();
			sp.url = cursor.getString(cursor.getColumnIndex(String.format("%s_url", prefix)));
			
			sp.path = cursor.getString(cursor.getColumnIndex(String.format("%s_path", prefix)));
			
			sp.data = cursor.getString(cursor.getColumnIndex(String.format("%s_data", prefix)));
			sp.result = cursor.getString(cursor.getColumnIndex(String.format("%s_result", prefix)));
			
			posts[i] = sp;
		}
		
	}
	
	/**
	 * Rewinding to -1 makes the loop start at the first row whatever the cursor's position. A null
	 * cursor gives null, and an empty cursor gives an empty list.
	 */
	public static List<PostDraftBean> parseData(Cursor cursor) {
		if (cursor == null) return null;
		List<PostDraftBean> entities = new ArrayList<PostDraftBean>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			PostDraftBean entity = new PostDraftBean();
			entity.readFromCursor(cursor);
			entities.add(entity);
		}
		return entities;
	}
	
	
	
	/**
	 * Drops any existing table first, so all stored drafts are lost. It then creates 6 draft
	 * columns, 4 columns for each of the `INDEX_MAX` slots (40 for 10) and `_id`.
	 */
	public static void createPostDraftTable(SQLiteDatabase localDatabase) {
		if(localDatabase instanceof SQLiteDatabase){
			NBSSQLiteInstrumentation.execSQL(localDatabase, "drop table if exists `post_draft`");
		}else{
			localDatabase.execSQL("drop table if exists `post_draft`");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists `post_draft`(");
		
		sb.append("type varchar,");
		sb.append("key varchar,");
		sb.append("random_id varchar,");
		sb.append("preview_pic varchar,");
		sb.append("preview_title varchar,");
		sb.append("result_class varchar,");
		
		for (int i = 0; i < INDEX_MAX; i++) {
			sb.append(String.format("post%d_path varchar,", i));
			 
			sb.append(String.format("post%d_url varchar,", i));
			sb.append(String.format("post%d_data varchar,", i));
			sb.append(String.format("post%d_result varchar,", i));
			
		}
		
		// Goes last without a trailing comma because every earlier column definition ends in one.
		sb.append("_id integer primary key autoincrement");
		
		sb.append(")");
		if(localDatabase instanceof SQLiteDatabase){
			NBSSQLiteInstrumentation.execSQL(localDatabase, sb.toString());
		}else{
			localDatabase.execSQL(sb.toString());
		}
	}
	
	
	/**
	 * Null slots are skipped, so their columns are left out of the values entirely rather than set
	 * to null.
	 */
	public ContentValues toContentValues() {
		ContentValues value = new ContentValues();
		
		value.put("type", type);
		value.put("key", key);
		value.put("preview_pic", preview_pic);
		value.put("preview_title", preview_title);
		value.put("random_id", random_id);
		value.put("result_class", result_class);
		
		for (int i = 0; i < posts.length; i++) {
			if (posts[i] == null) {
				continue;
			}
			
			String prefix = String.format("post%d", i);
			
			value.put(String.format("%s_result", prefix), posts[i].result);
			value.put(String.format("%s_path", prefix), posts[i].path);
			value.put(String.format("%s_url", prefix), posts[i].url);
			value.put(String.format("%s_data", prefix), posts[i].data);
		}
		
		return value;
		
	}
	
	
	/**
	 * For each file it tries an immediate delete and falls back to delete-on-exit when that fails
	 * or throws. A successful delete of the preview picture simply ends the method.
	 */
	public void cleanup() {
		for (int i = 0; i < posts.length; i++) {
			if (posts[i] == null) {
				continue;
			}
			if (StringUtils.isNotEmpty(posts[i].path)) {
				File f = new File(posts[i].path);
				try {
					if(f.delete()){
						continue;
					}
				} catch (Throwable __) {
				}
				try {
					f.deleteOnExit();
				} catch (Throwable __) {
				}
			}
		}
		if(StringUtils.isNotEmpty(preview_pic)){
			File f = new File(preview_pic);
			try {
				if(f.delete()){
					return;
				}
			} catch (Throwable __) {
			}
			try {
				f.deleteOnExit();
			} catch (Throwable __) {
			}
		}
	}
	
	/**
	 * True when every used slot has a non-empty result; a draft with no used slots counts as
	 * finished.
	 */
	public boolean isFinished() {
		for (int i = 0; i < posts.length; i++) {
			if (posts[i] == null 
					|| posts[i].isNull()) {
				continue;
			}
			
			if (StringUtils.isEmpty(posts[i].result)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Takes the result of the last used slot (highest index), treating it as the draft's final
	 * response.
	 */
	public Serializable getResult() {
		Serializable ret = null;
		String data = null;
		for (int i = posts.length-1; i >= 0; i--) {
			if (posts[i] == null 
					|| posts[i].isNull()) {
				continue;
			}
			data = posts[i].result;
			break;
		}
		if (StringUtils.isEmpty(result_class) 
				|| result_class.equals("string")
				|| result_class.equals(String.class.getName())) {
			ret = data;
		} else {
			if (data == null) {
				return null;
			}
			@SuppressWarnings("rawtypes")
			HttpAPI.VolleyListener lsn = new HttpAPI.VolleyListener();
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Serializable> theClass = (Class<? extends Serializable>)Class.forName(result_class);
				ret = (Serializable)lsn.parseData(data, theClass, null, false, null);
			} catch (Throwable e) {
				LogUtils.e(TAG,"getResult",e);
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	
	// Resolves a slash-separated path (object keys or array indexes) inside a JSON element.
	static JsonElement getJsonPart(JsonElement je, String field) {
		// Leading slashes are skipped, the first segment is resolved and the remainder is passed
		// recursively. For example, "/data/0/id" on {"data":[{"id":7}]} resolves "data", then
		// index 0, then "id", giving 7. A missing key or an out-of-range index returns null.
		if (StringUtils.isEmpty(field) 
				|| field.equals("/")) {
			return je;
		}
		
		int pathIndex = 0;
		while (pathIndex < field.length() 
				&& field.charAt(pathIndex) == '/') {
			pathIndex ++;
		}
		if (pathIndex >= field.length()) {
			return je; 
		}
		
		int lastIndex = field.indexOf("/", pathIndex);
		String first;
		String last;
		if (lastIndex < 0) {
			first = field.substring(pathIndex);
			last = "";
		} else {
			first = field.substring(pathIndex, lastIndex);
			last = field.substring(lastIndex);
		}
		
		// A non-numeric segment on an array makes `parseInt` throw. That is logged, and because an
		// array is not an object, control reaches the unsupported-type branch and returns null.
		if (je.isJsonArray()) {
			do {
				try {
					int index = Integer.parseInt(first);
					JsonArray ja = je.getAsJsonArray();
					if (index >= ja.size() 
							|| index < 0) {
						LogUtils.e(TAG,"invalid array index: " + field + " " + je.toString());
						return null;
					}
					
					return getJsonPart(ja.get(index), last);
				} catch (Throwable e) {
					LogUtils.e(TAG, "error access array: " + field + " " + je.toString(), e);
				}
			} while(false);
			
		}
		if (je.isJsonObject()) {
			JsonObject jo = je.getAsJsonObject();
			if (!jo.has(first)) {
				LogUtils.e(TAG, "invalid object key: " + field + " " + je.toString());
				return null;
			}
			return getJsonPart(jo.get(first), last);
		}
		
		LogUtils.e(TAG, "unsupported type: " + field + " " + je.toString());
		
		return null;
		
	}
	
	
	// Replaces ~[postN<path>]~ placeholders with values taken from the results of earlier posts.
	@SuppressLint("UseSparseArrays")
	public String format(String input) {
		// Returns null when a referenced slot has no result, its result is not JSON or a path does
		// not resolve. Each result is parsed once per call and cached under "_root" beside the
		// paths already resolved. Strings are inserted without quotes, objects and arrays as JSON
		// text, and JSON null as "null". For example, with a slot 0 result of {"id":5},
		// "/items/~[post0/id]~" becomes "/items/5".
		Matcher matcher = pattern.matcher(input);
		
		HashMap<Integer, HashMap<String, JsonElement>> cachedJsonElements = new HashMap<Integer, HashMap<String, JsonElement>>();
		
		int start = 0;
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			sb.append(input.substring(start, matcher.start()));
			start = matcher.end();
			
			int index = Integer.parseInt(matcher.group(1));
			String field = matcher.group(2);
			
			PostDraftSinglePost sp = posts[index];
			if (sp == null 
					|| sp.result == null) {
				return null;
			}
			
			// A bare "~[postN]~" inserts the slot's whole raw result.
			if (StringUtils.isEmpty(field)) {
				sb.append(sp.result);
				continue;
			}
			
			HashMap<String, JsonElement> cacheFields = cachedJsonElements.get(index);
			if (cacheFields == null) {
				cacheFields = new HashMap<String, JsonElement>();
				cachedJsonElements.put(index, cacheFields);
			}
			
			JsonElement je = cacheFields.get(field);
			if (je == null) {
				je = cacheFields.get("_root");
				if (je == null) {
					try {
						JsonParser jp = new JsonParser();
						je = jp.parse(sp.result);
						if (je == null) {
							return null;
						}
					} catch (Throwable e) {
						LogUtils.e(TAG, "parse result error: " + sp.result, e);
						return null;
					}
					cacheFields.put("_root",je);
				}
				
				je = getJsonPart(je, field);
				if (je == null) {
					return null;
				}
				cacheFields.put(field, je);
			}
			
			String si;
			if (je.isJsonArray() 
					|| je.isJsonObject()) {
				si = je.toString();
			} else if (je.isJsonNull()) {
				si = "null";
			} else {
				si = je.getAsString();
			}
			
			sb.append(si);
			
		}
		
		// Appends the text after the last placeholder, or the whole input when there are none.
		sb.append(input.substring(start, input.length()));
		return sb.toString();
	}
	
	
	/**
	 * `doWork` never stores results itself; the implementer must persist the index and text passed
	 * to `changePostResult`.
	 */
	public interface Listener {
		void onDone(boolean success, String msg);
		void changePostResult(int index, String result);
		void onProgress(int progress);
	}
	
	public void doWork(final HttpAPI.HttpAPIShortcuts mHttp, final Listener lsn) {
		// Sends at most one request per call: the first used slot whose result is null. Here any
		// non-null result, even an empty one, marks a slot as done.
		for (int i = 0; i < posts.length; i++) {
			if (posts[i] == null 
					|| posts[i].isNull()) {
				continue;
			}
			if (posts[i].result != null) {
				continue;
			}
			doWork(mHttp, i, lsn);
			return;
		}
		lsn.onDone(false, "ALREADY FINISHED");
	}
	
	
	/**
	 * Turns the top-level fields of the data object into string form parameters and returns null
	 * when there is no object. Empty keys are skipped. The file marker becomes a file field only
	 * when the file exists and is readable; otherwise the literal marker text is sent.
	 */
	static HashMap<String,String> getPostData(JsonObject jo,File targetFile) {
		if (jo == null) {
			return null;
		}
		HashMap<String,String> params = new HashMap<String,String>();
		for (Map.Entry<String, JsonElement> e : jo.entrySet()) {
			if (StringUtils.isEmpty(e.getKey())) {
				continue;
			}
			
			if (e.getValue() != null 
					&& PATTERN_FILE_JSONVALUE.equals(e.getValue().toString())
					&& targetFile != null && targetFile.exists() && targetFile.canRead()) {
				// file names carry a bracketed random id that is stripped before upload
				String fileName = targetFile.getName();
				if (fileName != null) {
					// For example, "a[12]b.jpg" becomes "ab.jpg". If stripping leaves nothing, the
					// overload without a name is used.
					fileName = fileName.replaceAll("\\[[^\\]]*\\]", "");
				}
				if(StringUtils.isNotEmpty(fileName)){
					params.put(e.getKey(), HttpAPI.getFilePostField(targetFile,fileName,null));
				}else{
					params.put(e.getKey(), HttpAPI.getFilePostField(targetFile));
				}
			} else {
				String v;
				if(e.getValue() == null || e.getValue().isJsonNull()){
					v = "";
				}else if (e.getValue().isJsonArray() 
						|| e.getValue().isJsonObject()) {
					v = e.getValue().toString();
				} else {
					v = e.getValue().getAsString();
				}
				params.put(e.getKey(), v);
			}
		}
		
		return params;
	}
	
	
	@SuppressWarnings("rawtypes")
	void doWork(final HttpAPI.HttpAPIShortcuts mHttp,final int index, final Listener lsn) {
		PostDraftSinglePost sp = posts[index];
		if (sp == null 
				|| sp.isNull()) {
			lsn.onDone(false, "SP NULL");
			return;
		}
		final String url = format(sp.url);
		final String path = format(sp.path);
		final String dataString = format(sp.data);
		if (url == null || path == null || dataString == null) {
			lsn.onDone(false, "FORMAT ERROR");
			return;
		}
		
		JsonElement je;
		
		File file = StringUtils.isEmpty(path) ? null : new File(path);
		
		if (dataString == null) {
			je = null;
		} else {
			try {
				JsonParser jp = new JsonParser();
				je = jp.parse(dataString);
			} catch (Throwable e) {
				LogUtils.e(TAG, "data must be json: " + dataString, e);
				lsn.onDone(false, "DATA FORMAT ERROR");
				return;
			}
		}
		
		JsonObject data = null;
		if (je != null && je.isJsonObject()) {
			data = je.getAsJsonObject();
		}
		// A ":clear:" URL sends nothing: it clears the GET cache for the rest of the URL and
		// records "{}" so the slot counts as done, all synchronously.
		if(url.startsWith(":clear:")){
			String urlToClear = url.substring(":clear:".length());
			LogUtils.i(TAG, "clear cache: "+urlToClear);
			HttpAPI.clearGetCache(urlToClear);
			lsn.changePostResult(index, "{}");
			lsn.onDone(true, null);
		}else{
			mHttp.postDTOTransparent(url, getPostData(data, file), BaseDto.class, new HttpAPI.Listener<BaseDto>(){
	
				@Override
				public void onSuccess(BaseDto result,String responseBody) {
					super.onSuccess(result,responseBody);
					// Stores the raw response body rather than the parsed DTO, so later
					// placeholders and `getResult` can navigate it as JSON.
					lsn.changePostResult(index, this.getState().responseBody);
					lsn.onDone(true, null);
				}
	
				@Override
				public void onFail(int code, String reason) {
					super.onFail(code, reason);
					// The result stays null, so the next `doWork` call retries this same slot.
					lsn.onDone(false, null);
				}
	
				@Override
				public void onProgress(int progress) {
					LogUtils.d(TAG, "onProgress:"+progress);
					super.onProgress(progress);
					lsn.onProgress(progress);
				}
				
				
			});
		}
	}
	
	

}
