/*
 * Drives the deployed web app over HTTP to check single sign-on. Separate Web clients each act as
 * one cookie-holding browser. A token is registered with setCasToken and then signed in by the
 * form login; after that, other sessions can sign in through ajaxLoginByToken or loginByToken with
 * that token alone. The CAS test follows the CAS server's redirect back to /shiro-cas and reads
 * Redis to confirm the ticket is bound to the new session. The file test gets an upload token from
 * the app, uploads straight to the file server, and reads the file's metadata back through
 * /getFile.
 */
package com.dorbelia.dove.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.support.Web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The CAS filter, single sign-on and files against the war in Tomcat and the CAS and file-server stand-ins. */
public class SsoIT {

    @Test
    public void signInByFormThenByTokenInASecondSession() throws Exception {
        // The token is registered in this session before the form login. The second and third
        // sessions later sign in with nothing but this token.
        Web first = new Web();
        String token = UUID.randomUUID().toString();
        JSONObject set = JSON.parseObject(first.get("/sso/setCasToken?token=" + token).body);
        assertEquals(0, set.getIntValue("code"));
        first.post("/login", "username", "alice", "password", "secret");
        // Web never follows redirects, so the successful login shows up as the raw 302 and its
        // Location.
        assertEquals(302, first.status);
        assertEquals(Web.BASE + "/index", first.header("Location"));
        assertEquals(200, first.get("/config/api/list").status);

        Web second = new Web();
        assertEquals("{\"code\":0,\"desc\":\"登录成功\"}", second.get("/sso/ajaxLoginByToken?token=" + token).body);
        assertEquals(200, second.get("/config/api/list").status);
        // A second token login on a session that is already signed in still answers, and its data
        // field reports user_has_login.
        assertEquals("user_has_login", JSON.parseObject(second.get("/sso/ajaxLoginByToken?token=" + token).body).getString("data"));

        Web third = new Web();
        // loginByToken answers with a redirect. With casHasLogin=true and a token that is signed
        // in, it goes to /index. With casHasLogin=false, it goes to the local loginUrl given.
        third.get("/sso/loginByToken?loginUrl=/cas-login&casHasLogin=true&tgt=" + token);
        assertTrue(third.header("Location").startsWith(Web.BASE + "/index"));
        assertEquals(200, third.get("/config/api/list").status);
        assertTrue(new Web().get("/sso/loginByToken?loginUrl=/cas-login&casHasLogin=false&tgt=x").header("Location").startsWith(Web.BASE + "/cas-login"));
        // a login URL of another site is not followed
        assertTrue(new Web().get("/sso/loginByToken?loginUrl=http://www.example.com/&casHasLogin=false&tgt=x").header("Location").startsWith(Web.BASE + "/login"));
    }

    @Test
    public void failedSignInsAnswerTheReason() throws Exception {
        assertEquals("{\"code\":-1,\"desc\":\"登录失败,token is not signed in\"}", new Web().get("/sso/ajaxLoginByToken?token=unknown").body);
        assertEquals("{\"code\":-1,\"desc\":\"登录失败,会话超时请刷新页面后重试\"}", new Web().get("/sso/ajaxLoginByToken").body);

        Web wrong = new Web();
        wrong.get("/sso/setCasToken?token=" + UUID.randomUUID());
        wrong.post("/login", "username", "alice", "password", "wrong");
        // The wrong password leaves the session anonymous, so the protected page answers with a
        // 302 rather than its content.
        assertEquals(302, wrong.get("/config/api/list").status);
    }

    @Test
    public void casFilterRedirectsToSuccessUrlAndBindsTheTgt() throws Exception {
        String tgt = "TGT-" + UUID.randomUUID();
        String service = Web.BASE + "/shiro-cas?tgt=" + tgt + "&from=/home";
        // Signing in at the CAS server on port 8081 answers with a redirect to the service URL. A
        // fresh client then follows it by hand, playing the browser's part.
        Web cas = new Web().post("http://127.0.0.1:8081/dove-cas/login", "username", "bob", "password", "hunter2", "service", service);
        Web browser = new Web().get(cas.header("Location"));
        assertEquals(302, browser.status);
        String location = browser.header("Location");
        // The success URL carries the session id and the from value, URL-encoded, so /home arrives
        // as %2Fhome.
        assertTrue(location, location.startsWith(Web.BASE + "/index") && location.endsWith("?from=%2Fhome"));
        assertEquals(200, browser.get("/config/api/list").status);
        try (Jedis jedis = new Jedis("127.0.0.1", 7000)) {
            // The session id is cut out between JSESSIONID= and the next question mark, so a
            // location ending in JSESSIONID=abc?from=%2Fhome gives abc. The binding stored for the
            // ticket must begin with that session's Redis key.
            assertTrue(jedis.get("CAS:SessionBinding:" + tgt).startsWith("shiro_session:dove:" + location.split("JSESSIONID=")[1].split("\\?")[0]));
        }
        // A ticket the CAS server never issued is sent back to the login page.
        assertEquals(Web.BASE + "/login", new Web().get("/shiro-cas?ticket=ST-forged").header("Location"));
    }

    @Test
    public void filesThroughTheFileServer() throws Exception {
        Web web = Web.signedIn();
        String uploadToken = JSON.parseObject(web.get("/getUploadToken").body).getString("uploadToken");
        // The upload bypasses the app and goes straight to the file server on port 8083,
        // authorised only by the token in the query string.
        HttpPost upload = new HttpPost("http://127.0.0.1:8083/api.do?action=upload&fileName=a.txt&token=" + uploadToken);
        upload.setEntity(new StringEntity("hello", StandardCharsets.UTF_8));
        String uuid = JSON.parseObject(web.send(upload).body).getString("fileUUID");

        JSONObject file = JSON.parseObject(web.get("/getFile?uuid=" + URLEncoder.encode(uuid, "UTF-8")).body);
        assertEquals("a.txt", file.getString("fileName"));
        assertEquals(5, file.getIntValue("size"));
        // An unknown uuid answers with code -1 instead of file metadata.
        assertEquals(-1, JSON.parseObject(web.get("/getFile?uuid=missing").body).getIntValue("code"));
    }
}
