/*
 * Scans a bean's public methods, inherited ones included, for @Cached. The first match stops the
 * scan and the bean is wrapped in a caching proxy; if none match, the same object is returned.
 */
package com.dorbelia.dove.cache;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerCacheUtil {
    private static final Logger logger = LoggerFactory.getLogger(InnerCacheUtil.class);

    public static Object tryCacheProxy(CacheService cacheService, Object o) {
        Object newObj = o;

        boolean isNeedProxy = false;

        // getMethods lists only public methods, so @Cached on a non-public method does not trigger
        // a proxy.
        Method[] methods = newObj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Cached c = methods[i].getAnnotation(Cached.class);
            if (c != null) {
                isNeedProxy = true;
                break;
            }
        }
        if (isNeedProxy) {
            logger.info("dove:cache:isNeedProxy "+o.getClass().getName()+":" + isNeedProxy);
            newObj = CacheServiceProxyInterceptor.createProxyObject(cacheService, newObj);
        }

        return newObj;
    }
}
