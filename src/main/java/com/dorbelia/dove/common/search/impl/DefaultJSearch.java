/*
 * Runs search against an Elasticsearch cluster by two routes: SQL strings go over HTTP to the
 * `_sql` endpoint, either on a cluster node or through a proxy URL, while writes, gets, deletes,
 * index administration and analysis go through a transport client. Reads flow from find,
 * findAggregation or findCategory into execSql, and the returned JSON is cut down to hits or
 * aggregation buckets. Indexing and deleting documents also keep counters per (type, field, value)
 * in a statistics type, which findCategory aggregates later. A HotSearch type holds counts of
 * search texts. afterPropertiesSet must run before any other method, because it creates client and
 * searchDao.
 */
package com.dorbelia.dove.common.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.cache.CacheService;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.common.search.FieldSuffix;
import com.dorbelia.dove.common.search.JSearch;
import com.dorbelia.dove.common.search.MoreLikeParam;
import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.util.JVMUtil;
import com.dorbelia.dove.util.ReflectHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeRequest;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.nlpcn.es4sql.SearchDao;
import org.nlpcn.es4sql.domain.Condition;
import org.nlpcn.es4sql.domain.Query;
import org.nlpcn.es4sql.domain.Where;
import org.nlpcn.es4sql.query.QueryAction;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class DefaultJSearch implements JSearch, InitializingBean {

	private LogHelper logger = LogHelper.getLogger(DefaultJSearch.class);
	/**
	 * When false, afterPropertiesSet returns early and client and searchDao stay null, so every
	 * method that uses them needs this set to true.
	 */
	@Value("${enableSearch:false}")
	private boolean enableSearch;
	/**
	 * Comma-separated host:port transport addresses; execSql reuses only the host part, with HTTP
	 * port 9200.
	 */
	@Value("${searchServers:192.168.1.50:9300,192.168.1.52:9300}")
	private String searchServers;
	/**
	 * When non-empty, execSql sends every SQL query to this base URL, which includes the scheme,
	 * and skips node failover.
	 */
	@Value("${es.searchHttpProxyServer}")
	private String searchHttpProxyServer;
	@Value("${esClusterName:es-local}")
	private String esClusterName;
	/**
	 * The single index used for documents, statistics and hot-search records; overloads that take
	 * an explicit index ignore it.
	 */
	@Value("${esIndex:sample_index}")
	private String index;
	/**
	 * Channel that cacheService publishes user-dictionary changes on.
	 */
	@Value("${esDicChannel:ansj_term}")
	private String esDicChannel;
	@Autowired
	private CacheService cacheService;

	private Client client;

	private final String HotSearchTypeName = "HotSearch";
	private final String StatisticsTypeName = "statistics";

	private List<TransportAddress> transportAddressList;
	/**
	 * Used only to parse SQL for condition logging.
	 */
	private SearchDao searchDao;

	/**
	 * Maps each configured node to the time of its last connect or timeout failure in
	 * milliseconds, where 0 means healthy; insertion order decides which node getAvailableAddress
	 * tries first.
	 */
	private Map<TransportAddress, Long> addressMap = Collections.synchronizedMap(new LinkedHashMap<TransportAddress, Long>());

	public DefaultJSearch() {
	}

	@Override
	public Page find(String sql, Page page) {
		// The caller's SQL must not already contain a limit; for example currentResult 20 and
		// pageSize 10 append " limit 20,10".
		sql += " limit " + page.getCurrentResult() + "," + page.getPageSize();
		JSONObject result = getQueryResult(sql);
		JSONArray hits = result.getJSONArray("hits");
		page.setTotalResult(result.getIntValue("total"));

		// Replaces any earlier result list, so a reused Page holds only this query's hits.
		page.result = new ArrayList<>();
		for (int i = 0; i < hits.size(); i++) {
			JSONObject source = hits.getJSONObject(i).getJSONObject("_source");
			JSONObject highlight = hits.getJSONObject(i)
					.getJSONObject("highlight");
			// Only the first highlight fragment of each field is kept, and it overwrites that
			// field's stored value.
			if (highlight != null) {
				for (String key : highlight.keySet()) {
					Object value = highlight.getJSONArray(key).get(0);
					source.put(key, value);
				}
			}
			source.put("_id", hits.getJSONObject(i).getString("_id"));
			page.result.add(source);
		}

		return page;
	}

	@Override
	public JSONArray findCategory(String category, String text, int limit) {
		String type = index + "/" + StatisticsTypeName;
		String sql = "select  field , sum(total) as tt from " + type
				+ " where type='" + escapeLiteral(category)
				+ "' and _all=matchQuery('" + escapeLiteral(text)
				+ "') group by field order by tt desc limit " + limit;
		JSONArray attrs = getAggregationsResult(sql);
		JSONObject result = new JSONObject();
		if (attrs != null && !attrs.isEmpty()) {

			for (int i = 0; i < attrs.size(); i++) {
				JSONObject jobj = attrs.getJSONObject(i);
				String field = jobj.getString("key");

				String sql2 = "select * , sum(total) as total from " + type
						+ " where field ='" + escapeLiteral(field) + "' and type='"
						+ escapeLiteral(category) + "' group by value order by total desc"
						+ " limit " + limit;
				JSONArray values = getAggregationsResult(sql2);
				JSONArray target = new JSONArray();
				// Reshapes each bucket into {total, value}, with total taken from the sum
				// aggregation's value.
				for (int j = 0; j < values.size(); j++) {
					JSONObject json = new JSONObject();
					json.put("total", values.getJSONObject(j)
							.getJSONObject("total").get("value"));
					json.put("value", values.getJSONObject(j).get("key"));
					target.add(json);
				}
				result.put(field, target);
			}
		} else {
			String sql3 = "select * , sum(total) as tt from " + type
					+ " where field='属于' and value=matchQuery('" + escapeLiteral(text)
					+ "') group by field order by tt desc limit " + limit;
			JSONArray values = getAggregationsResult(sql3);
			result.put("分类", values);
		}

		JSONArray list = new JSONArray();
		// Turns the field→values map into a list of {name, values} objects.
		for (String key : result.keySet()) {
			JSONObject tmp = new JSONObject();
			tmp.put("name", key);
			tmp.put("values", result.get(key));
			list.add(tmp);
		}

		return list;
	}

	private static String escapeLiteral(String value) {
		// A null value passes through and is later concatenated as the text "null".
		if (value == null) {
			return null;
		}
		// Doubles backslashes and single quotes so the value fits inside a quoted SQL literal; for
		// example it's becomes it''s.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// 当前以备份的方式设计es.listTransportAddress
	private TransportAddress getAvailableAddress() {
		// Iteration over a synchronizedMap needs the map's own lock held. Returns the first node
		// whose last failure was 0 or more than 60 s ago: a node that failed at t is skipped at
		// t+30 s and tried again at t+61 s. Returns null when every node failed within the last
		// minute.
		synchronized (addressMap) {
			for (TransportAddress address : addressMap.keySet()) {
				Long lastFailTime = addressMap.get(address);
				if (lastFailTime == 0
						|| (System.currentTimeMillis() - lastFailTime) > 60000) {
					return address;
				}
			}
		}
		return null;
	}

	private String execSql(String sql) {
		// Logging runs before either route, so proxied queries are logged too.
		logSearchCondition(sql);
		if (!StringUtils.isEmpty(searchHttpProxyServer)) {
			return execSqlByProxyServer(sql);
		}
		TransportAddress address = getAvailableAddress();
		if (address == null) {
			throw new RuntimeException("连接es服务失败");
		}
		try {
			URL url = new URL("http://" + address.getHost()
					+ ":9200/_sql?preference=_primary_first&sql="
					+ URLEncoder.encode(sql, "utf8"));
			URLConnection conn = url.openConnection();
			// Both the connect and read timeouts are 4 s; hitting either one counts as a node
			// failure below.
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			InputStream ins = conn.getInputStream();
			// A node is marked healthy again once it returns a response.
			addressMap.put(address, 0l);
			String text = IOUtils.toString(ins, "utf8");
			ins.close();
			return text;
		} catch (ConnectException | SocketTimeoutException ex) {
			// Removing the node before putting it back moves it to the end of the LinkedHashMap
			// order, since a plain put keeps an existing key's position. The retry therefore tries
			// the other nodes first. The recursion stops once getAvailableAddress returns null and
			// the RuntimeException is thrown.
			addressMap.remove(address);
			addressMap.put(address, System.currentTimeMillis());
			return execSql(sql);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private void logSearchCondition(String sql) {
		// Parses the SQL with es4sql and reads the private "query" field by reflection. It
		// collects only top-level Condition name→value pairs, a later duplicate name overwrites an
		// earlier one, and nothing is logged when there are no pairs.
		try {
			QueryAction queryAction = searchDao.explain(sql);
			Where where = ((Query) ReflectHelper.getValueByFieldName(queryAction, "query")).getWhere();
			JSONObject jobj = new JSONObject();
			if (where != null) {
				LinkedList<Where> wheres = where.getWheres();
				for (Where wh : wheres) {
					if (wh instanceof Condition) {
						Condition cond = (Condition) wh;
						jobj.put(cond.getName(), cond.getValue());
					}
				}
			}
			if (!jobj.isEmpty()) {
				logger.getBuilder().tag("proxyServer", searchHttpProxyServer)
						.tag("bi-action-type", "searchCondition")
						.tag("process", "false")
						.tag("bi-action-value",
								"value=" + jobj.toJSONString())
						.info("sql=" + sql);
			}
		} catch (Exception e) {
			// Failures only produce a warning, so logging never stops the query from running.
			logger.getBuilder().warn(
					"log search condition failed,sql=" + sql);
		}
	}

	private String execSqlByProxyServer(String sql) {
		// Has no failover: any error, including a timeout, becomes a RuntimeException.
		try {
			URL url = new URL(searchHttpProxyServer
					+ "/_sql?preference=_primary_first&sql="
					+ URLEncoder.encode(sql, "utf8"));
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			InputStream ins = conn.getInputStream();
			String text = IOUtils.toString(ins, "utf8");
			ins.close();
			return text;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private JSONArray getAggregationsResult(String sql) {
		String text = execSql(sql);
		JSONObject jobj = JSONObject.parseObject(text);
		// Takes the first aggregation of the response, so queries should produce a single
		// top-level aggregation such as one group by; returns its buckets array.
		JSONObject aggregations = (JSONObject) jobj.getJSONObject(
				"aggregations").values().iterator().next();
		JSONArray buckets = aggregations.getJSONArray("buckets");
		return buckets;
	}

	private JSONObject getQueryResult(String sql) {
		String text = execSql(sql);
		JSONObject jobj = JSONObject.parseObject(text);
		// The hits object holds both "total" and the "hits" array that find reads.
		JSONObject result = jobj.getJSONObject("hits");
		return result;
	}

	@Override
	public void indexing(String type, String id, String text,
			List<String> statisticFields) {
		if (StringUtils.isEmpty(text)) {
			return;
		}
		GetResponse resp = client.prepareGet(index, type, id).get();
		boolean exist = resp.isExists();
		client.prepareIndex(index, type, id).setSource(text).get();

		if (exist) {
			Map<String, Object> old = resp.getSource();
			removeStatistics(type, old, statisticFields);
		}
		JSONObject jobj = JSON.parseObject(text);
		try {
			for (String key : jobj.keySet()) {
				if (!statisticFields.contains(key)) {
					continue;
				}
				// For a key such as title_ana_ch whose tokens are [a, b], the counters for (type,
				// title, a) and (type, title, b) are each incremented. A token that appears twice
				// is counted twice. Other keys count their raw value.
				if (key.endsWith(FieldSuffix.ana_ch.getText())) {
					List<String> tokens = this.analyzeField(key,
							jobj.getString(key));
					// replace strips every occurrence of the suffix, not only the trailing one.
					key = key.replace(FieldSuffix.ana_ch.getText(), "");
					for (String token : tokens) {
						updateStatistic(type, key, token);
					}
				} else {
					updateStatistic(type, key, jobj.get(key));
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void indexing(String index, String type, String id, String text) {
		if (StringUtils.isEmpty(text)) {
			return;
		}
		client.prepareIndex(index, type, id).setSource(text).get();

	}

	@Override
	public void addProperty(String type, String name, String fieldType,
			String analyzer) {

	}

	@Override
	public boolean addIndex(String index) {
		IndicesAdminClient indicesAdminClient = client.admin().indices();
		boolean exist = indicesAdminClient.prepareExists(index).get()
				.isExists();
		if (exist) {
			return true;
		}

		CreateIndexResponse resp = indicesAdminClient
				.prepareCreate(index)
				.addAlias(new Alias(index + "_alias"))
				.get();
		return resp.isAcknowledged();
	}

	@Override
	public void addDynamicMappingTemplate(String type, String name,
			String pattern, String analyzer) throws IOException {
		IndicesAdminClient indicesAdminClient = client.admin().indices();
		XContentBuilder builder = XContentFactory.jsonBuilder();
		builder.startObject().field("dynamic_templates").startArray()
				.startObject().field(name).startObject().field("match", pattern)
				.field("match_mapping_type", "string").field("mapping");
		if (analyzer == null) {
			builder.startObject().field("index", "not_analyzed")
					.field("type", "string").endObject();
		} else {
			builder.startObject().field("type", "string")
					.field("analyzer", analyzer).endObject();
		}

		// Closes, in order, the template body, the array element, the array and the root object.
		builder.endObject().endObject().endArray().endObject();

		indicesAdminClient
				.preparePutMapping(index).setType(type).setSource(builder)
				.get();

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (!enableSearch) {
			return;
		}
		// Sniffing lets the client discover further cluster nodes beyond the listed ones.
		Settings settings = Settings.settingsBuilder()
				.put("cluster.name", esClusterName)
				.put("client.transport.sniff", true).build();
		this.client = TransportClient.builder().settings(settings).build();
		String[] nodes = searchServers.split(",");
		// Each entry must be any text, a colon and 1–5 digits, with only trailing whitespace
		// allowed, which is trimmed from the port. The host must not contain a colon, because only
		// the first two parts of the split are used.
		Pattern p = Pattern.compile("^.+[:]\\d{1,5}\\s*$");
		for (String node : nodes) {
			boolean isIpPort = p.matcher(node).matches();
			if (!isIpPort) {
				throw new IllegalArgumentException("ip 或 port 不合法");
			}

			String[] ipAndPort = node.split(":");
			TransportAddress address = new InetSocketTransportAddress(
					InetAddress.getByName(ipAndPort[0]),
					Integer.parseInt(ipAndPort[1].trim()));
			((TransportClient) this.client).addTransportAddress(address);
			// Every node starts as healthy, in configuration order.
			addressMap.put(address, 0l);
		}

		searchDao = new SearchDao(this.client);
	}

	@Override
	public boolean deleteIndex(String index) {
		// Deletes only when JVMUtil.isDebug() is true; otherwise it returns false without
		// contacting the cluster.
		if (JVMUtil.isDebug()) {
			AdminClient ac = this.client.admin();
			DeleteIndexRequestBuilder de = ac.indices().prepareDelete(index);
			DeleteIndexResponse res = de.execute().actionGet();
			return res.isAcknowledged();
		}
		return false;
	}

	@Override
	public boolean deleteDoc(String type, String id,
			List<String> statisticFields) {
		// The document is read before deletion so its old counters can be subtracted. The method
		// returns true whether or not the document existed.
		GetResponse resp = client.prepareGet(index, type, id).get();
		boolean exist = resp.isExists();
		client.prepareDelete(index, type, id).get();
		if (exist) {
			Map<String, Object> old = resp.getSource();
			removeStatistics(type, old, statisticFields);
		}
		return true;
	}

	private void removeStatistics(String type, Map<String, Object> map,
			List<String> statisticFields) {
		for (String key : map.keySet()) {
			if (!statisticFields.contains(key)) {
				continue;
			}
			if (key.endsWith(FieldSuffix.ana_ch.getText())) {
				List<String> tokens = this.analyzeField(key,
						(String) map.get(key));
				key = key.replace(FieldSuffix.ana_ch.getText(), "");
				for (String token : tokens) {
					removeStatistic(type, key, token);
				}
			} else {
				removeStatistic(type, key, map.get(key));
			}
		}
	}

	@Override
	public List<String> analyze(String text, String analyzer) {
		List<String> result = new ArrayList<String>();
		// A null or empty analyzer returns an empty list without contacting the cluster; cluster
		// errors become a RuntimeException.
		if (StringUtils.isEmpty(analyzer)) {
			return result;
		}
		AnalyzeRequest ar = new AnalyzeRequest();
		if (StringUtils.isNotEmpty(analyzer)) {
			ar.analyzer(analyzer).text(text);
		}
		try {
			AnalyzeResponse resp = client.admin().indices().analyze(ar).get();
			for (AnalyzeResponse.AnalyzeToken token : resp.getTokens()) {
				result.add(token.getTerm());
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 用字段在索引映射中的分析器分析文本
	 */
	private List<String> analyzeField(String field, String text) {
		// Analyzes with the field's mapping in the configured index, so the tokens, duplicates
		// included and in order, match how that field was indexed.
		List<String> result = new ArrayList<String>();
		AnalyzeResponse resp = client.admin().indices()
				.prepareAnalyze(index, text).setField(field).get();
		for (AnalyzeResponse.AnalyzeToken token : resp.getTokens()) {
			result.add(token.getTerm());
		}
		return result;
	}

	private void updateStatistic(String type, String field, Object value) {
		// The id is the JSON array of type, field and the value's string form, for example
		// ["book","author","Ann"]. Values that print the same, such as 1 and "1", share one
		// counter.
		String id = JSON.toJSONString(new String[] { type, field, String.valueOf(value) });// 三者分开写入，不同的组合不共用一条统计
		System.out.println(type + field + value + " for id " + id);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("field", field);
		map.put("value", value);
		GetResponse resp = client.prepareGet(index, StatisticsTypeName,
				id).get();
		// A missing counter starts at 1; an existing one is rewritten with total + 1. The stored
		// total must read back as an Integer.
		if (!resp.isExists()) {
			System.err.println(id + " not found");
			map.put("total", 1);
			client.prepareIndex(index, StatisticsTypeName, id)
					.setSource(map).get();
		} else {
			Integer total = (Integer) resp.getSource().get("total");
			map.put("total", total + 1);
			client.prepareIndex(index, StatisticsTypeName, id)
					.setSource(map).get();

			System.out.println(id + " saved ");
		}

	}

	private void removeStatistic(String type, String field, Object value) {
		String id = JSON.toJSONString(new String[] { type, field, String.valueOf(value) });// 三者分开写入，不同的组合不共用一条统计
		System.out.println(type + field + value + " for id " + id);

		GetResponse resp = client.prepareGet(index, StatisticsTypeName,
				id).get();
		// A missing counter is ignored. An existing one is rewritten with its other fields kept
		// and total lowered by one but never below 0, for example 3 → 2, while 0 stays 0.
		// Documents are kept at zero, so findCategory sums include them.
		if (resp.isExists()) {
			Map<String, Object> map = resp.getSource();
			Integer total = (Integer) resp.getSource().get("total");
			if (total > 0) {
				total = total - 1;
			}
			map.put("total", total);
			client.prepareIndex(index, StatisticsTypeName, id)
					.setSource(map).get();
			System.out.println(id + " saved ");
		}
	}

	@Override
	public List<String> moreLikeThis(MoreLikeParam param) {

		return null;
	}

	@Override
	public int logSearchText(String text) {
		Page page = new Page();
		page = this.find("select * from " + index + "/" + HotSearchTypeName
				+ " where text='" + escapeLiteral(text)+"'", page);
		JSONObject jobj = new JSONObject();
		if (page.result.size() > 0) {
			Map map = (Map) page.result.get(0);
			int count = (int) map.get("count");
			jobj.put("text", text);
			jobj.put("count", ++count);
			String id = (String) map.get("_id");
			client.prepareIndex(index, HotSearchTypeName, id)
					.setSource(jobj.toJSONString()).get();
			return count;
		} else {

			jobj.put("text", text);
			jobj.put("count", 1);
			client.prepareIndex(index, HotSearchTypeName)
					.setSource(jobj.toJSONString()).get();
			return 1;
		}
	}

	@Override
	public List<JSONObject> listHotSearch(int size) {
		Page page = new Page();
		// A size of zero or less falls back to 5. Each entry is a stored record plus its _id,
		// highest count first.
		if (size > 0) {
			page.setPageSize(size);
		} else {
			page.setPageSize(5);
		}
		page = this.find("select * from " + index + "/" + HotSearchTypeName
				+ " order by count desc", page);
		return (List<JSONObject>) page.result;
	}

	@Override
	public List<String> suggest(String text, int count) {
		Page<Map> page = new Page();
		// A count of zero or less falls back to 3. Returns the text of records containing the
		// input as a substring, highest count first, or an empty list.
		if (count > 0) {
			page.setPageSize(count);
		} else {
			page.setPageSize(3);
		}
		page = this.find("select * from " + index + "/" + HotSearchTypeName
				+ " where text like '%" + escapeLiteral(text) + "%' order by count desc", page);
		List<String> result = new ArrayList<>();
		if (!page.result.isEmpty()) {
			for (Map map : page.result) {
				result.add(String.valueOf(map.get("text")));
			}
			return result;
		} else {

			return result;
		}
	}

	@Override
	public void addWordToUserDic(String word) {
		if (StringUtils.isEmpty(word)) {
			return;
		}
		// Publishes the word with the prefix u:c:; deleteWordFromUserDic differs only in using
		// u:d:. Empty words publish nothing.
		cacheService.publish(esDicChannel, "u:c:" + word);
	}

	@Override
	public void deleteWordFromUserDic(String word) {
		if (StringUtils.isEmpty(word)) {
			return;
		}
		cacheService.publish(esDicChannel, "u:d:" + word);
	}

	@Override
	public boolean delete(String index, String type, String id) {
		DeleteResponse resp = client.prepareDelete(index, type, id).get();
		return resp.isFound();
	}

	@Override
	public JSONObject findAggregation(String sql, Page page) {
		// Appends the same limit clause as find and returns the raw aggregations object of the
		// response.
		sql += " limit " + page.getCurrentResult() + "," + page.getPageSize();
		String text = execSql(sql);
		JSONObject jobj = JSONObject.parseObject(text);
		return jobj.getJSONObject("aggregations");
	}

}
