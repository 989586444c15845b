/*
 * A lazily created singleton over one private SharedPreferences file. Each call fetches the
 * preferences through AppContext's context, so init must have set that context first. Writes use
 * apply, which returns at once and saves in the background. Lists round-trip through JSON text:
 * maps come back as HashMaps and nested arrays as ArrayLists.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Small persistent store in the application's shared preferences. Lists of maps, lists and plain
 * values are kept as JSON.
 */
public class CacheStore {

    private static final String PREFS_NAME = "ICBLE_CACHE";
    private static CacheStore instance;

    private CacheStore() {
    }

    public static synchronized CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return AppContext.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** 0 when the key was never stored. */
    public int getInt(String key) {
        // A stored 0 and a missing key read back the same.
        return prefs().getInt(key, 0);
    }

    public void putList(String key, List<?> list) {
        // new JSONArray wraps each element, turning maps and nested lists into JSON objects and
        // arrays.
        prefs().edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /** null when the key was never stored. */
    public List<Object> getList(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            // Text that will not parse is logged and then reported like a missing key, as null.
            Logger.error("CacheStore", "bad cache %s: %s", key, e.getMessage());
            return null;
        }
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, fromJson(object.get(k)));
            }
            return map;
        }
        // JSONObject.NULL becomes Java null. Numbers, strings and booleans return as the parser
        // made them, so a number may come back as a different numeric type from the one stored.
        return value == JSONObject.NULL ? null : value;
    }
}
