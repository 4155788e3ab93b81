/*
 * Blocks JSON request bodies that hold quote characters inside values or HTML tags by throwing
 * IllegalCharException with a translated message. Otherwise it passes a JsonBodyRequestWrapper
 * down the chain. Excluded URIs and non-JSON requests go through untouched, using the same
 * whole-token exclusion match as isExcluded.
 */
package com.dorbelia.dove.web.filter;

import com.dorbelia.dove.common.exception.IllegalCharException;
import com.dorbelia.dove.common.i18n.TranslatorHelper;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.util.HTMLSpirit;
import com.dorbelia.dove.web.JsonBodyRequestWrapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class IllegalCharBodyFilter implements Filter{

	protected final static LogHelper logger = LogHelper.getLogger(IllegalCharBodyFilter.class);
	public final String IllegalCharStr = "{}'\"";
	
	private String excludes;
	
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		String contentType = httpServletRequest.getContentType();
		
		//判断用户输入是否非法字符，例如 单引号'
		if(contentType != null && contentType.startsWith("application/json")){
			if(isExcluded(excludes, httpServletRequest.getRequestURI())){
				chain.doFilter(request, response);
				return;
			}
			JsonBodyRequestWrapper jsonBodyRequestWrapper = new JsonBodyRequestWrapper(httpServletRequest);
			String requestBodyJsonStr = jsonBodyRequestWrapper.getBodyStr();
			
			//尝试URL解码，失败则保留原文
			try {
				// Decoding turns '+' into a space and %xx into characters; a malformed escape
				// throws, and the raw body is kept. The decoded text is used only for the checks
				// below; the wrapper passed on is unaffected.
				requestBodyJsonStr = URLDecoder.decode(requestBodyJsonStr, "UTF-8");
			} catch (Exception e) {
			}
			
			// Matches quotes with a neighbour on each side that is not {, }, :, ',' or ']'. In
			// "name":"us'er1" it finds "s'e", while quotes beside structural characters do not
			// match. '[' and whitespace are not in that set, so ["a"] or { "a": 1 } also match.
			String s = "([^{}:,\\]]['\"]+[^{}:,\\]])";

			Pattern p = Pattern.compile(s);

			Matcher matcher = p.matcher(requestBodyJsonStr);
			if (matcher.find()) {
				logger.getBuilder().error("字符串参数："+requestBodyJsonStr+",非法字符："+matcher.group());
				throw new IllegalCharException(TranslatorHelper.getText("您输入了非法字符，请检查修改后再操作，谢谢您的配合！"));
			}
			// If stripping tags changes the text, the body is treated as containing HTML and
			// rejected.
			String str = requestBodyJsonStr;//整个请求体去掉html标签后有变化，则含有html
			String result = HTMLSpirit.delHTMLTag(str);
			String original = str;
			if(original == null){
				original = "";
			}
			if(!result.equals(original)){
				logger.getBuilder().error("字符串参数："+requestBodyJsonStr+",非法字符："+str);
				throw new IllegalCharException(TranslatorHelper.getText("您输入了非法字符，请检查修改后再操作，谢谢您的配合！"));
			}
			
			chain.doFilter(jsonBodyRequestWrapper, response);
		}else{
			chain.doFilter(request, response);
		}
	}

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
			from = idx + 1;
		}
		return false;
	}

	private static boolean isDelimiter(char c) {
		return !(Character.isLetterOrDigit(c) || "/-._~%".indexOf(c) >= 0);
	}

	@Override
	public void init(FilterConfig conf) throws ServletException {
		excludes = conf.getInitParameter("excludes");

	}
	
	/**
	 * Runs the pattern against a sample string; only the last assignment, "[{},{},{}]", is tested,
	 * and it contains no quotes, so nothing is found.
	 */
	public  static void main(String[] args) {
		String str = "{\"i'd\":1,\"list\":[{\"id\":2,\"name\":\"us'er1\"},{\"id\":3,\"name\":\"user2\"}],\"name\":\"group\"}";
		
		str = "[{},{},{}]";

		String s = "([^{}:,\\]]['\"]+[^{}:,\\]])";

		Pattern p = Pattern.compile(s);

		Matcher matcher = p.matcher(str);
		if (matcher.find()) {
			System.out.println("字符串参数："+str+",非法字符："+matcher.group());
			throw new IllegalCharException(TranslatorHelper.getText("您输入了非法字符，请检查修改后再操作，谢谢您的配合！"));
		}
	}

}
