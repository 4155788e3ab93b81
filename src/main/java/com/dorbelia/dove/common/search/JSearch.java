/*
 * Declares the search operations the program relies on: paged SQL-style queries and aggregations,
 * category facets, document indexing and deletion, index and mapping administration, text
 * analysis, hot-search counting and suggestions, and user-dictionary updates.
 */
package com.dorbelia.dove.common.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.plugin.Page;

import java.io.IOException;
import java.util.List;

public interface JSearch {

	Page find(String sql,Page page);
	
	JSONObject findAggregation(String sql,Page page);
	/**
	 * Category查询
	 * @param category 分类名称
	 * @param query 查询字符串
	 * @param resultSize 每组返回结果个数
	 */
	JSONArray findCategory(String category,String query,int resultSize);
	
	/**
	 * Two indexing overloads exist: this one takes the fields to count, while the other takes an
	 * explicit index name.
	 */
	void indexing(String type, String id, String text,List<String> statisticFields);


	
	void addProperty(String type ,String name,String fieldType,String analyzer );

	boolean addIndex(String index);

	boolean deleteIndex(String index);

	boolean deleteDoc(String type, String id,List<String> statisticFields);

	void indexing(String index, String type, String id, String text);

	void addDynamicMappingTemplate(String type, String name, String pattern, String analyzer) throws IOException;
	/**
	 * 
	 * @param text 需要分析的字符串
	 * @param analyzer 分析器name，为空时返回空列表
	 * @return 分析结果
	 */
	List<String> analyze(String text, String analyzer);
	/**
	 * 查询相关查询
	 */
	List<String> moreLikeThis(MoreLikeParam param);
	/**
	 * 热词记录
	 */
	int logSearchText(String text);
	/**
	 * 热词统计
	 */
	List<JSONObject> listHotSearch(int size);
	/**
	 * 查询提示
	 */
	List<String> suggest(String text, int count);

	void addWordToUserDic(String word);
	void deleteWordFromUserDic(String word);
	boolean delete(String index, String type, String id);
}
