/*
 * Supplies the bizcode from the cas.bizcode property, falling back to the default given in the
 * @Value expression.
 */
package com.dorbelia.dove.web.auth;

import org.springframework.beans.factory.annotation.Value;

/**
 * 本应用的 CAS 登录 realm，bizcode(PlatFormEnum 的值) 取自配置
 */
public class BizCodeCasRealm extends DoveCasRealm {

    @Value("${cas.bizcode:1001}")
    private String bizCode;

    @Override
    protected String getBizCode() {
        return bizCode;
    }
}
