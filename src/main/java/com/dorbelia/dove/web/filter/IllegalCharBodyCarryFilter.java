/*
 * For JSON requests whose URI is not excluded, reads the body through JsonBodyRequestWrapper and
 * publishes its text in IllegalCharInterceptor.jsonBodyParam for code further down the chain. It
 * then passes the wrapper on and clears the value when the chain returns. Other content types and
 * excluded URIs go through unchanged.
 */
package com.dorbelia.dove.web.filter;

import com.dorbelia.dove.aop.interceptor.IllegalCharInterceptor;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.web.JsonBodyRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class IllegalCharBodyCarryFilter implements Filter{

	protected final static LogHelper logger = LogHelper.getLogger(IllegalCharBodyCarryFilter.class);
	
	/**
	 * Comes from the "excludes" init parameter or the setter: URIs separated by any delimiter
	 * character (see isDelimiter); null or empty excludes nothing.
	 */
	private String excludes;
	
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		String contentType = httpServletRequest.getContentType();
		
		if(contentType != null && contentType.startsWith("application/json")){
			if(isExcluded(excludes, httpServletRequest.getRequestURI())){
				chain.doFilter(request, response);
				return;
			}
			JsonBodyRequestWrapper jsonBodyRequestWrapper = new JsonBodyRequestWrapper(httpServletRequest);
			String requestBodyJsonStr = jsonBodyRequestWrapper.getBodyStr();
			IllegalCharInterceptor.jsonBodyParam.set(requestBodyJsonStr);
			try {
				chain.doFilter(jsonBodyRequestWrapper, response);
			} finally {
				// The thread-local is cleared even if the chain throws, so a pooled thread cannot
				// hand this body to the next request it serves.
				IllegalCharInterceptor.jsonBodyParam.remove();
			}
		}else{
			chain.doFilter(request, response);
		}
	}

	/**
	 * Whole-token match of the URI inside the list. For excludes "/api/a,/api/ab" and uri
	 * "/api/a", the hit at 0 is followed by ',', so the result is true. For uri "/api", the hit at
	 * 0 is followed by '/', and the hit at 7 is also followed by '/', so the result is false.
	 */
	private static boolean isExcluded(String excludes, String uri) {
		if (StringUtils.isEmpty(excludes) || StringUtils.isEmpty(uri)) {
			return false;
		}
		int from = 0;
		int idx;
		while ((idx = excludes.indexOf(uri, from)) >= 0) {
			int end = idx + uri.length();
			if ((idx == 0 || isDelimiter(excludes.charAt(idx - 1)))
					&& (end == excludes.length() || isDelimiter(excludes.charAt(end)))) {
				return true;
			}
			// Advancing by one rather than by the URI length also tests occurrences that overlap
			// the previous one.
			from = idx + 1;
		}
		return false;
	}

	private static boolean isDelimiter(char c) {
		// Letters, digits and /-._~% belong to a URI; anything else, such as a comma, space,
		// semicolon or newline, separates entries.
		return !(Character.isLetterOrDigit(c) || "/-._~%".indexOf(c) >= 0);
	}

	@Override
	public void init(FilterConfig conf) throws ServletException {
		excludes = conf.getInitParameter("excludes");
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}
	
	
	
}
