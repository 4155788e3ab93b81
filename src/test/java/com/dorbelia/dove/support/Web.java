/*
 * Wraps one Apache HttpClient with its own cookie store, so each instance behaves as one browser
 * session across calls. Every request goes through send, which stores the latest response's
 * status, headers and body in the instance and returns the instance for chaining. Redirects are
 * not followed, so tests read Location themselves. Paths beginning with http are sent as given;
 * all others are prefixed with BASE.
 */
package com.dorbelia.dove.support;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** One browser session against the war that the integration tests run in Tomcat (no redirects followed). */
public class Web {

    public static final String BASE = "http://127.0.0.1:8080/dove";

    /**
     * The cookie store keeps the session cookie between calls. Redirect handling is disabled so
     * that 302s and their Location headers stay visible.
     */
    private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore())
            .disableRedirectHandling().build();

    /**
     * Overwritten by every send, so these fields always describe the latest response only.
     */
    public int status;
    public String body;
    private Header[] headers;

    /** a session signed in as alice through the CAS stand-in (setCasToken, then the form login) */
    public static Web signedIn() throws IOException {
        // A fresh random token for each call, so no two signed-in sessions share a token.
        Web web = new Web();
        String token = UUID.randomUUID().toString();
        web.get("/sso/setCasToken?token=" + token);
        web.post("/login", "username", "alice", "password", "secret");
        return web;
    }

    /**
     * Matches names case-insensitively and returns the first match, or null when the header is
     * absent.
     */
    public String header(String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * The extra arguments alternate between header name and header value.
     */
    public Web get(String path, String... headerPairs) throws IOException {
        return send(new HttpGet(url(path)), headerPairs);
    }

    public Web post(String path, String... formPairs) throws IOException {
        HttpPost post = new HttpPost(url(path));
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Arguments are read as name-value pairs; an odd count makes the last index overflow and
        // throw.
        for (int i = 0; i < formPairs.length; i += 2) {
            pairs.add(new BasicNameValuePair(formPairs[i], formPairs[i + 1]));
        }
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
        form.setContentType("application/x-www-form-urlencoded"); // no charset, as browsers and curl send it
        post.setEntity(form);
        return send(post);
    }

    public Web postJson(String path, String json) throws IOException {
        HttpPost post = new HttpPost(url(path));
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return send(post);
    }

    public Web send(HttpRequestBase request, String... headerPairs) throws IOException {
        for (int i = 0; i < headerPairs.length; i += 2) {
            request.setHeader(headerPairs[i], headerPairs[i + 1]);
        }
        try (CloseableHttpResponse response = client.execute(request)) {
            status = response.getStatusLine().getStatusCode();
            headers = response.getAllHeaders();
            // A response with no entity yields an empty string. The body is always decoded as
            // UTF-8, whatever charset the response declares.
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
        return this;
    }

    private static String url(String path) {
        // For example, /login becomes BASE followed by /login, while an absolute URL such as the
        // CAS server's passes through unchanged.
        return path.startsWith("http") ? path : BASE + path;
    }
}
