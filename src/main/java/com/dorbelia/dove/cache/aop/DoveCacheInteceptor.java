/*
 * Wraps every method annotated with DoveCache. It builds a cache key from the annotation's id and,
 * when idFromParamName is set, adds the string value of the argument with that name. It then
 * returns the cached value if there is one; otherwise it runs the method and stores the result.
 * Parameter names come from the local variable table in the declaring class's bytecode, read
 * through Javassist. If building the key or reading the cache throws, the method simply runs
 * uncached.
 */
package com.dorbelia.dove.cache.aop;

import com.dorbelia.dove.cache.CacheService;
import com.dorbelia.dove.common.log.LogHelper;

import java.lang.reflect.Method;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description: DOVE框架的缓存栏截器，基于切面编程实现
 */
@Aspect
public class DoveCacheInteceptor {

    LogHelper logger = LogHelper.getLogger(DoveCacheInteceptor.class);

    /**
     * One Javassist pool is shared across calls. The classpath of each declaring class is appended
     * only the first time that class is missing from the pool.
     */
    private ClassPool pool = ClassPool.getDefault();

    @Autowired
    private CacheService cacheService;

    @Pointcut("@annotation(com.dorbelia.dove.cache.aop.DoveCache)")
    public void aspect() {
    }

    @Around("aspect()")
    public Object aroundCachedMethod(ProceedingJoinPoint point) throws Throwable {
        Object target = point.getTarget();
        String methodName = point.getSignature().getName();
        Object[] args = point.getArgs();

        // The parameter types from the intercepted signature let getMethod pick the right overload
        // on the target's runtime class. The annotation is then read from that method.
        Class[] parameterTypes = ((MethodSignature) point.getSignature()).getMethod().getParameterTypes();
        Method method = null;
        // objType stays "" for every CacheService call. DoveCacheUpdator deletes with the same
        // empty type, so its keys line up with the ones built here.
        String objType = "";
        String id = "";
        DoveCache cacheInfo = null;
        try {
            method = target.getClass().getMethod(methodName, parameterTypes);
            cacheInfo = method.getAnnotation(DoveCache.class);
            if (pool.find(method.getDeclaringClass().getName()) == null) {//类路径只添加一次
                pool.appendClassPath(new ClassClassPath(method.getDeclaringClass()));
            }
            CtClass cc = pool.getCtClass(method.getDeclaringClass().getName());
            CtMethod cm = cc.getDeclaredMethod(method.getName());
            //获取静态ID
            id = cacheInfo.id();

            //拼装动态ID:基于方法参数值
            String idParamName = cacheInfo.idFromParamName();
            if (StringUtils.isNotEmpty(idParamName)) {
                // Example: id "user" with idFromParamName "userId" and argument 42 gives
                // "user:42". A null argument gives "user:null", because concatenating null
                // produces the text "null".
                id = id + ":" + getMethodParamValue(cm, idParamName, args);

            }
        } catch (Exception ex) {
            logger.getBuilder().warn("读取缓存失败", ex);
            // The key could not be built, so the cache is bypassed and the method result is
            // returned directly.
            return point.proceed();
        }
        Object data = null;
        try {
            //读取缓存
            data = getFromCache(method, objType, id);
        } catch (Exception ex) {
            Object result = point.proceed();
            return result;
        }
        // A null from the cache counts as a miss and falls through to a real call.
        if (data != null) {
            return data;
        }
        Object result = point.proceed();
        //设置缓存[注意:非原子操作]
        cacheService.set(objType, id, result, cacheInfo.cacheTime());
        return result;


    }

    /**
     * Chooses the CacheService getter from the declared return type. String and byte[] have
     * dedicated readers; any other type goes through getObject with the return class.
     */
    private Object getFromCache(Method method, String objType, String id) {
        if (method.getReturnType().equals(String.class)) {
            return cacheService.getString(objType, id);
        } else if (method.getReturnType().equals(byte[].class)) {
            return cacheService.getData(objType, id);
        } else {
            return cacheService.getObject(method.getReturnType(), objType, id);
        }
    }

    private String getMethodParamValue(CtMethod cm, String name, Object[] args) {
        MethodInfo methodInfo = cm.getMethodInfo();
        // In an instance method, local variable slot 0 holds this, so argument i sits in slot i +
        // 1. In a static method it sits in slot i.
        int pos = Modifier.isStatic(cm.getModifiers()) ? 0 : 1;
        CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
        LocalVariableAttribute attr =
                (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);

        for (int i = 0; i < args.length; i++) {
            int index = i + pos;
            if (attr.variableName(index).equals(name)) {
                // A non-null argument becomes a string through concatenation, which calls its
                // toString.
                return args[i] == null ? null : (args[i] + "");
            }
        }
        // If no parameter has that name, the empty string is returned, so the key ends in a bare
        // colon, e.g. "user:".
        return "";
    }
}
