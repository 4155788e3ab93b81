/*
 * Request and response helpers: detects XHR requests and writes an object out as fastjson text.
 */
package com.dorbelia.dove.web;

import com.alibaba.fastjson.JSON;
import com.dorbelia.dove.common.log.LogHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * web 工具
 */
public class WebUtils {

    private static final LogHelper logHelper = LogHelper.getLogger(WebUtils.class);

    /**
     * 是否ajax的请求
     */
    public static boolean isXhr(HttpServletRequest request) {
        // Only the header's presence is checked, so any value counts.
        return request.getHeader("X-Requested-With") != null;
    }

    /**
     * 以 JSON 返回
     */
    public static void responseAjax(HttpServletResponse response, Object responseVo) {
        try {
            response.setHeader("Content-type", "text/json;charset=UTF-8");
            response.getOutputStream().write(JSON.toJSONString(responseVo).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (IOException e) {
            // Write failures are logged, not thrown, so the caller cannot tell whether the body
            // was sent.
            logHelper.getBuilder().error("Ajax返回值异常", e);
        } finally {
            try {
                // The stream is closed in finally even after a failed write, so nothing more can
                // be written to this response.
                response.getOutputStream().close();
            } catch (IOException e) {
                logHelper.getBuilder().error("写流关闭失败", e);
            }
        }
    }
}
