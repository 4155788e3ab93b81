/*
 * Front servlet that owns its own Spring DispatcherServlet and batches several internal calls into
 * one HTTP request. A request whose URI ends with "/__f.do" carries a JSON list of sub-requests,
 * each with uri, method, reqType and data. Each sub-request is replayed through the container's
 * RequestDispatcher using a fresh mock request that copies the caller's cookies, session id and
 * address. The results are collected in input order as {data, code, execTime} and written as
 * {"data":[...]}. Every other request goes to the dispatcher.
 */
package com.dorbelia.dove.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.DispatcherServlet;

public class CombineForwardServlet extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(CombineForwardServlet.class);
	/**
	 * Matched as a suffix of the request URI, so it works under any context path.
	 */
	private static String CF_URI = "/__f.do";
	private static final String DISPATCHER_TYPE = "org.apache.catalina.core.DISPATCHER_TYPE";

	/**
	 * Static, so every instance shares it, and each init replaces it.
	 */
	public static DispatcherServlet dispatcherServlet;

	@Override
	public void init(ServletConfig config) throws ServletException {
		dispatcherServlet = new DispatcherServlet();
		// Initialised with this servlet's ServletConfig, so the dispatcher reads this servlet's
		// init parameters and name.
		dispatcherServlet.init(config);
	}

	private static JSONObject createErrorJSON(String errorMsg,int code) {
		JSONObject jobj = new JSONObject();
		jobj.put("data", errorMsg);
		jobj.put("code", code);
		return jobj;
	}
	/**
	 * Errors that abort the whole batch are written as a one-element array, not wrapped in
	 * {"data":...} like a normal reply.
	 */
	private static void sendGlobalError(String errorMsg, HttpServletResponse resp) throws IOException {
		JSONObject jobj=createErrorJSON(errorMsg,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		JSONArray jarr = new JSONArray();
		jarr.add(jobj);
		resp.getWriter().write( jarr.toJSONString());
	}

	private static JSONObject handleSingleRequest(JSONObject paramObj, HttpServletRequest req,
			HttpServletResponse resp,MockHttpServletRequest mockReq)
			throws ServletException, IOException {
		String uri = paramObj.getString("uri");

		// The thrown exception is caught by the caller and turned into an "execute error" entry
		// for this item.
		if (uri == null) {
			throw new IllegalArgumentException("handleSingleRequest uri is null");
		}
		String reqType = paramObj.getString("reqType");

		mockReq.setRequestURI(uri);

		// "data" must be present. For a JSON request it becomes the raw body, and otherwise each
		// key becomes a request parameter whose value is taken as a string.
		JSONObject param = paramObj.getJSONObject("data");
		if("application/json".equals(reqType)) {
			mockReq.setContentType("application/json");
			mockReq.setCharacterEncoding("UTF-8");
			mockReq.setContent(param.toString().getBytes("UTF-8"));
		}else {
			Set<String> nameSet = param.keySet();
			for (String name : nameSet) {
				mockReq.setParameter(name, param.getString(name));
			}
		}

		String method = paramObj.getString("method");
		// Only "post", in any letter case, gives POST. A missing or other value gives GET.
		if ("post".equalsIgnoreCase(method)) {
			mockReq.setMethod("POST");
		} else {
			mockReq.setMethod("GET");
		}

		MockHttpServletResponse mockRes = new MockHttpServletResponse();
		long t1=System.currentTimeMillis();
		req.getRequestDispatcher(uri).forward(mockReq, mockRes);//经过容器转发，子请求也经过过滤器
		long t2=System.currentTimeMillis();
		JSONObject retObj = new JSONObject();
		// The result holds the sub-response body as text and its status.
		retObj.put("data", mockRes.getContentAsString());
		retObj.put("code", mockRes.getStatus());
		retObj.put("execTime", t2-t1);
		return retObj;
	}

	/**
	 * Appends 4096-char chunks until read reports no more characters, so the whole body is
	 * returned; an empty body gives "".
	 */
	private static String readString(InputStreamReader r) throws IOException {
		StringBuilder buf=new StringBuilder();
		char []bufData=new char[4096];
		while(true) {
			int readLen=r.read(bufData);
			if(readLen<=0) {
				break;
			}
			buf.append(bufData,0,readLen);
		}
		return buf.toString();
	}

	private static boolean handleCombineForwardRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String data = req.getParameter("data");
		// The "data" request parameter takes priority, and the UTF-8 body is read only when that
		// parameter is absent.
		if(data==null) {
			InputStreamReader r=new InputStreamReader(req.getInputStream(),"UTF-8");
			data=readString(r);
		}

		if (data == null) {
			sendGlobalError("data param is null", resp);
			return false;
		}
		// For example, an empty POST body lands here with "data param is blank".
		if (data.length() == 0) {
			sendGlobalError("data param is blank", resp);
			return false;
		}
		data = data.trim();
		logger.info("data:"+data);
		JSONArray paramArr = null;
		// Accepts either {"data":[...]} or a bare array. JSON that fastjson cannot parse throws
		// out of this method without an error reply.
		if (data.startsWith("{")) {
			JSONObject inputJobj = JSON.parseObject(data);
			paramArr = inputJobj.getJSONArray("data");
		} else {
			paramArr = JSON.parseArray(data);
		}
		if (paramArr == null) {
			sendGlobalError("data param is null", resp);
			return false;
		}

		int count = paramArr.size();

		JSONArray resArr = new JSONArray();
		for (int i = 0; i < count; i++) {
			JSONObject paramObj = paramArr.getJSONObject(i);
			String uri = paramObj.getString("uri");
			JSONObject retObj = null;
			//每个子请求各用一个新的请求对象，参数与内容不会带到下一个
			MockHttpServletRequest mockReq = new MockHttpServletRequest(req.getServletContext());
			mockReq.setCharacterEncoding(req.getCharacterEncoding());
			mockReq.setRemoteHost(req.getRemoteHost());
			mockReq.setRemoteAddr(req.getRemoteAddr());
			mockReq.setRequestedSessionId(req.getRequestedSessionId());
			mockReq.setCookies(req.getCookies());
			mockReq.setAttribute(DISPATCHER_TYPE, req.getAttribute(DISPATCHER_TYPE));//tomcat只转发带有分派类型的请求
			try {
				// Failures are caught per item, so one failing sub-request yields an error entry
				// and the rest still run.
				retObj = handleSingleRequest(paramObj, req, resp,mockReq);
			} catch (Exception ex) {
				logger.error("error:"+uri, ex);
				retObj = createErrorJSON("execute error",HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			}
			resArr.add(retObj);
		}
		// The combined reply is written only after every sub-request has finished.
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html");
		JSONObject retObj = new JSONObject();
		retObj.put("data", resArr);
		resp.getWriter().write( retObj.toJSONString());
		return true;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.info("uri:"+req.getRequestURI());
		if (req.getRequestURI().endsWith(CF_URI)) {
			handleCombineForwardRequest(req, resp);
		} else {
			dispatcherServlet.service(req, resp);
		}
	}
}
