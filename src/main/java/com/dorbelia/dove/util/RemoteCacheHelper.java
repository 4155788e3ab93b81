/*
 * Reads a list stored as a JSON array string under bizType and listKey. CacheService is fetched
 * from the Spring context on each call. An empty or missing value yields an empty JSONArray rather
 * than null.
 */
package com.dorbelia.dove.util;

import com.alibaba.fastjson.JSONArray;
import com.dorbelia.dove.cache.CacheService;

import org.springframework.util.StringUtils;

/**
 * @Description: 基于分布式缓存的工具集合
 */
public class RemoteCacheHelper {
    /**
     * 获取列表
     */
    public static JSONArray getList(String bizType, String listKey) {

        CacheService cacheService = SpringContextHelper.getBean(CacheService.class);

        String jsonArrData = cacheService.getString(bizType, listKey);
        if (StringUtils.isEmpty(jsonArrData)) {
            return new JSONArray();
        }

        // Parses into generic JSON elements without binding them to a target class.
        JSONArray arr = JSONArray.parseArray(jsonArrData);

        return arr;
    }
}
