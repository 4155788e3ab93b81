/*
 * After each realm attempt, rethrows that realm's failure at once instead of letting the
 * at-least-one strategy collect it. When the attempt raised no error, the inherited aggregation
 * runs.
 */
package com.dorbelia.dove.shiro;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.AtLeastOneSuccessfulStrategy;
import org.apache.shiro.realm.Realm;

/**
 * 多个 realm 各管一种 token(DoveCasToken / CasToken)：登录失败时把尝试该 token 的 realm 的原因交给调用方
 */
public class DoveAuthenticationStrategy extends AtLeastOneSuccessfulStrategy {

    @Override
    public AuthenticationInfo afterAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo singleRealmInfo,
                                           AuthenticationInfo aggregateInfo, Throwable t) throws AuthenticationException {
        if (t instanceof AuthenticationException) {
            throw (AuthenticationException) t;
        }
        if (t != null) {
            // Other throwables are wrapped, keeping their message and cause, so callers only have
            // to catch AuthenticationException.
            throw new AuthenticationException(t.getMessage(), t);
        }
        return super.afterAttempt(realm, token, singleRealmInfo, aggregateInfo, t);
    }
}
