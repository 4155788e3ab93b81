/*
 * Collects the state of a failed request into one JSON object with the keys "error-id", "msgData"
 * and "stackTrace". Headers, parameters, cookies, URL, requested session id and every session
 * attribute are serialized with fastjson into "msgData", and the throwable's full stack trace is
 * stored as text.
 */
package com.dorbelia.dove.web.exception;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.common.log.LogHelper;

import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ErrorReportAgent {

	private static LogHelper logHelper = LogHelper.getLogger(ErrorReportAgent.class);
	
	
	public static void report(UUID msgId,HttpServletRequest request,Throwable ex){
		JSONObject params=new JSONObject();
		params.put("error-id", msgId.toString());
		
		// 请求信息
		JSONObject requestData = new JSONObject();
		Map paramMap = request.getParameterMap();
		Enumeration headerNames = request.getHeaderNames();
		JSONObject headers = new JSONObject();
		while(headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			headers.put(key, request.getHeader(key));
		}
		// Headers go in as one string prefixed "headers=" rather than as a nested JSON object; the
		// session attributes are stored the same way further down.
		requestData.put("headers", "headers=" + headers.toJSONString());
		requestData.put("paramMap", paramMap);
		requestData.put("cookies", JSONArray.toJSONString(request.getCookies()));
		requestData.put("requestUrl", request.getRequestURL());
		requestData.put("sessionId", request.getRequestedSessionId());
		// The no-argument getSession() creates a session when the request has none, so gathering
		// this data can start a new session.
		Enumeration sessionAttrNames = request.getSession().getAttributeNames();
		JSONObject sessionAttrData = new JSONObject();
		while(sessionAttrNames.hasMoreElements()) {
			String key = (String) sessionAttrNames.nextElement();
			// Each attribute is stored as its JSON text; if fastjson throws while serializing one,
			// the raw object is stored instead and the loop goes on to the next attribute.
			try {
				sessionAttrData.put(key, JSONObject.toJSONString(request.getSession().getAttribute(key)));
			} catch (Exception e) {
				sessionAttrData.put(key, request.getSession().getAttribute(key));
			}
		}
		requestData.put("sessionAttrData", "sessionAttrData=" + sessionAttrData.toJSONString());
		params.put("msgData", requestData.toJSONString());
		
		params.put("stackTrace", ExceptionUtils.getStackTrace(ex));
	}
}
