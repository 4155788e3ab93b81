/*
 * Holds full-text query parts in a list and named filter values in a map, for building a search
 * request.
 */
package com.dorbelia.dove.common.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  ana_ch: 中文分析的
 *  ana_en: 英文分析的
 *
 */
public class SearchParam {

	private List<String> fulltextParts=new ArrayList<>();
	private Map<String,Object> filters=new HashMap<>();
	
	public void addFullText(String text){
		fulltextParts.add(text);
	}
	public void addFullTexts(List<String> texts){
	}
}
