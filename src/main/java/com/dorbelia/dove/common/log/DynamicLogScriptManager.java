/*
 * Process-wide registry of script text keyed by "logger:method", stored in a synchronized map;
 * setLogScript builds the key, while getScript expects the caller to pass it already joined.
 */
package com.dorbelia.dove.common.log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DynamicLogScriptManager {

	private static Map<String, String> scriptsMap = Collections.synchronizedMap(new HashMap<String, String>());

	public static final String Logger_Method_Sperator = ":";
	/**
	 * 设置在线脚本
	 * 
	 * @param logger
	 * @param method
	 * @param scripts
	 */
	public static void setLogScript(String logger, String method, String scripts) {
		// A later call for the same pair replaces the earlier script.
		scriptsMap.put(logger + Logger_Method_Sperator + method, scripts);
	}


	/**
	 * 获取脚本
	 * 
	 * @param key logger:method
	 * @return
	 */
	public static String getScript(String key) {
		return scriptsMap.get(key);
	}

}
