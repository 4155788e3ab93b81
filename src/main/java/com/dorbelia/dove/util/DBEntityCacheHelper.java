/*
 * Serves cached lists of database entities. While a no-result marker is set, getList returns an
 * empty list; if the cached JSON exists, it parses that into clazz. Otherwise it queries the
 * database using the entity as the filter and the given orders. Rows found are cached as JSON for
 * timeoutSeconds; if no rows come back, the marker is set with a lifetime of 60. The shorter
 * overload passes no ordering.
 */
package com.dorbelia.dove.util;

import com.alibaba.fastjson.JSONArray;
import com.dorbelia.dove.cache.CacheService;
import com.dorbelia.dove.dao.Order;
import com.dorbelia.dove.system.SystemManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 基于DB Entity的缓存 工具集
 */
public class DBEntityCacheHelper {

    private static String itemExpireSecondsKey = ":exipreSeconds";
    private static String AllCacheItemsKey = "AllCacheItems";
    private static String ItemConditionKey = "condition";

    /**
     * Appended to listKey to form the marker key, e.g. "users" becomes
     * "users:has_no_db_result_flag".
     */
    private final static String Has_No_DB_Result_Flag = ":has_no_db_result_flag";

    /**
     * 读取和DB Entity对象相关的缓存列表
     */
    public static <T> List<T> getList(String bizType, String listKey, Class<T> clazz, Object entity,
                                      List<Order> orders, int timeoutSeconds) {
        CacheService cacheService = SpringContextHelper.getBean(CacheService.class);

        String flag = cacheService.getString(bizType, listKey + Has_No_DB_Result_Flag);
        // Only the exact string "true" counts as the marker; null or any other value falls
        // through.
        if ("true".equals(flag)) {

            return new ArrayList<>();
        }

        List<T> result = new ArrayList<>();
        String jsonArrData = cacheService.getString(bizType, listKey);
        if (StringUtils.isEmpty(jsonArrData)) {

            if (entity == null) {
                try {
                    // With no filter entity, clazz's no-arg constructor supplies one. Any failure
                    // is rethrown unchecked.
                    entity = clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            //没有数据库缓存 初始化缓存
            ParamMap pm = new ParamMap(entity);
            pm.put("targetEntity", entity);

            // orders must not be null, since it is iterated directly.
            for (Order order : orders) {
                pm.addOrder(order.getProperty(), order.getDirection().name());
            }

            List<T> dbData =
                    SystemManager.getBaseService().listByParams(clazz, "CommonEntityMapper.list", pm);
            if (dbData == null || dbData.isEmpty()) {
                //防止缓存穿透
                cacheService.set(bizType, listKey + Has_No_DB_Result_Flag, "true", 60);
                return new ArrayList<>();
            } else {
                cacheService.set(bizType, listKey, JSONArray.toJSONString(dbData), timeoutSeconds);
                result = dbData;
                return result;
            }
        } else {
            result = JSONArray.parseArray(jsonArrData, clazz);
        }
        return result;
    }

    /**
     * 简化版本,不提供排序
     */
    public static <T> List<T> getList(String bizType, String listKey, Class<T> clazz, Object entity,
                                      int timeoutSeconds) {
        // Supplies an empty, non-null order list so the main overload's loop does nothing.
        List<Order> orders = new ArrayList<>();
        return getList(bizType, listKey, clazz, entity, orders, timeoutSeconds);
    }

}
