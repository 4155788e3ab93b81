/*
 * A DelegatingFilterProxy that lets configured URI prefixes skip Shiro. A matching request is
 * given the shiroFilter.FILTERED attribute before delegating, so a Shiro once-per-request filter
 * named shiroFilter treats it as already handled. Every request, excluded or not, still goes
 * through the delegate.
 */
package com.dorbelia.dove.shiro;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.DelegatingFilterProxy;

public class DoveDelegatingFilterProxy extends DelegatingFilterProxy {

	/**
	 * Comma-separated list of prefixes. The empty default splits to a single empty entry, which
	 * the loop skips, so nothing is excluded.
	 */
	private String excluedPrefix = "";
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest) request;
		if(isExclude(req)){
			request.setAttribute("shiroFilter.FILTERED", Boolean.TRUE);
		}
		super.doFilter(request, response, filterChain);
	}

	private boolean isExclude(HttpServletRequest req) {
		// Split on every request. With "/static,/open", the URI "/static/a.js" matches.
		// getRequestURI includes the context path, so each prefix must include it too.
		String[] arr = excluedPrefix.split(",");
		for(String exclude : arr){
			// 空前缀会匹配所有请求，跳过
			if(!exclude.isEmpty() && req.getRequestURI().startsWith(exclude)){
				return true;
			}
		}
		return false;
	}

	public String getExcluedPrefix() {
		return excluedPrefix;
	}

	public void setExcluedPrefix(String excluedPrefix) {
		this.excluedPrefix = excluedPrefix;
	}
	
	
}
