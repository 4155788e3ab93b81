/*
 * Wraps a target bean in a cglib subclass proxy so that methods marked @Cached can be served from
 * a cache. Calls to methods without the annotation go straight to the target. Calls to annotated
 * methods build an objType and an id, then try the cache. If the cache returns null, the target is
 * called and its result is stored. The toJVM flag selects the store: the in-process JVMCacheUtil
 * map or the CacheService.
 */
package com.dorbelia.dove.cache;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheServiceProxyInterceptor implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(CacheServiceProxyInterceptor.class);

    private Object target;
    private CacheService cacheService;

    /**
     * The proxy subclasses the target's runtime class but forwards each call to the separate
     * target instance, so calls act on the target's state. Enhancer.create uses the superclass's
     * no-argument constructor, so the target class needs one.
     */
    public static Object createProxyObject(CacheService cacheService, Object target) {
        CacheServiceProxyInterceptor interceptor = new CacheServiceProxyInterceptor();
        interceptor.target = target;
        interceptor.cacheService = cacheService;
        Enhancer enhancer = new Enhancer();
        logger.info("dove:cache:superClass:" + target.getClass());
        enhancer.setSuperclass(target.getClass());
        enhancer.setCallback(interceptor);
        return enhancer.create();
    }
    


    private Cached getCacheInfo(Method method) {
        return method.getAnnotation(Cached.class);
    }

    private String getCacheObjectType(Cached cacheInfo, Method method) {

        // An empty objType in the annotation falls back to Cache.getObjectType, built from the
        // declaring class and the method name.
        if (cacheInfo.objType().length() == 0)
            return Cache.getObjectType(method.getDeclaringClass(), method.getName());
        else
            return cacheInfo.objType();
    }
    
    private Object getFromCache(Cached cacheInfo, String objType, String id, Method method) {
        if(cacheInfo.toJVM()){
            return JVMCacheUtil.get(Cache.getCacheKey(objType, id));
        }else{
            // The declared return type picks the read: String and byte[] have their own calls, and
            // any other type is read as an object of that class.
            if (method.getReturnType().equals(String.class)) {
                return cacheService.getString(objType, id);
            }else if (method.getReturnType().equals(byte[].class)) {
                return cacheService.getData(objType, id);
            }else{
                return cacheService.getObject(method.getReturnType(), objType, id);
            }
            
        }
    }

    private void setToCache(Cached cacheInfo, String objType, String id, Object obj) {
        if (cacheInfo.toJVM()) {
            
            JVMCacheUtil.set(Cache.getCacheKey(objType, id), obj);
        }else{
            
            cacheService.set(objType, id, obj, cacheInfo.cacheTime());
        }
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {

        logger.info("dove:cache:intercept: "+obj.getClass().getName()+" "+method.getName());

        Cached cacheInfo = getCacheInfo(method);
        Object retObj = null;
        if (cacheInfo == null) {
            retObj = proxy.invoke(target, args);
        } else {
            String objType = getCacheObjectType(cacheInfo, method);
            String id = Cache.getCacheId(args);
            retObj = getFromCache(cacheInfo, objType, id,method);
            // A null from the cache counts as a miss. The target then runs and its result is
            // stored, with cacheTime passed as the expiry when the CacheService is used.
            if (retObj == null) {
                retObj = proxy.invoke(target, args);
                setToCache(cacheInfo, objType, id, retObj);
            }
        }
        return retObj;
    }
}
