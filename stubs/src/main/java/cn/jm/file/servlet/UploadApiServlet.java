/*
 * Stand-in for the maker's file-service client (cn.jm.file), which is not served by any registry:
 * only the member UploadController calls.
 */
package cn.jm.file.servlet;

import javax.servlet.http.HttpServletRequest;

public class UploadApiServlet {

    /** The client's address: the first of X-Forwarded-For when a proxy set it, else the peer's. */
    public static String getClientIP(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
