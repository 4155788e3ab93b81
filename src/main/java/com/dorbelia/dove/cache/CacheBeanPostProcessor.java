/*
 * Spring hands every bean to this processor after initialization. When cache.enable is true, the
 * bean goes to InnerCacheUtil, which may return a caching proxy in its place.
 */
package com.dorbelia.dove.cache;

import com.dorbelia.dove.common.log.LogHelper;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class CacheBeanPostProcessor implements BeanPostProcessor {
    private LogHelper logger = LogHelper.getLogger(CacheBeanPostProcessor.class);
    
    /**
     * Defaults to false when the property is absent; beans are then returned unchanged.
     */
    @Value("${cache.enable:false}")
    private boolean isCacheEnable = false;

    @Autowired
    private CacheService cacheService;


    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (isCacheEnable) {
            Object newObj = InnerCacheUtil.tryCacheProxy(cacheService, bean);
            // A different reference means InnerCacheUtil built a proxy, and only that case is
            // logged.
            if(newObj!=bean)
                logger.getBuilder().info("dove:cache:obj:proxy:"+newObj.getClass().getName());
            return newObj;
        }
        return bean;
    }

}
