/*
 * Strips markup from a string with three regex passes, then drops any leftover angle brackets.
 */
package com.dorbelia.dove.util;

import java.util.regex.Pattern;

/**
 * 去除 HTML 标签
 */
public class HTMLSpirit {

    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*?>[\\s\\S]*?</script>", Pattern.CASE_INSENSITIVE);
    private static final Pattern STYLE = Pattern.compile("<style[^>]*?>[\\s\\S]*?</style>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /**
     * 去掉 script、style 块及其内容、HTML 标签以及单独的 &lt; &gt;，null 返回空串
     */
    public static String delHTMLTag(String htmlStr) {
        if (htmlStr == null) {
            return "";
        }
        // Script and style blocks are removed first, because the tag pass alone would remove only
        // their tags and keep their code as text.
        String text = SCRIPT.matcher(htmlStr).replaceAll("");
        text = STYLE.matcher(text).replaceAll("");
        text = TAG.matcher(text).replaceAll("");
        return text.replace("<", "").replace(">", "");
    }
}
