/*
 * Reads typed values out of a loosely typed map, turns a map into JSON text, and forwards
 * result-map creation to GmSdk. The getters treat a null map the same as a missing key.
 */
package com.wellebex.khylib.utils;

import com.wellebex.khy.gm.GmSdk;

import org.json.JSONObject;

import java.util.Map;

/**
 * Map取值工具
 */
public class BeanUtils {

    public static int getMapIntValue(String key, Map<String, Object> map) {
        Object value = map == null ? null : map.get(key);
        // Numbers are truncated by intValue, so 3.9 gives 3. Anything else is parsed from its
        // trimmed text: " 42 " gives 42, while a missing key (text "null") or "abc" gives 0.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getMapStringValue(String key, Map<String, Object> map) {
        Object value = map == null ? null : map.get(key);
        // A missing key or a null value yields "" rather than the text "null".
        return value == null ? "" : String.valueOf(value);
    }

    public static String getMap2Json(Map<String, Object> map) {
        // A null map gives "" rather than "{}".
        return map == null ? "" : new JSONObject(map).toString();
    }

    public static Map<String, Object> getResMap(int errorNo, String errorInfo) {
        return GmSdk.getResMap(errorNo, errorInfo);
    }
}
