/*
 * Unchecked exception for business failures, so callers need no throws clause; the second
 * constructor keeps the cause.
 */
package com.dorbelia.dove.common;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String msg) {
        super(msg);
    }

    public BusinessException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
