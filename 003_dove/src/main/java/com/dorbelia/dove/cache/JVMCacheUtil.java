package com.dorbelia.dove.cache;

import java.util.HashMap;

public class JVMCacheUtil {
    private static HashMap<String, Object> cacheDataMap = new HashMap<String, Object>();

    public static Object get(String key) {
        return cacheDataMap.get(key);
    }

    public static void set(String key, Object obj) {
        cacheDataMap.put(key, obj);
    }
}
