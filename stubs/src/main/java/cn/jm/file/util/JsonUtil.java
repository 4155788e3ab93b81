/*
 * Stand-in for the maker's file-service client (cn.jm.file), which is not served by any registry:
 * JSON in and out, handed to fastjson.
 */
package cn.jm.file.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String offerJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static Object poll2Obj(String json, Class<?> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
