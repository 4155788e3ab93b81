/*
 * Abstract Shiro realm that authenticates against a remote CAS service instead of checking
 * passwords locally. doGetAuthenticationInfo requires a TGT already in the Shiro session and posts
 * either username and password or a token to a CAS endpoint. On response code 0 it binds the
 * session id to that TGT through SessionWatcher, stores the user and returns the id and user as
 * principals. Because assertCredentialsMatch is empty, the CAS reply is the only credential check.
 * Subclasses supply the business code and may override processUser.
 */
package com.dorbelia.dove.web.auth;

import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.common.BusinessException;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.shiro.session.SessionWatcher;
import com.dorbelia.dove.util.HttpUtil;
import com.dorbelia.dove.web.model.ResponseVo;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class DoveCasRealm extends SimpleAccountRealm {
    /**
     * Session attribute name under which a TGT must already be present before any login; this
     * realm reads it but never writes it.
     */
    public static String TGT_KEY = "tgt";
    public static String User_Login_Flag_Key = "User_Login_Flag_Key";
    @Value("${casLoginUrlPrefix:http://203.0.113.10:8081/dove-cas}")
    private String casLoginUrlPrefix;

    /**
     * Builds a principal collection holding only the user id under this realm's name and passes it
     * to the inherited cache clearing.
     */
    public void clearAuthorizationCache(Long userId) {
        SimplePrincipalCollection principals = new SimplePrincipalCollection();
        principals.add(userId, this.getName());
        super.clearCachedAuthorizationInfo(principals);
    }

    protected final LogHelper logHelper = LogHelper.getLogger(getClass());


    @Autowired
    private SessionWatcher sessionWatcher;

    /**
     * 登录认证
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token)
            throws AuthenticationException {
        DoveCasToken casToken = (DoveCasToken) token;

        /*------------组装参数---------------*/
        JSONObject jobj = new JSONObject();
        jobj.put("serviceSid", SecurityUtils.getSubject().getSession().getId());//用来链接cas3完成单点登录给的参数
        jobj.put("bizcode", getBizCode());//用来链接cas3记录登录日志查询bi动作日志记录
        //自动重定向登录或者使用token登录

        String loginUrl = "";
        String tgtInSession = (String) SecurityUtils.getSubject().getSession().getAttribute(TGT_KEY);//后面用
        if (StringUtils.isEmpty(tgtInSession)) {//session失效
            // Thrown before the try below, so this BusinessException reaches the caller unwrapped;
            // its text is picked by the language of getBizCode, and the empty-credentials check
            // below behaves the same way.
            throw new BusinessException(ErrorConst.getErrorText(getBizCode(), ErrorConst.SessionTimeout));
        }
        // An empty tgt on the token selects /login with username, password and the session TGT; a
        // non-empty one selects /loginByToken with the token's own tgt. Tokens from
        // AppAuthenticationFilter never set tgt, so they take the first branch.
        if (StringUtils.isEmpty(casToken.getTgt())) {
            String username = (String) token.getPrincipal();
            String password = new String((char[]) token.getCredentials());
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                throw new BusinessException(ErrorConst.getErrorText(getBizCode(), ErrorConst.UserNammPwdError));
            }
            loginUrl = casLoginUrlPrefix + "/login";
            jobj.put("username", username);
            jobj.put("password", password);
            jobj.put("token", tgtInSession);
            JSONObject map = this.getLogInfo();
            map.put("bizCode", getBizCode());
            logHelper.getBuilder()
                    .tag("bi-action-type", "userLogin")
                    .tag("bi-action-value", "value=" + map.toJSONString())
                    .tag("process", "false")
                    .info("使用使用用户名密码登录=" + ",url=" + loginUrl);
        } else {
            loginUrl = casLoginUrlPrefix + "/loginByToken";
            jobj.put("token", casToken.getTgt());
            logHelper.getBuilder()
                    .info("使用token自动登录" + ",url=" + loginUrl);
        }
        JSONObject result = HttpUtil.post(loginUrl, jobj);
        // The CAS reply carries a JSON string under data, which is parsed into a ResponseVo whose
        // code 0 means success.
        String dataStr = result.getString("data");
        try {
            ResponseVo<JSONObject> resp = JSONObject.parseObject(dataStr, ResponseVo.class);
            if (resp.getCode() == 0) {//登录成功
                JSONObject user = resp.getData();
                String sid = SecurityUtils.getSubject().getSession().getId().toString();//获取当前的sessionid
                String tgt = (String) SecurityUtils.getSubject().getSession().getAttribute(DoveCasRealm.TGT_KEY);
                //绑定sid和tgt票
                sessionWatcher.bindSessionWithCasTicket(sid, tgt);
                processUser(user);//处理user模型
                // Values are replaced only under existing keys; for example id 42 becomes "42",
                // and getLong below parses it back to 42L.
                for (String key : user.keySet()) {//任何类型都强转为string处理
                    if (user.get(key) != null) {
                        user.put(key, String.valueOf(user.get(key)));
                    }
                }
                // The id comes first, so it becomes the primary principal, and the user map
                // follows it as a second principal.
                List<Serializable> principals = CollectionUtils.asList(user.getLong("id"), user);
                SimplePrincipalCollection principalCollection = new SimplePrincipalCollection(principals, getName());
                logHelper.getBuilder().info("登录成功");
                return new SimpleAuthenticationInfo(principalCollection, token.getCredentials());//密码验证逻辑到此结束
            }
            // This exception, like any parse or binding failure, lands in the catch below, which
            // logs the raw data string and rethrows an AuthenticationException with the same
            // message.
            throw new AuthenticationException(resp.getDesc());//登录失败时的分支
        } catch (Exception ex) {
            logHelper.getBuilder().warn("login result from cas3:" + dataStr, ex);
            throw new AuthenticationException(ex.getMessage());
        }
    }

    private JSONObject getLogInfo() {
        JSONObject map = new JSONObject();
        // loginTime and userAgent are added only when a current request is found; otherwise the
        // map carries just the bizCode added by the caller.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        if (request != null) {
            map.put("loginTime", System.currentTimeMillis());
            String agent = request.getHeader("User-Agent");
            map.put("userAgent", agent);
        }
        return map;
    }


    /**
     * 校验认证
     */
    @Override
    protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info)
            throws AuthenticationException {
        //跳过密码校验

    }

    /**
     * Default hook that puts the user map into the session under "user"; it runs before the map's
     * values are turned into strings.
     */
    protected void processUser(JSONObject user) {
        SecurityUtils.getSubject().getSession().setAttribute("user", user);
    }


    protected abstract String getBizCode();

    public String getCasLoginUrlPrefix() {
        return casLoginUrlPrefix;
    }

    public void setCasLoginUrlPrefix(final String casLoginUrlPrefix) {
        this.casLoginUrlPrefix = casLoginUrlPrefix;
    }


}
