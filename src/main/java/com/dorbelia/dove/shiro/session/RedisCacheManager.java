/*
 * Hands Shiro a SessionAuthorizationCache for each cache name, remembered in a concurrent map so
 * that repeat requests get the same instance. The cached data itself lives in the current user's
 * session, not in this object.
 */
package com.dorbelia.dove.shiro.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存管理
 */
public class RedisCacheManager implements CacheManager {

    private final static Logger logger = LoggerFactory.getLogger(RedisCacheManager.class);

    private final ConcurrentMap<String, Cache> caches=new ConcurrentHashMap<String, Cache>();



    public <K,V> Cache<K,V> getCache(String name) throws CacheException {

        logger.debug("获取名称为: " + name + " 的RedisCache实例");
        // Every SessionAuthorizationCache uses the same session attribute, so caches under
        // different names share one map per session.
        Cache<K,V> c = caches.get(name);
        if(c == null){
        	c = new SessionAuthorizationCache<K, V>();	//权限缓存保存在当前用户的session中
        	caches.put(name, c);
        }
        return c;
    }
}
