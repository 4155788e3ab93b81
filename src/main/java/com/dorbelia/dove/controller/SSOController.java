/*
 * Completes single sign-on against a CAS-style server using Apache Shiro. The ticket-granting
 * ticket is stored in the Shiro session under DoveCasRealm.TGT_KEY, and login is attempted with a
 * DoveCasToken carrying it. loginByToken answers with redirects, either to the originally
 * requested page or to a checked login URL. ajaxLoginByToken answers with ResponseVo codes and
 * records success in a session flag. setCasToken only stores the token and returns the session id.
 */
package com.dorbelia.dove.controller;

import com.dorbelia.dove.controller.base.BaseController;
import com.dorbelia.dove.web.auth.DoveCasRealm;
import com.dorbelia.dove.web.auth.DoveCasToken;
import com.dorbelia.dove.web.model.ResponseVo;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 *
 * 单点登录服务
 *
 */
@Controller
@RequestMapping("/sso")
public class SSOController extends BaseController {

    @Value("${defaultLoginSuccessUrl:/index}")
    private String defaultLoginSuccessUrl = "";

    /**
     * checkLoginUrl uses this prefix to allow redirects to the CAS server.
     */
    @Value("${casLoginUrlPrefix:http://203.0.113.10:8081/dove-cas}")
    private String casLoginUrlPrefix = "";

    @RequestMapping("/loginByToken")
    public ModelAndView loginByToken(HttpServletRequest request, String loginUrl, String tgt, boolean casHasLogin) throws Exception {
        ModelAndView mv = new ModelAndView();
        // The ticket is stored before the casHasLogin check, so the session holds it even when no
        // login is attempted.
        SecurityUtils.getSubject().getSession().setAttribute(DoveCasRealm.TGT_KEY, tgt);
        // Spring binds a missing primitive boolean parameter as false, which also takes this
        // branch.
        if (!casHasLogin) {
            mv.setViewName("redirect:" + checkLoginUrl(loginUrl));
            return mv;
        }
        Subject user = SecurityUtils.getSubject();
        DoveCasToken casToken = new DoveCasToken();
        casToken.setTgt(tgt);
        try {
            user.login(casToken);
        } catch (Exception ex) {
            ex.printStackTrace();
            mv.setViewName("redirect:" + checkLoginUrl(loginUrl));
            return mv;
        }
        SavedRequest savedReq = WebUtils.getSavedRequest(request);
        if (savedReq != null) {
            String targetUrl = savedReq.getRequestURI().replace(request.getContextPath(), "") + (savedReq.getQueryString() == null ? "" : "?" + savedReq.getQueryString());
            // A port of 0 is left out of the rebuilt URL.
            if (request.getServerPort() == 0) {
                targetUrl = request.getScheme() + "://" + request.getServerName() + request.getContextPath() + targetUrl;
            } else {
                targetUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + targetUrl;
            }
            mv.setViewName("redirect:" + targetUrl);
        } else {
            mv.setViewName("redirect:" + defaultLoginSuccessUrl);
        }
        return mv;
    }

    /**
     * 只跳转到本应用内的路径或cas服务，其他地址改为本应用的登录页
     */
    private String checkLoginUrl(String loginUrl) {
        // Because && binds tighter than ||, a URL is allowed either under the CAS prefix plus "/"
        // or as a single-slash local path. "//" and "/\" starts are refused because browsers can
        // read them as another host; for example, "//other.example" becomes "/login".
        if (loginUrl != null && (loginUrl.startsWith(casLoginUrlPrefix + "/")
                || loginUrl.startsWith("/") && !loginUrl.startsWith("//") && !loginUrl.startsWith("/\\"))) {
            return loginUrl;
        }
        return "/login";
    }

    @ResponseBody
    @RequestMapping("/ajaxLoginByToken")
    public ResponseVo<String> ajaxLoginByToken(String token) throws Exception {
        // The flag is set only after a successful login in this method. Once set, later calls
        // return "user_has_login" without touching the ticket.
        Boolean userLoginFlagKey = (Boolean) SecurityUtils.getSubject().getSession().getAttribute(DoveCasRealm.User_Login_Flag_Key);
        if (userLoginFlagKey != null && userLoginFlagKey) {
            return ResponseVo.<String>BUILDER().setData("user_has_login").setCode(0);
        }
        SecurityUtils.getSubject().getSession().setAttribute(DoveCasRealm.TGT_KEY, token);
        logHelper.getBuilder().info("ajaxLoginByToken 已设置tgt");
        // An already authenticated subject skips login and still gets code 0, but the flag stays
        // unset.
        if (!SecurityUtils.getSubject().isAuthenticated()) {
            Subject user = SecurityUtils.getSubject();
            DoveCasToken casToken = new DoveCasToken();
            casToken.setTgt(token);
            try {
                user.login(casToken);
                SecurityUtils.getSubject().getSession().setAttribute(DoveCasRealm.User_Login_Flag_Key, true);
            } catch (Exception ex) {
                // A failed login returns code -1 with the exception message, and the new ticket
                // stays in the session.
                return ResponseVo.<String>BUILDER().setDesc("登录失败," + ex.getMessage()).setCode(-1);
            }
        }
        return ResponseVo.<String>BUILDER().setDesc("登录成功").setCode(0);
    }

    @ResponseBody
    @RequestMapping("/setCasToken")
    public ResponseVo<String> setCasToken(String token) throws Exception {
        SecurityUtils.getSubject().getSession().setAttribute(DoveCasRealm.TGT_KEY, token);
        // The session id is returned as data.
        return ResponseVo.<String>BUILDER().setData(SecurityUtils.getSubject().getSession().getId().toString()).setDesc("登录成功").setCode(0);
    }

}
