/*
 * Looks beans up in the root context first and the MVC context second, skipping either context
 * while it is still null. Both lookups return null when neither context has the bean.
 */
package com.dorbelia.dove.util;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * 从 Const 中的上下文取 bean，没有时返回 null
 */
public class SpringContextHelper {

    public static Object getBean(String name) {
        for (ApplicationContext context : contexts()) {
            if (context != null && context.containsBean(name)) {
                return context.getBean(name);
            }
        }
        return null;
    }

    public static <T> T getBean(Class<T> clazz) {
        for (ApplicationContext context : contexts()) {
            if (context != null) {
                try {
                    return context.getBean(clazz);
                } catch (NoUniqueBeanDefinitionException e) {
                    throw e;
                } catch (NoSuchBeanDefinitionException e) {
                    // 继续查找下一个上下文
                }
            }
        }
        return null;
    }

    private static ApplicationContext[] contexts() {
        return new ApplicationContext[] { Const.Application_context, Const.Web_Application_context };
    }
}
