/*
 * Shiro form-login filter that decides what happens when a request is not authenticated. It lets
 * OPTIONS preflight requests through and logs in on non-ajax login requests. Other ajax calls get
 * a 401 JSON body, and other page requests are saved and redirected to the login URL. Logins build
 * a DoveCasToken without a tgt, so DoveCasRealm takes its username-and-password path.
 */
package com.dorbelia.dove.web.auth;

import com.dorbelia.dove.cache.CacheService;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.web.WebUtils;
import com.dorbelia.dove.web.model.ResponseVo;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * app用户拦截器
 */
@Deprecated
public class AppAuthenticationFilter extends FormAuthenticationFilter {
    protected final LogHelper logger = LogHelper.getLogger(this.getClass());

    @Autowired
    private CacheService cacheService;

    /**
     * OPTIONS 请求直接放行；登录请求（非ajax）执行登录；其余请求按未授权处理
     */
    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        if ("OPTIONS".equals(httpServletRequest.getMethod())) {
            return true;
        }
        if (isLoginRequest(request, response)) {
            if (WebUtils.isXhr(httpServletRequest)) {
                // Returning false stops the filter chain without writing anything, so an ajax call
                // to the login URL gets neither a login attempt nor a body from this filter.
                return false;
            } else {
                return executeLogin(request, response);
            }
        } else {
            handleNoAuthorizationRequest(request, response);

            return false;
        }
    }

    private void handleNoAuthorizationRequest(ServletRequest request, ServletResponse response) throws Exception {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        if (WebUtils.isXhr(httpServletRequest)) {

            // The JSON body carries code -1 and the status is 401; page requests instead go
            // through saveRequestAndRedirectToLogin, which stores the request before redirecting
            // so it can be replayed after login.
            ResponseVo responseVo = ResponseVo.BUILDER().setCode(-1).setDesc("缺少访问权限");
            httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            WebUtils.responseAjax(httpServletResponse, responseVo);
        } else {

            saveRequestAndRedirectToLogin(request, response);
        }
    }

    @Override
    protected AuthenticationToken createToken(String username, String password, boolean rememberMe, String host) {
        return new DoveCasToken(username, password, rememberMe, host);
    }


}
