package com.dorbelia.dove.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbelia.dove.aop.interceptor.IllegalCharInterceptor;
import com.dorbelia.dove.common.exception.IllegalCharException;
import com.dorbelia.dove.common.i18n.impl.PropertiesBasedTranslator;
import com.dorbelia.dove.util.Const;
import com.dorbelia.dove.web.filter.IllegalCharBodyCarryFilter;
import com.dorbelia.dove.web.filter.IllegalCharBodyFilter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The illegal-character rules of the interceptor and the two body filters, without a container. */
public class IllegalCharTest {

    @BeforeClass
    public static void translator() {
        if (Const.Application_context == null) {
            StaticApplicationContext context = new StaticApplicationContext();
            context.registerSingleton("translator", PropertiesBasedTranslator.class);
            Const.Application_context = context;
        }
    }

    @After
    public void clear() {
        IllegalCharInterceptor.jsonBodyParam.remove();
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("expected IllegalCharException");
        } catch (IllegalCharException expected) {
            assertTrue(expected.getMessage().contains("非法字符"));
        }
    }

    private static boolean preHandle(MockHttpServletRequest request) {
        try {
            return new IllegalCharInterceptor().preHandle(request, new MockHttpServletResponse(), null);
        } catch (IllegalCharException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void interceptorRefusesHtmlInParametersAndCarriedBody() {
        final MockHttpServletRequest plain = new MockHttpServletRequest("GET", "/x");
        plain.addParameter("name", "Tom & Jerry, 3 + 2 = 5? {\"a\":[1]}");
        plain.addParameter("empty", "");
        assertTrue(preHandle(plain));

        final MockHttpServletRequest tag = new MockHttpServletRequest("GET", "/x");
        tag.addParameter("name", "ok", "<b>bold</b>");
        assertRefused(() -> preHandle(tag));

        final MockHttpServletRequest script = new MockHttpServletRequest("GET", "/x");
        script.addParameter("q", "a<script>alert(1)</script>");
        assertRefused(() -> preHandle(script));

        final MockHttpServletRequest stray = new MockHttpServletRequest("GET", "/x");
        stray.addParameter("q", "1 < 2");
        assertRefused(() -> preHandle(stray));

        IllegalCharInterceptor.jsonBodyParam.set("{\"a\":\"<i>x</i>\"}");
        assertRefused(() -> preHandle(new MockHttpServletRequest("POST", "/x")));
    }

    private static MockHttpServletRequest json(String uri, String body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.setContentType("application/json;charset=UTF-8");
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private static ServletRequest filter(Filter filter, String excludes, MockHttpServletRequest request) {
        return filter(filter, excludes, request, new MockFilterChain());
    }

    private static ServletRequest filter(Filter filter, String excludes, MockHttpServletRequest request, MockFilterChain chain) {
        try {
            MockFilterConfig config = new MockFilterConfig();
            if (excludes != null) {
                config.addInitParameter("excludes", excludes);
            }
            filter.init(config);
            filter.doFilter(request, new MockHttpServletResponse(), chain);
            return chain.getRequest();
        } catch (IllegalCharException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void bodyFilterRefusesHtmlAndStrayQuotesAndServesTheBodyAgain() throws Exception {
        String clean = "{\"id\":1,\"list\":[{\"name\":\"user 1\"},{}],\"note\":\"a-b_c.d\"}";
        ServletRequest passed = filter(new IllegalCharBodyFilter(), null, json("/api/save", clean));
        assertEquals(clean, IOUtils.toString(passed.getInputStream(), StandardCharsets.UTF_8));
        assertEquals(clean, IOUtils.toString(passed.getReader()));

        assertRefused(() -> filter(new IllegalCharBodyFilter(), null, json("/api/save", "{\"name\":\"<b>x</b>\"}")));
        assertRefused(() -> filter(new IllegalCharBodyFilter(), null, json("/api/save", "{\"name\":\"us'er\"}")));
        assertRefused(() -> filter(new IllegalCharBodyFilter(), null, json("/api/save", "{\"name\":\"a%3Cb\"}")));

        MockHttpServletRequest excluded = json("/api/html", "{\"name\":\"<b>x</b>\"}");
        assertSame(excluded, filter(new IllegalCharBodyFilter(), "/api/other,/api/html", excluded));
        // a prefix of an excluded URI is not excluded
        assertRefused(() -> filter(new IllegalCharBodyFilter(), "/api/html2", json("/api/html", "{\"name\":\"<b>\"}")));

        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/api/save");
        form.addParameter("name", "<b>x</b>");
        assertSame(form, filter(new IllegalCharBodyFilter(), null, form));
    }

    @Test
    public void carryFilterHandsTheBodyToTheInterceptor() throws Exception {
        String body = "{\"name\":\"<b>x</b>\"}";
        final List<String> carried = new ArrayList<String>();
        HttpServlet seen = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                carried.add(IllegalCharInterceptor.jsonBodyParam.get());
            }
        };
        ServletRequest passed = filter(new IllegalCharBodyCarryFilter(), null, json("/api/save", body), new MockFilterChain(seen));
        assertEquals(body, IOUtils.toString(passed.getInputStream(), StandardCharsets.UTF_8));
        // carried while the request runs, gone after it
        assertEquals(Arrays.asList(body), carried);
        assertNull(IllegalCharInterceptor.jsonBodyParam.get());

        filter(new IllegalCharBodyCarryFilter(), "/api/save", json("/api/save", body), new MockFilterChain(seen));
        assertEquals(Arrays.asList(body, null), carried);
    }
}
