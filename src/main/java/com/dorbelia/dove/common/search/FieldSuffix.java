/*
 * Shared field-name suffix constants; the private constructor keeps these two the only instances.
 */
package com.dorbelia.dove.common.search;

public class FieldSuffix {

	private String text;
	
	private FieldSuffix(String text){
		this.text=text;
	}
	
	public String getText() {
		return text;
	}

	public static FieldSuffix ana_en=new FieldSuffix("_ana_en");
	public static FieldSuffix ana_ch=new FieldSuffix("_ana_ch");
	
}
