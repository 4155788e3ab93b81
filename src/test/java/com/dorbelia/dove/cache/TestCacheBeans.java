/*
 * Test beans whose methods count every real run of their body in the shared calls counter, so a
 * test can tell a cache hit (count unchanged) from an invocation. CachedBean and DoveCacheBean
 * carry the caching annotations, and Booter hands EntityCacheBooter one item to preload.
 */
package com.dorbelia.dove.cache;

import com.dorbelia.dove.cache.aop.DoveCache;
import com.dorbelia.dove.dao.TestUser;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Beans of test-beans.xml using the cache annotations, and an EntityCacheBooter subclass. */
public class TestCacheBeans {

    /**
     * Shared by every bean here and never reset in this class, so tests compare it before and
     * after a call rather than against zero.
     */
    public static final AtomicInteger calls = new AtomicInteger();

    public static class CachedBean {
        private String greeting;

        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }

        @Cached(cacheTime = 60)
        public String greet(String name) {
            calls.incrementAndGet();
            return greeting + " " + name;
        }

        @Cached(toJVM = true)
        public Integer square(Integer x) {
            calls.incrementAndGet();
            return x * x;
        }
    }

    public static class DoveCacheBean {
        @DoveCache(id = "test:name", idFromParamName = "userId")
        public String name(Long userId, String suffix) {
            calls.incrementAndGet();
            return "user" + userId + suffix;
        }
    }

    /** preloads the t_user rows of age 70 (test-schema.sql) under boot:users70 */
    public static class Booter extends EntityCacheBooter {
        @Override
        public List<CacheItem> getCacheList() {
            CacheItem item = new CacheItem("boot", "users70", TestUser.class, 60);
            // Only age is set on the filter, so the preload selects rows by age alone.
            TestUser filter = new TestUser();
            filter.age = 70;
            item.setParam(filter);
            return Collections.singletonList(item);
        }
    }
}
