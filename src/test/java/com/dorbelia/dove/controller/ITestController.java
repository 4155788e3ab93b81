/*
 * A controller under /itest whose two handlers return fixed text: one is marked @PublicMethod and
 * mapped with and without a path segment, and the other requires the Shiro permission report:view.
 */
package com.dorbelia.dove.controller;

import com.dorbelia.dove.aop.annotation.PublicMethod;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** A controller of the tests: a @PublicMethod handler and one with a permission. */
@Controller
@RequestMapping("/itest")
public class ITestController {

    @PublicMethod
    @ResponseBody
    @RequestMapping({ "/public", "/public/{name}" })
    public String open() {
        return "public";
    }

    @RequiresPermissions("report:view")
    @ResponseBody
    @RequestMapping("/report")
    public String report() {
        return "report";
    }
}
