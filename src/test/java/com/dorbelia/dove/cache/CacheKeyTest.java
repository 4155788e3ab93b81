/*
 * Pins the cache key formats. A key is either the type, method and dot-joined arguments, with a
 * null argument as an empty part, or a prefix and a key, where an empty or null prefix gives the
 * bare key.
 */
package com.dorbelia.dove.cache;

import static org.junit.Assert.assertEquals;

import com.dorbelia.dove.plugin.Page;

import org.junit.Test;

public class CacheKeyTest {

    @Test
    public void keysAreTypeWithoutPackagePrefixMethodAndArguments() {
        assertEquals("dove.plugin.Page:find:1..x", Cache.getCacheKey(Page.class, "find", new Object[] { 1, null, "x" }));
        assertEquals("java.lang.String:trim:", Cache.getCacheKey(String.class, "trim", new Object[0]));
        assertEquals("user:7", Cache.getCacheKey("user", "7"));
        assertEquals("7", Cache.getCacheKey("", "7"));
        assertEquals("7", Cache.getCacheKey((String) null, "7"));
        assertEquals("user:a.b", Cache.getCacheKey("user", new Object[] { "a", "b" }));
    }
}
