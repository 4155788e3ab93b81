/*
 * Posts a parameter object as a UTF-8 form through one shared Apache HttpClient and returns the
 * status code and the body text as JSON.
 */
package com.dorbelia.dove.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 工具
 */
public class HttpUtil {

    private static final CloseableHttpClient httpclient = HttpClients.createDefault();

    /**
     * 以表单提交参数，返回 {"code": HTTP状态码, "data": 响应内容}
     */
    public static JSONObject post(String url, JSONObject params) {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each value is sent as its String.valueOf text, e.g. 5 becomes "5"; null values stay
            // null.
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue())));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, org.apache.http.Consts.UTF_8));
        // Try-with-resources closes the response after the body is read; a non-2xx status is
        // returned in code, not thrown.
        try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
            JSONObject result = new JSONObject();
            result.put("code", response.getStatusLine().getStatusCode());
            // A response without an entity gives data null.
            result.put("data", response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));
            return result;
        } catch (IOException e) {
            // I/O failures become unchecked exceptions, with the URL in the message.
            throw new RuntimeException("post " + url + " failed", e);
        }
    }
}
