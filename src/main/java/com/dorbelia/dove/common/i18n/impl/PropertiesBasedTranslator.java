/*
 * Resolves message keys through Spring's RequestContext for the HTTP request bound to the current
 * thread, so the text follows that request's message source and locale; the application name comes
 * from the appName property.
 */
package com.dorbelia.dove.common.i18n.impl;

import com.dorbelia.dove.aop.interceptor.Statistic;
import com.dorbelia.dove.common.i18n.Translator;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContext;

public class PropertiesBasedTranslator implements Translator {
    
    @Value("${appName}")
    private String appName;
    
    public String getAppName() {
        return appName;
    }

    @Statistic
    public String getText(String key) {
        // Delegates with an empty argument array.
        return getText(key, new String[] {});

    }

    @Statistic
    public String getText(String key, String... args) {
        ServletRequestAttributes attributes=(ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        // Outside a request thread, such as a background task, no attributes are bound and the key
        // itself is returned.
        if(attributes==null){
            return key;
        }
        HttpServletRequest request=attributes.getRequest();
        if(request==null){
            return key;
        }
        // A new RequestContext is built on each call.
        RequestContext  requestContext =  new  RequestContext(request);
        return requestContext.getMessage(key, args);
    }

}
