/*
 * Exercises the deployed app's admin endpoints over HTTP, mostly from sessions signed in through
 * Web.signedIn. It covers runtime logger levels, per-URI call statistics, the script console and
 * config updates. It also covers the batch endpoint /__f.do, the filters that refuse markup and
 * quotes in parameters and JSON bodies, the access rules for anonymous and AJAX callers, and the
 * upload view. Each test builds its own Web client, so cookies never carry over between tests.
 */
package com.dorbelia.dove.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.support.Web;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpOptions;
import org.junit.Test;

/**
 * Log levels, call statistics, the script console, config refresh, combined requests, illegal characters,
 * access control and views against the war in Tomcat, as web.xml joins it.
 */
public class WebAppIT {

    /**
     * Header that marks a request as AJAX. With the value XMLHttpRequest, protected URIs answer
     * with JSON or a 401 instead of a login redirect, as accessControl shows.
     */
    private static final String XHR = "X-Requested-With";

    /**
     * Encodes text as UTF-8 for a query string. For example, 1+2 becomes 1%2B2; left raw, the plus
     * would be read as a space.
     */
    private static String q(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void loggerLevelsAtRunTime() throws Exception {
        Web web = Web.signedIn();
        assertEquals("success", web.get("/config/logger/set?name=com.it.sample&level=DEBUG").body);
        JSONArray loggers = JSON.parseArray(web.get("/config/logger/list").body);
        // contains compares parsed JSON objects, so the key order in the server's answer does not
        // matter.
        assertTrue(loggers.contains(JSON.parseObject("{\"name\":\"com.it.sample\",\"level\":\"DEBUG\"}")));
        // A missing parameter is answered with a plain-text message rather than an error status.
        assertEquals("logger name is required", web.get("/config/logger/set?level=DEBUG").body);
        assertEquals("logger level is required", web.get("/config/logger/set?name=com.it.sample").body);
    }

    @Test
    public void apiStatisticsCountEachServedUri() throws Exception {
        Web web = Web.signedIn();
        web.get("/config/logger/list");
        web.get("/config/logger/list");
        for (Object entry : JSON.parseArray(web.get("/config/api/list").body)) {
            JSONObject api = (JSONObject) entry;
            // Statistics are keyed by the full path including the /dove context path, while
            // requests use paths relative to BASE.
            if (api.getString("name").equals("/dove/config/logger/list")) {
                // At least two, not exactly two, because other tests against the same server may
                // also have called this URI.
                assertTrue(api.getIntValue("callCount") >= 2);
                // The total time over all calls can never be below the time of the longest single
                // call.
                assertTrue(api.getLongValue("totalCost") >= api.getLongValue("longestCost"));
                return;
            }
        }
        throw new AssertionError("/dove/config/logger/list not counted");
    }

    @Test
    public void scriptConsoleAndConfigRefresh() throws Exception {
        Web web = Web.signedIn();
        assertEquals("3", web.get("/config/scripts/run?scripts=" + q("1+2")).body);
        // scripts reach no Java class
        assertEquals(500, web.get("/config/scripts/run?scripts=" + q("java.lang.System.getProperty('user.dir')")).status);
        assertEquals(500, web.get("/config/scripts/run?scripts=" + q("new java.io.File('/')")).status);
        // non-ASCII parameters are read as UTF-8, in a query string and in a form body
        assertEquals("2", web.get("/config/scripts/run?scripts=" + q("\"中文\".length")).body);
        // Web.post sends the form with no charset, so this checks that the server decodes bodies
        // as UTF-8 by default. The two-character string must yield a length of 2 in both forms.
        assertEquals("2", web.post("/config/scripts/run", "scripts", "\"中文\".length").body);
        assertEquals("success", web.get("/config/updateConfig?key=appName&value=x").body);
    }

    @Test
    public void combinedRequests() throws Exception {
        Web web = Web.signedIn();
        // Three items: a POST that sets a level, a GET that lacks the level, and an item with no
        // uri at all.
        String items = "[{\"uri\":\"/config/logger/set\",\"method\":\"post\",\"data\":{\"name\":\"com.it.combined\",\"level\":\"WARN\"}},"
                + "{\"uri\":\"/config/logger/set\",\"method\":\"get\",\"data\":{\"name\":\"com.it.other\"}},"
                + "{\"method\":\"get\",\"data\":{}}]";
        // The items travel as the form field data. The answer's data array holds one result per
        // item, in the same order.
        JSONArray results = JSON.parseObject(web.post("/__f.do", "data", items).body).getJSONArray("data");
        assertEquals("success", results.getJSONObject(0).getString("data"));
        assertEquals(200, results.getJSONObject(0).getIntValue("code"));
        assertTrue(results.getJSONObject(0).containsKey("execTime"));
        assertEquals(200, results.getJSONObject(1).getIntValue("code"));
        assertEquals("an item gets no parameter of the one before", "logger level is required", results.getJSONObject(1).getString("data"));
        // The item without a uri fails on its own, with code 500 and the text execute error, while
        // the items before it still succeed.
        assertEquals("execute error", results.getJSONObject(2).getString("data"));
        assertEquals(500, results.getJSONObject(2).getIntValue("code"));

        // Blank data, and JSON that is not an array, each yield a one-element array carrying the
        // error.
        assertEquals("[{\"code\":500,\"data\":\"data param is blank\"}]", web.post("/__f.do", "data", "").body);
        assertEquals("[{\"code\":500,\"data\":\"data param is null\"}]", web.post("/__f.do", "data", "{\"x\":1}").body);

        // the body filter lets /__f.do through; the carried body is checked by the interceptor per item
        String html = "{\"data\":[{\"uri\":\"/config/api/list\",\"reqType\":\"application/json\",\"data\":{\"a\":\"<b>x</b>\"}}]}";
        // Here the whole batch is a JSON body. The item's reqType makes its own data the JSON body
        // of the inner request, and that body is what gets refused.
        JSONObject refused = JSON.parseObject(web.postJson("/__f.do", html).body).getJSONArray("data").getJSONObject(0);
        assertEquals(500, refused.getIntValue("code"));
        // the filters mapped on an item's URI guard it: the body filter refuses a stray quote
        String quote = "{\"data\":[{\"uri\":\"/config/api/list\",\"reqType\":\"application/json\",\"data\":{\"a\":\"it's\"}}]}";
        assertEquals(500, JSON.parseObject(web.postJson("/__f.do", quote).body).getJSONArray("data").getJSONObject(0).getIntValue("code"));
        String clean = "{\"data\":[{\"uri\":\"/config/api/list\",\"reqType\":\"application/json\",\"data\":{\"a\":\"x\"}}]}";
        // The same item without the forbidden characters passes, which shows the 500s above come
        // from the content alone.
        assertEquals(200, JSON.parseObject(web.postJson("/__f.do", clean).body).getJSONArray("data").getJSONObject(0).getIntValue("code"));
    }

    @Test
    public void illegalCharactersAreRefused() throws Exception {
        Web web = Web.signedIn();
        assertEquals(200, web.get("/config/logger/set?name=com.it.ok&level=INFO").status);
        // A script tag in a query parameter is refused with status 500, while the same call with a
        // plain name passes.
        assertEquals(500, web.get("/config/logger/set?level=INFO&name=" + q("<script>x</script>")).status);
        // JSON bodies are checked as well: both markup and a single quote are refused.
        assertEquals(500, web.postJson("/config/api/list", "{\"a\":\"<b>x</b>\"}").status);
        assertEquals(500, web.postJson("/config/api/list", "{\"a\":\"it's\"}").status);
        assertEquals(200, web.postJson("/config/api/list", "{\"a\":\"x\"}").status);
    }

    @Test
    public void accessControl() throws Exception {
        Web anonymous = new Web();
        // An anonymous AJAX call gets a JSON refusal with code -1 instead of a redirect.
        JSONObject denied = JSON.parseObject(anonymous.get("/config/api/list", XHR, "XMLHttpRequest").body);
        assertEquals(-1, denied.getIntValue("code"));
        assertEquals("未登录或缺少访问权限", denied.getString("desc"));
        assertEquals(302, anonymous.get("/config/api/list").status);
        assertTrue(anonymous.header("Location").startsWith(Web.BASE + "/login"));

        // /itest/public and paths below it are open to anonymous callers.
        assertEquals("public", anonymous.get("/itest/public").body);
        assertEquals("public", anonymous.get("/itest/public/x").body);
        // An OPTIONS request passes without a session and gets status 200.
        assertEquals(200, anonymous.send(new HttpOptions(Web.BASE + "/config/api/list")).status);
        // an excluded prefix skips Shiro: not found instead of sent to login
        assertEquals(404, anonymous.get("/static/missing.css").status);

        // /app/data follows a different rule: an anonymous AJAX call gets a 401 with its own desc,
        // and a plain call gets a 302.
        assertEquals(401, anonymous.get("/app/data", XHR, "XMLHttpRequest").status);
        assertEquals("缺少访问权限", JSON.parseObject(anonymous.body).getString("desc"));
        assertEquals(302, anonymous.get("/app/data").status);
    }

    @Test
    public void viewsGetTheUploadPageWithP3p() throws Exception {
        // get returns the same Web instance, so web holds the upload page's response.
        Web web = Web.signedIn().get("/upload");
        // The page must embed the configured file-server URL; on failure, the assertion prints the
        // page body.
        assertTrue(web.body, web.body.contains("file server: http://127.0.0.1:8083"));
        assertTrue(web.header("P3P").startsWith("policyref="));
    }
}
