/*
 * A Shiro Cache that keeps its entries in a HashMap stored as a session attribute of the current
 * subject, so each user's authorization data lives and expires with their own session. Every
 * method looks up the session through SecurityUtils, so a subject must be bound to the calling
 * thread. Writers store the map back with setAttribute after changing it, so the session manager
 * sees the change and the session DAO persists it.
 */
package com.dorbelia.dove.shiro.session;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把权限缓存保存在当前用户的shiro session中
 *
 * @param <K>
 * @param <V>
 */
public class SessionAuthorizationCache<K, V> implements Cache<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(SessionAuthorizationCache.class);

    /**
     * The same attribute name is used by every instance, whatever cache name it was created for.
     */
    private String KeyInSession = "cache";

	@SuppressWarnings("unchecked")
	public V get(K key) throws CacheException {
		Session session = SecurityUtils.getSubject().getSession();
		Map<K, V> cache = (Map<K, V>)session.getAttribute(KeyInSession);
		if(cache == null){
			return null;
		}else{
			return cache.get(key);
		}
	}

	@SuppressWarnings("unchecked")
	public V put(K key, V value) throws CacheException {
		Session session = SecurityUtils.getSubject().getSession();
		Map<K, V> map = (Map<K, V>)session.getAttribute(KeyInSession);
		if(map == null){
			// Created on first put, and only then stored in the session.
			map = new HashMap<K, V>();
		}
		map.put(key, value);
		session.setAttribute(KeyInSession, map);
		return value;
	}

	@SuppressWarnings("unchecked")
	public V remove(K key) throws CacheException {
		Session session = SecurityUtils.getSubject().getSession();
		Map<K, V> map = (Map<K, V>)session.getAttribute(KeyInSession);
		V obj = null;
		if(map != null){
			obj = map.remove(key);
			// Stored again even when nothing was removed, so the session is saved on every remove
			// call.
			session.setAttribute(KeyInSession, map);
		}
		return obj;
	}

	public void clear() throws CacheException {
		Session session = SecurityUtils.getSubject().getSession();
		// Drops the whole map, which empties every cache name at once because they share the
		// attribute.
		session.removeAttribute(KeyInSession);
	}

	public int size() {
		Session session = SecurityUtils.getSubject().getSession();
		@SuppressWarnings("unchecked")
		Map<K, V> map = (Map<K, V>)session.getAttribute(KeyInSession);
		if(map != null){
			return map.size();
		}else{
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	public Set<K> keys() {
		Session session = SecurityUtils.getSubject().getSession();
		Map<K, V> map = (Map<K, V>)session.getAttribute(KeyInSession);
		if(map == null){
			return Collections.emptySet();
		}
		// Returns the stored map's own key view, not a copy.
		return map.keySet();
	}

	@SuppressWarnings("unchecked")
	public Collection<V> values() {
	
		Session session = SecurityUtils.getSubject().getSession();
		Map<K, V> map = (Map<K, V>)session.getAttribute(KeyInSession);
		if(map == null){
			return Collections.emptyList();
		}
		return map.values();
	}

}
