/*
 * Tests share the cluster and the TestCacheBeans.calls counter. Each test therefore deletes its
 * keys first and measures calls relative to the count read at its start. No test assumes an empty
 * store.
 */
package com.dorbelia.dove.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.dorbelia.dove.cache.TestCacheBeans.CachedBean;
import com.dorbelia.dove.cache.TestCacheBeans.DoveCacheBean;
import com.dorbelia.dove.cache.aop.CacheExpireEvent;
import com.dorbelia.dove.dao.TestUser;
import com.dorbelia.dove.service.BaseService;
import com.dorbelia.dove.support.Channel;
import com.dorbelia.dove.support.DoveContext;
import com.dorbelia.dove.util.DBEntityCacheHelper;
import com.dorbelia.dove.util.RemoteCacheHelper;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The cache service, @Cached, @DoveCache and entity list caches against the Redis Cluster, through the root context's beans. */
public class CacheTest {

    private final CacheService cache = DoveContext.bean(CacheService.class);
    private final DoveJedisCluster cluster = DoveContext.bean(DoveJedisCluster.class);

    @Test
    public void storesStringsBytesAndObjectsWithExpiry() throws Exception {
        cache.set("unit", "s", "text", 100);
        assertEquals("text", cache.getString("unit", "s"));
        // The stored key is prefix:key, here "unit:s", and its ttl lies within the 100 given, so
        // the expiry is in seconds, the unit Redis ttl reports.
        assertTrue(cluster.ttl("unit:s") > 0 && cluster.ttl("unit:s") <= 100);
        cache.set("unit", "b", new byte[] { 1, 2 }, 100);
        assertArrayEquals(new byte[] { 1, 2 }, cache.getData("unit", "b"));
        cache.set("unit", "o", new ArrayList<String>(Arrays.asList("a", "b")), 1);
        assertEquals(Arrays.asList("a", "b"), cache.getObject(List.class, "unit", "o"));
        // Sleeping 1.5 s outlasts the 1-second expiry of "o".
        Thread.sleep(1500);
        assertNull(cache.getObject(List.class, "unit", "o"));

        cache.del("unit", "s");
        assertNull(cache.getString("unit", "s"));
        final AtomicInteger loads = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            assertEquals("loaded", cache.getString("unit", "s", () -> {
                loads.incrementAndGet();
                return "loaded";
            }, 100));
        }
        // The loader ran once: the first call stored its value for 100 s, and the second call read
        // it from Redis.
        assertEquals(1, loads.get());
        assertArrayEquals(new byte[] { 3 }, cache.getData("unit", "missing-bytes", () -> new byte[] { 3 }, 100));
        // a loader's null is not kept as a value
        cache.del("unit", "null-s");
        assertNull(cache.getString("unit", "null-s", () -> null, 100));
        assertNull(cache.getString("unit", "null-s"));

        cache.set("unit", "pre1", "1", 100);
        cache.set("unit", "pre2", "2", 100);
        cache.set("unit", "keep", "k", 100);
        // The pattern delete within the unit prefix removes pre1 and pre2 and leaves keep.
        cache.delKeys("unit", "pre*");
        assertNull(cache.getString("unit", "pre1"));
        assertNull(cache.getString("unit", "pre2"));
        assertEquals("k", cache.getString("unit", "keep"));
    }

    @Test
    public void publishesOnAChannel() throws Exception {
        // Expects exactly one message on the channel, the published one, while the publish runs.
        assertEquals(Arrays.asList("hello"), Channel.messages("unit-channel", 1, () -> cache.publish("unit-channel", "hello")));
    }

    @Test
    public void cachedMethodsAnswerFromRedisOrTheJvm() {
        CachedBean bean = (CachedBean) DoveContext.root().getBean("cachedBean");
        // Clears greet's Redis entry, keyed by the class name without the project's package prefix
        // plus the method name, so the first call below must run the method.
        cache.del("dove.cache.TestCacheBeans$CachedBean:greet", "x");
        int before = TestCacheBeans.calls.get();
        assertEquals("hi x", bean.greet("x"));
        assertEquals("hi x", bean.greet("x"));
        // Only the first greet ran the method; the second came from Redis.
        assertEquals(before + 1, TestCacheBeans.calls.get());
        assertEquals("hi x", cache.getString("dove.cache.TestCacheBeans$CachedBean:greet", "x"));

        assertEquals(Integer.valueOf(9), bean.square(3));
        assertEquals(Integer.valueOf(9), bean.square(3));
        assertEquals(before + 2, TestCacheBeans.calls.get());
        // square is cached in the JVM under class:method:argument, so its second call did not run
        // the method either.
        assertEquals(9, JVMCacheUtil.get("dove.cache.TestCacheBeans$CachedBean:square:3"));
    }

    @Test
    public void doveCacheKeysOnAParameterAndExpiresOnAnEvent() throws Exception {
        DoveCacheBean bean = (DoveCacheBean) DoveContext.root().getBean("doveCacheBean");
        // With an empty prefix the key is used bare, "test:name:5", as CacheKeyTest also shows.
        cache.del("", "test:name:5");
        int before = TestCacheBeans.calls.get();
        assertEquals("user5!", bean.name(5L, "!"));
        // The second argument is not part of the key, so "?" still returns the cached "user5!".
        assertEquals("user5!", bean.name(5L, "?"));
        assertEquals(before + 1, TestCacheBeans.calls.get());
        assertEquals("user5!", cache.getString("", "test:name:5"));

        ((EventBus) DoveContext.root().getBean("asyncEBus")).post(new CacheExpireEvent("test:name", "5"));
        // The event is handled asynchronously, so this polls up to 50 times at 100 ms intervals, 5
        // s at most, for the key to vanish.
        for (int i = 0; i < 50 && cache.getString("", "test:name:5") != null; i++) {
            Thread.sleep(100);
        }
        // Recomputed after the expiry, now with "?", adding one call.
        assertEquals("user5?", bean.name(5L, "?"));
        assertEquals(before + 2, TestCacheBeans.calls.get());
    }

    @Test
    public void entityListsAreCachedFromTheDatabase() {
        // preloaded at boot by TestCacheBeans.Booter
        JSONArray booted = RemoteCacheHelper.getList("boot", "users70");
        assertEquals(1, booted.size());
        assertEquals("boot", booted.getJSONObject(0).getString("userName"));

        BaseService service = (BaseService) DoveContext.root().getBean("baseService");
        cache.del("unit", "users80");
        service.save(new TestUser(301L, "first", 80));
        TestUser filter = new TestUser();
        filter.age = 80;
        assertEquals(1, DBEntityCacheHelper.getList("unit", "users80", TestUser.class, filter, 60).size());
        service.save(new TestUser(302L, "second", 80));
        List<TestUser> cached = DBEntityCacheHelper.getList("unit", "users80", TestUser.class, filter, 60);
        // The second insert is not seen, because the list cached by the first call stays for its
        // 60 s.
        assertEquals(1, cached.size());
        assertEquals("first", cached.get(0).userName);

        filter.age = -1;
        cache.del("unit", "none:has_no_db_result_flag");
        assertTrue(DBEntityCacheHelper.getList("unit", "none", TestUser.class, filter, 60).isEmpty());
        // An empty database result is recorded as a "true" flag under the key plus
        // ":has_no_db_result_flag", while the list itself stays empty.
        assertEquals("true", cache.getString("unit", "none:has_no_db_result_flag"));
        assertFalse(RemoteCacheHelper.getList("unit", "none").size() > 0);
    }
}
