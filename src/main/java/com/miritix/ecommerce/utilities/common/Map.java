package com.miritix.ecommerce.utilities.common;

public class Map {
    /**
     * The value stored under key, or null when the key is absent.
     */
    public static Object validateMap(java.util.Map<String, Object> map, String key) {
        return map.get(key);
    }
}
