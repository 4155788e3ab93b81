package com.dorbelia.dove.config;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHelper {

    private final Logger logger = LoggerFactory.getLogger(ConfigHelper.class);

    /**
     * Created during class initialization, so the properties file is read the first time any
     * static member is touched, for example when DoveConfigurer's constructor calls getConfigType.
     */
    private static ConfigHelper configHelper = new ConfigHelper();

    private final String FILEPATH = "config/console.properties";

    private final String GET_CONFIGITEM_PATH = "/config/item/doGet";

    private final String UPDATE_NODE_PATH = "/config/node/doUpdate";

    private final String UPDATE_NODE_ARG_PATH = "/config/node/doUpdateArg";

    private final String APPNAME_KEY = "appName";

    /**
     * A default here survives only if init throws before reaching its assignment. A missing host,
     * branch or app name becomes null. A missing or non-numeric retry value makes parseInt throw,
     * which keeps retryCount 3, sleepSeconds 0 and configType "default".
     */
    private String consoleHost = "";

    private String branch = "";

    private String appName = "";

    private int retryCount = 3;

    private int sleepSeconds = 0;

    private String configType = "default";

    private CloseableHttpClient httpclient = HttpClients.createDefault();

    /**
     * These are the only accepted values for getConfigItem's level; any other non-empty level is
     * blanked before sending.
     */
    private List<String> configLevels = new ArrayList<String>(Arrays.asList("check", "improve", "require"));

    public static ConfigHelper getInstance() {
        return configHelper;
    }

    private ConfigHelper() {
        init();
    }

    private void init() {
        // getResourceAsStream yields null when the file is absent, so load throws and the catch
        // only logs it, leaving every default in place.
        InputStream in = ConfigHelper.class.getClassLoader().getResourceAsStream(FILEPATH);
        Properties p = new Properties();
        try {
            p.load(in);
            in.close();
            String consoleHost = p.getProperty("console.host");
            String branch = p.getProperty("conf.branch");
            String appName = p.getProperty("conf.appName");
            String retryCount = p.getProperty("conf.retry.count");
            String sleepSeconds = p.getProperty("conf.retry.sleep.seconds");
            this.consoleHost = consoleHost;
            this.branch = branch;
            this.appName = appName;
            this.retryCount = Integer.parseInt(retryCount);
            this.sleepSeconds = Integer.parseInt(sleepSeconds);
            this.configType = p.getProperty("conf.type");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static String getConfigType() {
        return getInstance().configType;
    }

    public static String getBranch() {
        return getInstance().branch;
    }

    public String getConfigItem(String key, String defaultValue) {
        return getConfigItem(key, defaultValue, "");
    }

    public String getConfigItem(String key, String defaultValue, String comment) {
        return getConfigItem(key, defaultValue, comment, "");
    }

    /**
     * The appName key is answered from the properties file without a request. Otherwise up to
     * retryCount posts are made, and the first non-null result returns its value field, which is
     * null if the console omits it. With retryCount 3 and sleepSeconds 2, three failures take
     * about 6 seconds, because the sleep also follows the last attempt, and then defaultValue is
     * returned. With retryCount 0 no request is sent at all.
     */
    public String getConfigItem(String key, String defaultValue, String comment, String level) {

        if (APPNAME_KEY.equals(key)) {
            return appName;
        }

        String value = "";

        String url = new StringBuilder("http://").append(consoleHost).append(GET_CONFIGITEM_PATH).toString();
        Map<String, String> args = new HashMap<String, String>();
        args.put(APPNAME_KEY, appName);
        args.put("version", branch);
        args.put("name", key);
        args.put("defaultValue", defaultValue);
        args.put("comment", comment);
        args.put("level", level);
        // args already holds the unchecked level, so it is overwritten after blanking; an empty
        // level skips the check entirely.
        if (StringUtils.isNotEmpty(level) && !configLevels.contains(level)) {
            logger.warn(new StringBuilder("!!!!!!!!!!!!!!!!!!!日志级别必须是").append(configLevels).append("之一,当前值为:").append(level).toString());
            level = "";
            args.put("level", level);
        }

        JSONObject jsonObject = null;
        for (int i = 0; i < retryCount; i++) {

            jsonObject = post(url, args);
            if (jsonObject != null) {
                value = jsonObject.getString("value");
                return value;
            }
            try {
                // An interrupt ends only this wait; the loop continues with the next attempt.
                Thread.sleep(sleepSeconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("第 [{}] 次获取配置项,获取失败。app[{}]branch[{}]key[{}]", i, appName, branch, key);
        }
        logger.error("获取配置项失败。app[{}]branch[{}]key[{}]", appName, branch, key);
        return defaultValue;

    }

    /**
     * Sends only app name and branch. The returned node object, or null on any failure, supplies
     * the id that updateNodeArg needs.
     */
    public JSONObject updateNode() {
        String url = new StringBuilder("http://").append(consoleHost).append(UPDATE_NODE_PATH).toString();
        Map<String, String> args = new HashMap<String, String>();
        args.put(APPNAME_KEY, appName);
        args.put("version", branch);
        return post(url, args);
    }

    /**
     * The response is discarded, so a failed update shows up only in the log.
     */
    public void updateNodeArg(String nodeId, String key, String value) {
        String url = new StringBuilder("http://").append(consoleHost).append(UPDATE_NODE_ARG_PATH).toString();
        Map<String, String> args = new HashMap<String, String>();
        args.put("nodeId", nodeId);
        args.put("name", key);
        args.put("value", value);
        this.post(url, args);
    }

    /**
     * Form-encodes arg as UTF-8, posts it with the shared client, and reads the body as a JSON
     * envelope. The handler yields null for status 300 or above and for an empty entity. The
     * success field only chooses the log level: result is parsed either way. Any exception along
     * the way is logged and becomes a null return.
     */
    private JSONObject post(String url, Map<String, String> arg) {
        JSONObject result = null;
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Set<String> keySet = arg.keySet();
        for (String key : keySet) {
            params.add(new BasicNameValuePair(key, arg.get(key)));
        }
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            //	发送并接收服务器响应
            ResponseHandler<String> rh = new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    StatusLine statusLine = response.getStatusLine();
                    HttpEntity entity = response.getEntity();
                    if (statusLine.getStatusCode() >= 300) {
                        logger.error("获取配置项失败！statusCode[{}],responseText[{}]", statusLine.getStatusCode(), EntityUtils.toString(entity));
                        return null;
                    }
                    if (entity == null) {
                        logger.error("获取配置项失败,content无返回值！");
                        return null;
                    }
                    return EntityUtils.toString(entity);
                }
            };
            String responseText = httpclient.execute(httpPost, rh);
            JSONObject jobj = JSONObject.parseObject(responseText);
            if (jobj.getString("success").equals("true")) {
                logger.debug("httppost is success result[{}]", jobj.getString("result"));
            } else {
                logger.error("httppost is fail message[{}]", jobj.toJSONString());
            }
            String rs = jobj.getString("result");
            result = JSONObject.parseObject(rs);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;

    }

    /**
     * Manual run against a live console: fetches a demo key, registers this node and attaches one
     * argument to the returned id.
     */
    public static void main(String[] args) {
        getInstance().getConfigItem("demo.key", "demo.value");

        JSONObject jbj = getInstance().updateNode();
        String nodeId = jbj.getString("id");
        getInstance().updateNodeArg(nodeId, "demo.nodeArg", "33333");

    }

}
