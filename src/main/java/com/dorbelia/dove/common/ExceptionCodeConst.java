/*
 * Holds shared exception code strings.
 */
package com.dorbelia.dove.common;

/**
 * 异常定义
 */
public interface ExceptionCodeConst {

    public static final String IllegalChars="IllegalChars";  // 非法字符

}
