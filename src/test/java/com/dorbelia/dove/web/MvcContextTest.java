package com.dorbelia.dove.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbelia.dove.aop.interceptor.ModelAndViewInterceptor;
import com.dorbelia.dove.common.i18n.TranslatorHelper;
import com.dorbelia.dove.shiro.permission.AnnotationPermissionManager;
import com.dorbelia.dove.support.DoveContext;
import com.dorbelia.dove.system.callchain.CallChainStatisManager;
import com.dorbelia.dove.util.Const;

import java.util.Locale;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.view.InternalResourceView;

/** Call statistics, access control, views, messages and boot on the two contexts the web app loads. */
public class MvcContextTest {

    private static final String KEY = "您输入了非法字符，请检查修改后再操作，谢谢您的配合！";

    @Test
    public void bootFillsConstAndRunsTheResourceBooters() {
        assertSame(DoveContext.root(), Const.Application_context);
        assertSame(DoveContext.mvc(), Const.Web_Application_context);
        assertArrayEquals(new String[] { "report:view" }, AnnotationPermissionManager.getMethodRequiredPermissions("/itest/report"));
    }

    private static String textFor(Locale locale) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, DoveContext.mvc());
        request.addPreferredLocale(locale);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            return TranslatorHelper.getText(KEY);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    public void messagesInTheRequestsLocale() {
        DoveContext.root();
        assertEquals("You entered illegal characters, please check and try again. Thank you!", textFor(Locale.ENGLISH));
        assertEquals(KEY, textFor(Locale.SIMPLIFIED_CHINESE));
        assertEquals("no.such.key.outside.a.request", TranslatorHelper.getText("no.such.key.outside.a.request"));
    }

    @Test
    public void modelAndViewInterceptorFillsViewsAndHandsOnTheCallChain() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/dove/config/api/list");
        request.setContextPath("/dove");
        HandlerExecutionChain chain = DoveContext.mvc().getBean(RequestMappingHandlerMapping.class).getHandler(request);
        ModelAndViewInterceptor interceptor = null;
        for (HandlerInterceptor candidate : chain.getInterceptors()) {
            if (candidate instanceof ModelAndViewInterceptor) {
                interceptor = (ModelAndViewInterceptor) candidate;
            }
        }
        assertNotNull("DoveWebContextListener adds the interceptor", interceptor);

        ThreadContext.bind(DoveContext.bean(SecurityManager.class));
        try {
            MockHttpServletResponse response = new MockHttpServletResponse();
            ModelAndView view = new ModelAndView("upload");
            interceptor.preHandle(request, response, chain.getHandler());
            interceptor.postHandle(request, response, chain.getHandler(), view);
            interceptor.afterCompletion(request, response, chain.getHandler(), null);
            assertEquals("/dove", view.getModel().get("ServiceName"));
            assertEquals("http://127.0.0.1:8081/dove-cas", view.getModel().get("casLoginUrlPrefix"));
            assertNotNull(view.getModel().get("subject"));
            assertNotNull(view.getModel().get("session"));
            assertTrue(response.getHeader("P3P").startsWith("policyref="));
            assertNotNull(CallChainStatisManager.getInstance().get("/dove/config/api/list"));

            ModelAndView viewObject = new ModelAndView(new InternalResourceView("/WEB-INF/views/upload.jsp"));
            interceptor.postHandle(request, response, chain.getHandler(), viewObject);
            assertEquals("/dove", viewObject.getModel().get("ServiceName"));

            ModelAndView redirect = new ModelAndView("redirect:/x");
            interceptor.postHandle(request, response, chain.getHandler(), redirect);
            assertFalse(redirect.getModel().containsKey("ServiceName"));
        } finally {
            ThreadContext.remove();
        }
    }
}
