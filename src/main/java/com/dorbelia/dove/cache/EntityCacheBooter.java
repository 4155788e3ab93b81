/*
 * Preloads cache entries at startup. Subclasses supply the CacheItems; for each one, run deletes
 * the existing entry and then calls DBEntityCacheHelper.getList with the item's type, key, entity
 * class, parameter and timeout. Exceptions are caught and logged per item, so one failing item
 * does not stop the rest.
 */
package com.dorbelia.dove.cache;

import com.dorbelia.dove.system.ResourceBooter;
import com.dorbelia.dove.util.DBEntityCacheHelper;
import com.dorbelia.dove.util.SpringContextHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityCacheBooter extends ResourceBooter{

    private static final Logger logger = LoggerFactory.getLogger(EntityCacheBooter.class);
    protected void run() {
        List<CacheItem> list = getCacheList();
        CacheService cacheService =SpringContextHelper.getBean(CacheService.class);
        if(list == null || list.isEmpty()) return;
        for(CacheItem item : list){
            try {
                logger.info("init loading cache for " + item.getClass() +" as key=" + item.getBizType()+":"+ item.getKey() );
                
                Object param = item.getParam();
                if(param == null) {
                	// With no explicit param, a fresh entity instance from the class's no-argument
                	// constructor serves as the parameter.
                	param = item.getEntityClazz().newInstance();
                }
                cacheService.del(item.getBizType(), item.getKey());
                DBEntityCacheHelper.getList(item.getBizType(), item.getKey(),  item.getEntityClazz(), param, item.getTimeoutSeconds());
            } catch (Exception e) {
                logger.warn("init cache failed", e);
            }
        }
    }
    
    
	public abstract List<CacheItem> getCacheList();

}
