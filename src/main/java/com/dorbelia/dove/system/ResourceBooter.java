/*
 * Base for startup tasks: SystemManager finds beans of this type in the root and web contexts and
 * calls run on each.
 */
package com.dorbelia.dove.system;

import com.dorbelia.dove.common.log.LogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResourceBooter {

	@Deprecated
	protected final static Logger logger = LoggerFactory.getLogger(ResourceBooter.class);

	protected final LogHelper logHelper = LogHelper.getLogger(this.getClass());

	protected abstract void run();
}
