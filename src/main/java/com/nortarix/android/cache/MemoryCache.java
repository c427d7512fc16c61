/*
 * Keeps parsed responses in one process-wide map, capped at 200 entries with least-recently-used
 * eviction. put and putList record the object, an optional JSON tree and whether the entry is a
 * list. get either hands back the stored object or rebuilds a fresh one from the JSON, element by
 * element for lists. Every access to the map goes through synchronized static methods, and getList
 * and addItemToList build on get and putList.
 */
package com.nortarix.android.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 接口返回的 DTO 的内存缓存，key 由地址、参数和登录 token 组成（见 HttpAPI.getUrlCacheKey）。
 * 存了原始 JSON 的条目每次取出时都重新解析一份，调用方改动取到的对象不会影响缓存。
 */
public class MemoryCache {

    private static final String TAG = "MemoryCache";

    private static final int MAX_ENTRIES = 200;

    private static class CacheEntry {
        Object data;
        JsonElement json;
        boolean isList;
        long time;
    }

    /**
     * Access order (the true flag) moves an entry to the end on each get or put. removeEldestEntry
     * then drops the least recently used entry once a put makes the size 201.
     */
    private static final Map<String, CacheEntry> sCache = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private static synchronized void store(String key, Object data, JsonElement json, boolean isList) {
        if (key == null) {
            return;
        }
        CacheEntry e = new CacheEntry();
        e.data = data;
        e.json = json;
        e.isList = isList;
        e.time = System.currentTimeMillis();
        sCache.put(key, e);
    }

    public static void put(String key, Object data, JsonElement json) {
        store(key, data, json, false);
    }

    public static void putList(String key, List<?> list, JsonElement json) {
        store(key, list, json, true);
    }

    /**
     * 取出一个对象或一个列表（按存入时的样子），没有时为 null
     */
    public static synchronized Object get(String key, Class<?> cls) {
        CacheEntry e = key == null ? null : sCache.get(key);
        if (e == null) {
            return null;
        }
        // With no JSON, no class, or a String request, the stored object itself is returned and is
        // shared by every caller.
        if (e.json == null || cls == null || cls == String.class) {
            return e.data;
        }
        try {
            Gson gson = GsonHelper.getGson();
            if (e.isList) {
                JsonArray array = e.json.getAsJsonArray();
                List<Object> list = new ArrayList<Object>(array.size());
                for (JsonElement item : array) {
                    list.add(gson.fromJson(item, cls));
                }
                return list;
            }
            Object obj = gson.fromJson(e.json, cls);
            // A rebuilt single dto gets the cached tree as jsonReponse; items rebuilt for a list
            // do not.
            if (obj instanceof BaseDto) {
                ((BaseDto) obj).jsonReponse = e.json;
            }
            return obj;
        } catch (Exception ex) {
            LogUtils.e(TAG, "cannot parse cached json: " + key, ex);
            // A parse failure falls back to the stored object, so a wrong cls can return an object
            // of another type.
            return e.data;
        }
    }

    /**
     * 取出一个列表，没有或存的不是列表时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(String key, Class<T> cls) {
        Object obj = get(key, cls);
        return obj instanceof List ? (List<T>) obj : null;
    }

    /**
     * 存入时的时间（毫秒），没有时为 -1
     */
    public static synchronized long getCacheTime(String key) {
        CacheEntry e = key == null ? null : sCache.get(key);
        return e == null ? -1 : e.time;
    }

    /**
     * 存了多久（毫秒），没有时为 -1
     */
    public static synchronized long getCacheAge(String key) {
        CacheEntry e = key == null ? null : sCache.get(key);
        return e == null ? -1 : System.currentTimeMillis() - e.time;
    }

    public static synchronized void clearCache(String key) {
        if (key != null) {
            sCache.remove(key);
        }
    }

    public static synchronized void clearAllCache() {
        sCache.clear();
    }

    /**
     * 把 item 放到列表最前面，列表最多保留 max 个
     */
    public static synchronized <T> void addItemToList(String key, Class<T> cls, T item, int max) {
        // get supplies a fresh copy when JSON is stored. The new tree built from the changed list
        // then replaces the entry and resets its time.
        List<T> list = getList(key, cls);
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(0, item);
        // Example: with max 3 and 3 items stored, the list holds 4 after the insert and the loop
        // drops the last one; max 0 leaves an empty list.
        while (list.size() > max) {
            list.remove(list.size() - 1);
        }
        putList(key, list, GsonHelper.getGson().toJsonTree(list));
    }
}
