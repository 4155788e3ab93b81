/*
 * Exercises DefaultJSearch against a local search node, with raw HTTP calls used only to reset,
 * refresh and inspect the index. products() rebuilds dove_index once per class with product
 * documents, indexing brand and city as statistic fields whose value counts feed findCategory. The
 * tests share that index, so each write is followed by a refresh before the next search can see
 * it.
 */
package com.dorbelia.dove.common.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.common.search.impl.DefaultJSearch;
import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.support.Channel;
import com.dorbelia.dove.support.DoveContext;
import com.dorbelia.dove.util.ReflectHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** DefaultJSearch against the Elasticsearch 2.4.6 node with elasticsearch-sql (index dove_index). */
public class SearchTest {

    /**
     * Fields whose values are counted per document; they are passed to each indexing and deleteDoc
     * call so the counts follow adds and deletes.
     */
    private static final List<String> STATISTIC_FIELDS = Arrays.asList("brand", "city");
    private final JSearch search = DoveContext.bean(JSearch.class);

    private static String http(String method, String path) throws IOException {
        // Uses the HTTP port, while the test of a node that is down gives DefaultJSearch a
        // transport address on port 9300.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9200" + path).openConnection();
        connection.setRequestMethod(method);
        try {
            return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException notFound) {
            return "";
        }
    }

    private static void refresh() throws IOException {
        http("POST", "/dove_index/_refresh");
    }

    @BeforeClass
    public static void products() throws IOException {
        // Removes the index left by an earlier run so the counts start from the documents below.
        http("DELETE", "/dove_index");
        JSearch search = DoveContext.bean(JSearch.class);
        assertTrue(search.addIndex("dove_index"));
        // Called twice to show that adding an index that exists still reports true.
        assertTrue(search.addIndex("dove_index"));
        // Waits up to 30 seconds until the new index can take writes.
        http("GET", "/_cluster/health/dove_index?wait_for_status=yellow&timeout=30s");
        search.indexing("product", "1", "{\"name\":\"red phone\",\"brand\":\"apple\",\"city\":\"paris\"}", STATISTIC_FIELDS);
        search.indexing("product", "2", "{\"name\":\"blue phone case\",\"brand\":\"apple\",\"city\":\"rome\"}", STATISTIC_FIELDS);
        search.indexing("product", "3", "{\"name\":\"green lamp\",\"brand\":\"ikea\",\"city\":\"paris\"}", STATISTIC_FIELDS);
        // Indexed with an empty body; the apple count of 2 checked later comes from documents 1
        // and 2 alone.
        search.indexing("product", "4", "", STATISTIC_FIELDS);
        refresh();
    }

    @Test
    public void findsPagesWithHighlightAndAggregates() {
        Page<JSONObject> page = new Page<JSONObject>();
        page.setPageSize(1);
        // Page size 1 and page 2 give the second of the two hits, while the total stays 2.
        page.setCurrentPage(2);
        // The HIGHLIGHT hint wraps the matched term in <em> in the returned name.
        search.find("select /*! HIGHLIGHT(name) */ * from dove_index/product where name = matchQuery('phone')", page);
        assertEquals(2, page.getTotalResult());
        assertEquals(1, page.result.size());
        assertTrue(page.result.get(0).getString("name").contains("<em>phone</em>"));
        // Either hit can come second, since the order follows the score.
        assertTrue(Arrays.asList("1", "2").contains(page.result.get(0).getString("_id")));

        JSONObject aggregations = search.findAggregation("select brand, count(*) from dove_index/product group by brand", new Page());
        JSONArray buckets = aggregations.getJSONObject("brand").getJSONArray("buckets");
        // Buckets come sorted by count, so apple (2) leads ikea (1).
        assertEquals("apple", buckets.getJSONObject(0).getString("key"));
        assertEquals(2, buckets.getJSONObject(0).getIntValue("doc_count"));
    }

    private JSONArray brandValues() throws IOException {
        refresh();
        // Finds the statistic field that holds the value "apple" and returns up to 5 of that
        // field's values with their totals.
        JSONArray categories = search.findCategory("product", "apple", 5);
        assertEquals(1, categories.size());
        assertEquals("brand", categories.getJSONObject(0).getString("name"));
        return categories.getJSONObject(0).getJSONArray("values");
    }

    @Test
    public void categoriesFromTheStatisticsAndDocumentsDeleted() throws IOException {
        // Values are ordered by total: apple with 2 ahead of ikea.
        JSONArray values = brandValues();
        assertEquals("apple", values.getJSONObject(0).getString("value"));
        assertEquals(2, values.getJSONObject(0).getIntValue("total"));
        assertEquals("ikea", values.getJSONObject(1).getString("value"));

        search.indexing("product", "9", "{\"name\":\"old lamp\",\"brand\":\"apple\"}", STATISTIC_FIELDS);
        // Document 9 with brand apple raises the count from 2 to 3, and deleteDoc with the same
        // fields lowers it back to 2.
        assertEquals(3, brandValues().getJSONObject(0).getIntValue("total"));
        assertTrue(search.deleteDoc("product", "9", STATISTIC_FIELDS));
        assertEquals(2, brandValues().getJSONObject(0).getIntValue("total"));

        // an analyzed field counts each of its words, as the index analyzes it
        search.indexing("product", "8", "{\"tag_ana_ch\":\"red lamp\"}", Arrays.asList("tag_ana_ch"));
        refresh();
        // The field is reported as "tag", without its "_ana_ch" suffix.
        assertEquals("tag", search.findCategory("product", "lamp", 5).getJSONObject(0).getString("name"));
        // "size" "12" and "size1" "2" read alike run together, and are counted apart
        search.indexing("product", "7", "{\"size\":\"12\",\"size1\":\"2\"}", Arrays.asList("size", "size1"));
        refresh();
        // Searching "12" finds the size field, whose value 12 has a total of 1 and is not merged
        // with size1's 2.
        JSONArray sizes = search.findCategory("product", "12", 5);
        assertEquals("size", sizes.getJSONObject(0).getString("name"));
        assertEquals(1, sizes.getJSONObject(0).getJSONArray("values").getJSONObject(0).getIntValue("total"));

        // This overload names the index and type and passes no statistic fields.
        search.indexing("dove_index", "note", "n1", "{\"text\":\"hello\"}");
        assertTrue(http("GET", "/dove_index/note/n1").contains("\"found\":true"));
        assertTrue(search.delete("dove_index", "note", "n1"));
        // A second delete of the same document reports false, as it is gone.
        assertFalse(search.delete("dove_index", "note", "n1"));
    }

    @Test
    public void analyzesWithAnAnalyzerOnly() {
        // The standard analyzer lowercases and splits on the space.
        assertEquals(Arrays.asList("red", "phone"), search.analyze("Red Phone", "standard"));
        // An empty analyzer name gives no tokens.
        assertTrue(search.analyze("Red Phone", "").isEmpty());
    }

    @Test
    public void hotSearchesAndSuggestions() throws IOException {
        // logSearchText returns the text's count after logging it; the refresh is needed before
        // the second call sees the first entry and returns 2.
        assertEquals(1, search.logSearchText("phone case"));
        refresh();
        assertEquals(2, search.logSearchText("phone case"));
        assertEquals(1, search.logSearchText("lamp"));
        refresh();
        List<JSONObject> hot = search.listHotSearch(5);
        assertEquals("phone case", hot.get(0).getString("text"));
        assertEquals(2, hot.get(0).getIntValue("count"));
        // Two distinct texts were logged, so there are two entries, the more frequent first.
        assertEquals(2, hot.size());
        // Suggestions complete the prefix from logged texts, and "lamp" does not start with "pho".
        assertEquals(Arrays.asList("phone case"), search.suggest("pho", 3));
    }

    @Test
    public void mappingTemplatesDictionaryWordsAndIndexDeletion() throws Exception {
        // With a null analyzer the template maps *_code fields of type coded as not_analyzed.
        search.addDynamicMappingTemplate("coded", "codes", "*_code", null);
        String mapping = http("GET", "/dove_index/_mapping/coded");
        assertTrue(mapping, mapping.contains("\"match\":\"*_code\"") && mapping.contains("not_analyzed"));
        search.addDynamicMappingTemplate("worded", "words", "*_words", "whitespace");
        assertTrue(http("GET", "/dove_index/_mapping/worded").contains("\"analyzer\":\"whitespace\""));

        // Channel.messages collects 2 messages published on ansj_term while the lambda runs; the
        // empty word publishes none, so the two are the add and the delete of dove.
        assertEquals(Arrays.asList("u:c:dove", "u:d:dove"), Channel.messages("ansj_term", 2, () -> {
            search.addWordToUserDic("dove");
            search.addWordToUserDic("");
            search.deleteWordFromUserDic("dove");
        }));

        // deleteIndex refuses here, and the index is still served afterwards.
        assertFalse("only under a debugger", search.deleteIndex("dove_index"));
        assertTrue(http("GET", "/dove_index").contains("dove_index"));
    }

    @Test
    public void aNodeThatIsDownIsReported() throws Exception {
        DefaultJSearch down = new DefaultJSearch();
        // The fields are set by reflection where configuration would set them, and
        // afterPropertiesSet then builds the client.
        ReflectHelper.setValueByFieldName(down, "enableSearch", true);
        // No node answers at this address, so the first query fails.
        ReflectHelper.setValueByFieldName(down, "searchServers", "127.0.0.2:9300");
        ReflectHelper.setValueByFieldName(down, "esClusterName", "es-local");
        ReflectHelper.setValueByFieldName(down, "index", "dove_index");
        down.afterPropertiesSet();
        try {
            down.find("select * from dove_index/product", new Page());
            fail("a node that is down answered");
        } catch (RuntimeException e) {
            // The connection failure comes out as a RuntimeException with this fixed message.
            assertEquals("连接es服务失败", e.getMessage());
        }
    }
}
