/*
 * Stand-in for the maker's file-service client (cn.jm.file), which is not served by any registry:
 * posts a form with httpclient and gives the answer's text.
 */
package cn.jm.file.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientProcess {

    private static final CloseableHttpClient client = HttpClients.createDefault();

    /** The answer's body, or null when the server can't be reached or answers no success. */
    public static String post(String url, Map<String, Object> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? null : e.getValue().toString()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
        try (CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), Consts.UTF_8);
            return response.getStatusLine().getStatusCode() < 300 ? body : null;
        } catch (Exception e) {
            return null;
        }
    }
}
