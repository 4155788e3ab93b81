/*
 * Shiro form-authentication filter that lets a request through without login when its Spring MVC
 * handler carries PublicMethod. isAccessAllowed asks isPublicMethod first, which checks a static
 * cache of URIs and otherwise scans the handler mappings in Const.Web_Application_context, caching
 * each URI it finds public. Non-public requests fall back to Shiro's authentication check. On
 * denial, onAccessDenied passes OPTIONS requests, runs the form login for the login URL, or
 * answers with a JSON error or a redirect to login.
 */
package com.dorbelia.dove.web.filter;

import com.alibaba.fastjson.JSON;
import com.dorbelia.dove.aop.annotation.PublicMethod;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.util.Const;
import com.dorbelia.dove.web.model.ResponseVo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * @desc 用于校验接口安全
 */
public class AnnotationCheckedFilter extends FormAuthenticationFilter{

	protected final LogHelper logHelper = LogHelper.getLogger(getClass());
	/**
	 * Static and shared by every instance; requests read and add to it concurrently. Entries are
	 * only added, never removed, and the contains-then-add sequence is not atomic, so one URI can
	 * appear twice.
	 */
	private static List<String> publicUrlList = new CopyOnWriteArrayList<String>();

    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
    	HttpServletRequest httpServletRequest = (HttpServletRequest) request;
    	// OPTIONS requests are let through before the login-URL check and without any credentials.
    	if("OPTIONS".equals(httpServletRequest.getMethod())){
    		return true;
    	}
    	// isLoginRequest matches the path against the configured login URL. An ajax request to
    	// that URL gets false with nothing written to the response by this method; other requests
    	// run Shiro's executeLogin, whose result decides whether the chain continues.
    	if (isLoginRequest(request, response)) {
    		if(com.dorbelia.dove.web.WebUtils.isXhr(httpServletRequest)) {
    			return false;
    		}
            return executeLogin(request, response);
        } else {
        	// Any other request without access is answered here, and false stops the filter chain.
        	handleNoAuthorizationRequest(request,response);
            return false;
        }
    }
    
    private void handleNoAuthorizationRequest(ServletRequest request,ServletResponse response) throws Exception {
    	HttpServletRequest httpServletRequest = (HttpServletRequest) request;
    	HttpServletResponse httpServletResponse = (HttpServletResponse) response;
    	
        if(com.dorbelia.dove.web.WebUtils.isXhr(httpServletRequest)) {
        	// Ajax callers get a ResponseVo with code -1 as the body instead of a redirect.
        	ResponseVo responseVo = ResponseVo.BUILDER().setCode(-1).setDesc("未登录或缺少访问权限");
        	com.dorbelia.dove.web.WebUtils.responseAjax(httpServletResponse, responseVo);
        } else {
        	// Shiro stores the current request before redirecting, so the user can be sent back to
        	// it after logging in.
        	saveRequestAndRedirectToLogin(request, response);
        }
    }
    
    /**
     * A public handler skips the subject check entirely; otherwise Shiro's authentication filter
     * decides.
     */
    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
    	HttpServletRequest httpServletRequest = WebUtils.toHttp(request);
    	boolean isPublicMethod = isPublicMethod(httpServletRequest);
    	if (isPublicMethod) {
			return true;
		}
        return super.isAccessAllowed(request, response, mappedValue);
    }

    private boolean isPublicMethod(HttpServletRequest request){
    	// Matched on the exact request URI, including the context path. Only positive results are
    	// cached, so a non-public URI repeats the full scan on every request.
    	if (publicUrlList.contains(request.getRequestURI())) {
			return true;
		}
    	ServletContext servletContext = request.getSession().getServletContext();
	   	if (servletContext == null) {
			return false;
		}
	   	// Beans are looked up in the statically held context and its ancestors, including
	   	// non-singletons, without eager initialization.
	   	Map<String, HandlerMapping> allRequestMappings = BeanFactoryUtils.beansOfTypeIncludingAncestors(Const.Web_Application_context, HandlerMapping.class, true, false);
       	for (HandlerMapping handlerMapping : allRequestMappings.values()) {
       		if (handlerMapping instanceof RequestMappingHandlerMapping) {
       			RequestMappingHandlerMapping requestMappingHandlerMapping = (RequestMappingHandlerMapping) handlerMapping;
       			Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
            	for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
            		RequestMappingInfo requestMappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
                    HandlerMethod mappingInfoValue = requestMappingInfoHandlerMethodEntry.getValue();
                    Method method = mappingInfoValue.getMethod();
                    // A class-level annotation covers all of that class's handlers; the
                    // method-level one is only consulted when the class has none.
                    PublicMethod publicAnno = method.getDeclaringClass().getAnnotation(PublicMethod.class);
                    if (publicAnno == null) { // 类上没匹配到，则用方法上的
                    	publicAnno = method.getAnnotation(PublicMethod.class);
                    }
                    if (publicAnno != null) {
                    	// Returns null unless one of the handler's path patterns matches the
                    	// request. Only paths are compared: HTTP method, parameter and header
                    	// conditions are not checked here.
                    	PatternsRequestCondition patterns = requestMappingInfo.getPatternsCondition().getMatchingCondition(request);
                    	if (patterns != null) {//按handler的全部路径模式匹配
                    		// The logged path is the context path plus the first pattern that
                    		// matched.
                    		System.out.println("public method : "+request.getContextPath()+patterns.getPatterns().iterator().next());
                    		publicUrlList.add(request.getRequestURI());
                    		return true;
                    	}
                    }
                }
                
       		}
       	}
    	
    	
		return false;
    }
    
    /**
     * Writes the value as UTF-8 JSON with a text/json content type. Write and close failures are
     * logged, not rethrown, and the stream is closed in finally even after a failed write.
     */
    private void responseAjax(HttpServletResponse response,Object responseVo){
		try{
			response.setHeader("Content-type", "text/json;charset=UTF-8");
			String result = JSON.toJSONString(responseVo);
			response.getOutputStream().write(result.getBytes("UTF-8"));
			response.getOutputStream().flush();
		}catch(IOException e){
			logHelper.getBuilder().error("Ajax返回值异常",e);
		} finally {
			try {
				response.getOutputStream().close();
			} catch (IOException e) {
				logHelper.getBuilder().error("写流关闭失败",e);
			}
		}
    }
    
    /**
     * 是否ajax的请求
     * @param request
     * @return
     */
    private static boolean isXhr(HttpServletRequest request){
		// Any X-Requested-With header counts, whatever its value.
		if(request.getHeader("X-Requested-With")!=null){
			return true;
		}
		return false;
	}
}
