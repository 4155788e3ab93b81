/*
 * Rejects a request before its handler runs when any request parameter, or a JSON body string held
 * for the current thread, changes when passed through HTMLSpirit.delHTMLTag. Each value is
 * compared with its cleaned form, and any difference is treated as illegal input. A rejection
 * throws IllegalCharException instead of returning false. postHandle and afterCompletion do
 * nothing.
 */
package com.dorbelia.dove.aop.interceptor;

import com.dorbelia.dove.common.exception.IllegalCharException;
import com.dorbelia.dove.common.i18n.TranslatorHelper;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.util.HTMLSpirit;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 *
 * 非法字符拦截器
 *
 */
public class IllegalCharInterceptor implements HandlerInterceptor {

    protected static final LogHelper logger = LogHelper.getLogger(IllegalCharInterceptor.class);

    /**
     * Per-thread body text checked at the end of preHandle. preHandle only reads it, so whatever
     * stores a value here for the current thread decides whether a body is checked.
     */
    public static ThreadLocal<String> jsonBodyParam = new ThreadLocal<>();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws Exception {
        Map params = request.getParameterMap();
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            // Servlet parameter maps hold String[] values. Each element is checked, and the first
            // one that differs stops the request.
            if (value instanceof String[]) {
                String[] arr = ((String[]) value);
                for (int i = 0; i < arr.length; i++) {
                    String result = HTMLSpirit.delHTMLTag(arr[i]);
                    // A null element is compared as the empty string.
                    String original = arr[i] == null ? "" : arr[i];
                    if (!result.equals(original)) {
                        logger.getBuilder().error(arr[i] + "包含非法字符：[{}],request=" + request.getRequestURI() + ",原始参数为:" + params);
                        throw new IllegalCharException(TranslatorHelper.getText("您输入了非法字符，请检查修改后再操作，谢谢您的配合！"));
                    }
                }
            }
            // Also covers maps whose values are single String objects, using the same
            // compare-and-throw rule.
            if (value instanceof String) {
                String str = (String) value;
                String result = HTMLSpirit.delHTMLTag(str);
                String original = str == null ? "" : str;
                if (!result.equals(original)) {
                    logger.getBuilder().error(value + "包含非法字符,request=" + request.getRequestURI() + ",原始参数为:" + params);
                    throw new IllegalCharException(TranslatorHelper.getText("您输入了非法字符，请检查修改后再操作，谢谢您的配合！"));
                }
            }
        }
        String jsonBodyParamStr = jsonBodyParam.get();
        // An empty or absent body string is skipped, so only a non-empty thread value is checked.
        if (StringUtils.isNotEmpty(jsonBodyParamStr)) {
            String result = HTMLSpirit.delHTMLTag(jsonBodyParamStr);
            String original = jsonBodyParamStr == null ? "" : jsonBodyParamStr;
            if (!result.equals(original)) {
                throw new IllegalCharException("您输入了非法字符，请检查修改后再操作，谢谢您的配合！");
            }
        }
        // Reaching here means nothing differed. Returning true lets the handler run, because
        // rejection happens only by exception.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response,
                           Object handler, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                Object handler, Exception ex) throws Exception {
    }
}
