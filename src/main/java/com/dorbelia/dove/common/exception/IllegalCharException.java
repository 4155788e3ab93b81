/*
 * A BusinessException subtype whose two constructors pass a message, and optionally a cause,
 * straight to the superclass.
 */
package com.dorbelia.dove.common.exception;

import com.dorbelia.dove.common.BusinessException;

/**
 * 非法字符异常
 */
public class IllegalCharException extends BusinessException {

	private static final long serialVersionUID = 1L;
	
	public IllegalCharException(String msg) {
        super( msg);
    }
    public IllegalCharException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
