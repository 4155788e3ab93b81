/*
 * Contract for an application name and key-based text lookup, optionally with arguments.
 */
package com.dorbelia.dove.common.i18n;

public interface Translator {

	public String getAppName();
	
	public String getText(String key);

	public String getText(String key, String... args);

}
