/*
 * Logback filter that denies statistics-marked events and accepts all others; ACCEPT ends filter
 * evaluation, so later filters on the appender are skipped.
 */
package com.dorbelia.dove.common.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class NoStatisticsLogFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (LogBuilder.isStatisticsLog(event)) {
            return FilterReply.DENY;
        } else {
            return FilterReply.ACCEPT;
        }

    }

}
