/*
 * Listens for CacheExpireEvent and deletes the matching entry under the empty object type. It
 * rebuilds the key the same way DoveCacheInteceptor does: the static id, plus ":" and the dynamic
 * id when one is present.
 */
package com.dorbelia.dove.cache.aop;

import com.google.common.eventbus.Subscribe;
import com.dorbelia.dove.aop.AsynEventSubscriber;
import com.dorbelia.dove.cache.CacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@AsynEventSubscriber
public class DoveCacheUpdator {
    @Autowired
    private CacheService cacheService;

    @Subscribe
    public void onCacheExpire(CacheExpireEvent event) {
        // 基于事件 删除相关的缓存
        if (StringUtils.isEmpty(event.getIdDynamic())) {
            cacheService.del("", event.getIdStatic());
        } else {
            cacheService.del("", event.getIdStatic() + ":" + event.getIdDynamic());
        }
    }
}
