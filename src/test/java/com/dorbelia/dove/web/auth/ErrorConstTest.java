package com.dorbelia.dove.web.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorConstTest {

    @Test
    public void errorTextFollowsTheLanguageOfTheBizcode() {
        assertEquals("会话超时请刷新页面后重试", ErrorConst.getErrorText(PlatFormEnum.DORBELIA.getValue(), ErrorConst.SessionTimeout));
        assertEquals("please refresh and try again", ErrorConst.getErrorText("100101", ErrorConst.SessionTimeout));
        assertEquals("用户名或密码不能为空", ErrorConst.getErrorText("1022", ErrorConst.UserNammPwdError));
        assertEquals("username and password cannot be empty", ErrorConst.getErrorText("102201", ErrorConst.UserNammPwdError));
    }
}
