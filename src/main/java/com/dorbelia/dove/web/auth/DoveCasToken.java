/*
 * Username-password token extended with a CAS ticket-granting ticket and a business code;
 * DoveCasRealm uses token login when tgt is non-empty and password login otherwise.
 */
package com.dorbelia.dove.web.auth;

import org.apache.shiro.authc.UsernamePasswordToken;

public class DoveCasToken extends UsernamePasswordToken {
    private static final long serialVersionUID = -6495587926066858281L;

    public DoveCasToken(String username, String password,
                        boolean rememberMe, String host) {
        super(username, password, rememberMe, host);
    }

    public DoveCasToken() {
        super();
    }

    public DoveCasToken(String username, String password) {
        super(username, password);
    }

    /**
     * Stays null unless setTgt is called, and the four-argument constructor that
     * AppAuthenticationFilter uses does not set it.
     */
    private String tgt;
    private String bizCode;

    public String getTgt() {
        return tgt;
    }

    public void setTgt(String tgt) {
        this.tgt = tgt;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

}
