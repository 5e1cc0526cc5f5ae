/*
 * Helpers over org.json for reading server responses and building request values. Parsing the
 * response envelope goes to ObjectMapper; the other methods read single keys or flat maps, or
 * build an array of one-key objects. A read failure gives null or an empty map instead of an
 * exception.
 */
package com.galmera.offline.gameplus.utils;

import com.galmera.offline.gameplus.utils.json.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    /**
     * The response envelope as code, message, data and nextAction; null for text that is not a
     * JSON object.
     */
    public static Map bindDataToModel(String json) {
        return ObjectMapper.bindDataToMap(json);
    }

    /**
     * The value under key as text (an object or array as its JSON); null when the text is not a
     * JSON object or has no such key.
     */
    public static String getValue(String json, String key) {
        try {
            JSONObject object = new JSONObject(json);
            // toString renders nested values as compact JSON, so {"a":{"b":1}} with key a gives
            // {"b":1}; a JSON null gives the text null.
            return object.has(key) ? object.get(key).toString() : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Each top-level entry as text; an empty map for text that is not a JSON object.
     */
    public static Map<String, String> getMapFromJsonString(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.get(key).toString());
            }
        } catch (JSONException | NullPointerException e) {
            // Clearing drops any entries read before the failure, so a caller gets every entry or
            // none.
            map.clear();
        }
        return map;
    }

    /**
     * A JSON array with one object {key: value} for each value, e.g. [{"orderId":"a"}].
     */
    public static String getJsonFromList(String key, List<String> list) {
        JSONArray array = new JSONArray();
        try {
            for (String value : list) {
                // put with a null value removes the key, so key orderId with [a, null] gives
                // [{"orderId":"a"},{}].
                array.put(new JSONObject().put(key, value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty list gives [].
        return array.toString();
    }
}
