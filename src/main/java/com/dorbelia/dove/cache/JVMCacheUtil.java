/*
 * In-process cache shared across the JVM: a synchronized map keyed by the full cache key, with no
 * expiry or removal.
 */
package com.dorbelia.dove.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JVMCacheUtil {
    private static Map<String, Object> cacheDataMap = Collections.synchronizedMap(new HashMap<String, Object>());

    public static Object get(String key) {
        return cacheDataMap.get(key);
    }

    public static void set(String key, Object obj) {
        cacheDataMap.put(key, obj);
    }
}
