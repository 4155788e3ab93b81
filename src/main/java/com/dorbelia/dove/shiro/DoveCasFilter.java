/*
 * After a successful CAS login, stamps a P3P header, links the CAS ticket to the new Shiro session
 * and redirects to the success URL. The link is stored through SessionWatcher, so a later CAS
 * logout message carrying the same tgt can find and end this session. The caller's from parameter
 * is carried through the redirect.
 */
package com.dorbelia.dove.shiro;

import com.dorbelia.dove.shiro.session.SessionWatcher;

import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cas.CasFilter;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DoveCasFilter extends CasFilter {

	@Autowired
	private SessionWatcher sessionWatcher;
	@Override
	protected void issueSuccessRedirect(ServletRequest request, ServletResponse response) throws Exception {
		HttpServletResponse res = (HttpServletResponse)response;
		res.addHeader("P3P", "policyref=\"http://www.policy.example/article-10444.shtml\", CP=\"NOI CURa ADMa DEVa OUR IND PHY UNI COM NAV DEM\"");
		String tgt = request.getParameter("tgt");
		if(StringUtils.isNotEmpty(tgt)){//记录一个cas session和system session的关联，用于cas客户端在收到退出请求的时候找到system session并销毁它
			// The raw Shiro session id is passed; RedisSessionDAO adds its own key prefix when it
			// stores the binding.
			String sid = SecurityUtils.getSubject().getSession().getId().toString();
			sessionWatcher.bindSessionWithCasTicket(sid, tgt);
		}
		String from = request.getParameter("from");
		if(StringUtils.isEmpty(from)){
			from= "";
		}
		// A missing from still yields a trailing "?from=". For example, from "a b" becomes
		// "?from=a+b".
		String url = getSuccessUrl() + "?from=" + URLEncoder.encode(from, "UTF-8");

		// The final true makes the URL context-relative, so the success URL is resolved under the
		// application's context path.
		WebUtils.issueRedirect(request, response, url, null, true);
	}
}
