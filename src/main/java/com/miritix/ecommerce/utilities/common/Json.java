package com.miritix.ecommerce.utilities.common;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {
    /**
     * A missing key gives "". Numbers, objects and arrays come back as their text, and a JSON null
     * as the text "null". A null object holds no key (the socket service reads its setting before
     * the first start command loads it).
     */
    public static String getJsonString(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && jsonObject.has(key)) {
            return jsonObject.getString(key);
        }
        return "";
    }

    /**
     * True only when the key is present and its value is not null; a null object holds no key.
     */
    public static boolean validateJsonObject(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key);
    }

    /**
     * The raw value, cast to whatever the caller assigns it to. A missing key, or a null object,
     * throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getJsonObject(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("No value for " + key);
        }
        return (T) jsonObject.get(key);
    }
}
