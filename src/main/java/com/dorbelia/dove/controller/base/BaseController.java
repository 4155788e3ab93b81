/*
 * Gives every subclass a LogHelper named after its runtime class, because getClass() returns the
 * subclass.
 */
package com.dorbelia.dove.controller.base;

import com.dorbelia.dove.common.log.LogHelper;

/**
 * Controller 基类
 */
public class BaseController {

    protected final LogHelper logHelper = LogHelper.getLogger(getClass());
}
