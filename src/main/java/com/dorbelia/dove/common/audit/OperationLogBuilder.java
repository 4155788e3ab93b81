/*
 * Builds an operation log and posts it to an asynchronous event bus. The constructor captures the
 * client IP and the request URI from the current Spring request context. set routes values into
 * the log or into its old and new data slots. save posts the wrapper to the bean named asyncEBus
 * for subscribers to handle. compareData produces the JSON diff used for updates.
 */
package com.dorbelia.dove.common.audit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.AsyncEventBus;
import com.dorbelia.dove.aop.interceptor.Statistic;
import com.dorbelia.dove.util.SpringContextHelper;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class OperationLogBuilder {
    private OperationLogWrap logWrap = new OperationLogWrap();

    public Object getOldData(){
        return logWrap.getOldData();
    }

    public Object getNewData(){
        return logWrap.getNewData();
    }

    /**
     * Private, so instances come only from get, which also sets the operation type.
     */
    private OperationLogBuilder() {
        OperationLog log = new OperationLog();
        log.setIp(getIp());
        log.setUrl(this.getRequestUrl());
        logWrap.setLog(log);
    }

    public static OperationLogBuilder get(OperationType type) {
        OperationLogBuilder builder = new OperationLogBuilder();
        builder.logWrap.getLog().setOperationType(type.name());
        return builder;
    }


    public static OperationLogBuilder get(OperationType type,String sessionId) {
        OperationLogBuilder builder = new OperationLogBuilder();
        builder.logWrap.getLog().setOperationType(type.name());
        builder.logWrap.getLog().setSessionId(sessionId);
        return builder;
    }


    /**
     * Each key matches one branch. userId values must be Long and remark values must be String, or
     * a ClassCastException is thrown. Setting the same key again overwrites the earlier value.
     */
    public OperationLogBuilder set(OperationLogParam key, Object value) {
        if (OperationLogParam.userId == key)
            logWrap.getLog().setUserId((Long) value);

        if (OperationLogParam.remark == key)
            logWrap.getLog().setRemark((String) value);

        if (OperationLogParam.oldData == key)
            logWrap.setOldData(value);

        if (OperationLogParam.newData == key)
            logWrap.setNewData(value);

        return this;
    }

    @Statistic
    public void save() {
        // The bus is looked up on every save. post may return before any subscriber has run.
        AsyncEventBus asyncEBus = (AsyncEventBus) SpringContextHelper.getBean("asyncEBus");
        asyncEBus.post(logWrap);
    }

    /**
     * Returns a JSON array with one field, oldVal and newVal object for each declared field whose
     * values differ, counting null against non-null as a difference. For example, a name changing
     * from a to b gives one entry. Inherited fields are not compared.
     */
    static String compareData(Object oldData, Object newData) {
        if (oldData == null)
            return "empty oldData , probably create new data";

        if (newData == null)
            return "empty new data";

        if (!oldData.getClass().equals(newData.getClass()))
            return "oldData and newData should be same entity class";

        JSONArray arr=new JSONArray();

        for (Field field : oldData.getClass().getDeclaredFields()) {

            try {
                // Allows private fields to be read. A field that still cannot be read is printed
                // and skipped.
                field.setAccessible(true);
                Object oldVal = field.get(oldData);
                Object newVal = field.get(newData);

                if (oldVal == null && newVal == null)
                    continue;

                if (oldVal != null && newVal != null && oldVal.equals(newVal))
                    continue;

                JSONObject jobj=new JSONObject();
                jobj.put("field",field.getName());
                jobj.put("oldVal",oldVal);
                jobj.put("newVal",newVal);
                arr.add(jobj);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return arr.toJSONString();
    }


    String getIp() {
        ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();

        // Outside a request-bound thread there are no attributes, so no address is recorded.
        if (attrs == null)
            return "";

        HttpServletRequest request = attrs.getRequest();
        if (request == null)
            return "";

        // When the x-forwarded-for header is present, its raw value is returned, and it may list
        // several addresses. Otherwise the socket's remote address is used.
        if (request.getHeader("x-forwarded-for") == null) {
            return request.getRemoteAddr();
        }
        return request.getHeader("x-forwarded-for");
    }

    private String getRequestUrl() {
        ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();

        if (attrs == null)
            return "";

        HttpServletRequest request = attrs.getRequest();

        if (request == null)
            return "";
        return request.getRequestURI();
    }


}
