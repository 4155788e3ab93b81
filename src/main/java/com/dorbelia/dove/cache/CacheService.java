/*
 * Contract for a cache whose entries are addressed by an objType and an id, with separate reads
 * for strings, byte arrays and typed objects. The proxy interceptor uses the reads without a
 * Callable and stores misses itself through set.
 */
package com.dorbelia.dove.cache;

import java.util.concurrent.Callable;

public interface CacheService {
    String getString(String objType,String id, Callable<String> callable, int expireTime);
    String getString(String objType,String id);
    byte[] getData(String objType,String id, Callable<byte[]> callable, int expireTime);
    byte[] getData(String objType,String id);
	<T> T getObject(Class<T> cls, String objType,String id, Callable<T> callable, int expireTime);
	<T> T getObject(Class<T> cls, String objType,String id);
	
	void set(String objType,String id, Object obj, int  expireTime);
    void del(String objType,String id);
    void delKeys(String objType,String keyPrefix);
    
    void publish(String channel,String msg);
}
