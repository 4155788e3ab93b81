/*
 * Holds Chinese and English login error texts, each keyed by an error code with a language digit
 * appended.
 */
package com.dorbelia.dove.web.auth;

import java.util.HashMap;
import java.util.Map;

public class ErrorConst {
    private static Map<String, String> map = new HashMap<String, String>();

    public static final String SessionTimeout = "SessionTimeOut";

    public static final String UserNammPwdError = "UserNammPwdError";

    static {
        map.put("SessionTimeOut" + 0, "会话超时请刷新页面后重试");
        map.put("SessionTimeOut" + 1, "please refresh and try again");
        map.put("UserNammPwdError" + 0, "用户名或密码不能为空");
        map.put("UserNammPwdError" + 1, "username and password cannot be empty");
    }

    /**
     * For example, bizcode "100101" resolves to DORBELIA_EN with language 1, giving the key
     * "SessionTimeOut1"; a bizcode not in PlatFormEnum makes getEnum return null, so the next call
     * throws NullPointerException.
     */
    public static String getErrorText(String bizcode, String errorCode) {
        PlatFormEnum plat = PlatFormEnum.getEnum(bizcode);
        return map.get(errorCode + plat.getLanguageCode());
    }
}
