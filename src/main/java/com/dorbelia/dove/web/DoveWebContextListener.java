/*
 * Stores the Spring application contexts in static fields on Const whenever a context finishes
 * refreshing. It also registers a ModelAndViewInterceptor on the web context's handler mapping. A
 * root context with no parent is stored as the application context. A child context stores its
 * parent as the application context and itself as the web context. Only a child refresh touches
 * interceptors, by reading and rewriting the mapping's adaptedInterceptors field through
 * ReflectHelper.
 */
package com.dorbelia.dove.web;

import com.dorbelia.dove.aop.interceptor.ModelAndViewInterceptor;
import com.dorbelia.dove.util.Const;
import com.dorbelia.dove.util.ReflectHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.mvc.support.ControllerClassNameHandlerMapping;

public class DoveWebContextListener implements ApplicationListener<ContextRefreshedEvent> {
    /**
     * Falls back to a built-in default when casLoginUrlPrefix is not configured; each interceptor
     * this listener creates receives this value.
     */
    @Value("${casLoginUrlPrefix:http://203.0.113.10:8081/dove-cas}")
    private String casLoginUrlPrefix;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext().getParent() == null) {//获取common
            Const.Application_context = event.getApplicationContext();
        } else {//获取web
            Const.Application_context = event.getApplicationContext().getParent();
            Const.Web_Application_context = (WebApplicationContext) event.getApplicationContext();
        }
        if (event.getApplicationContext().getParent() != null) {
            AbstractHandlerMapping mhm = null;
            // getBean throws when no ControllerClassNameHandlerMapping bean exists, so the catch
            // looks up RequestMappingHandlerMapping instead; that second lookup is not inside any
            // try, so if it fails the exception leaves the listener.
            try {
                mhm = (AbstractHandlerMapping) Const.Web_Application_context.getBean(ControllerClassNameHandlerMapping.class);
            } catch (Exception ex) {
                mhm = (AbstractHandlerMapping) Const.Web_Application_context.getBean(RequestMappingHandlerMapping.class);
            }
            try {
                List<HandlerInterceptor> list = (List<HandlerInterceptor>) ReflectHelper.getValueByFieldName(mhm, "adaptedInterceptors");
                // Refresh events can arrive more than once, so the instance check keeps at most
                // one ModelAndViewInterceptor in the list.
                if (!this.hasModelAndViewInterceptor(list)) {
                    final ModelAndViewInterceptor mvi = new ModelAndViewInterceptor();
                    mvi.setCasLoginUrlPrefix(casLoginUrlPrefix);
                    list.add(mvi);
                }
                ReflectHelper.setValueByFieldName(mhm, "adaptedInterceptors", list);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    private boolean hasModelAndViewInterceptor(final List<HandlerInterceptor> list) {
        for (final HandlerInterceptor handler : list) {
            if (handler instanceof ModelAndViewInterceptor) {
                return true;
            }
        }
        return false;
    }


}
