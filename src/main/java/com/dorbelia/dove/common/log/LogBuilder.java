/*
 * Wraps an SLF4J logger to emit two kinds of lines: ordinary messages prefixed with tags set on
 * the builder, and statistics lines carrying the "statistics" marker. Tags accumulate in the
 * instance's map through chained tag calls and stay on every later message from the same builder.
 * Logback-side code such as NoStatisticsLogFilter uses isStatisticsLog to tell the two kinds
 * apart.
 */
package com.dorbelia.dove.common.log;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogBuilder {
    
    /**
     * A HashMap, so tag order in the output follows its iteration order, not the order of tag
     * calls; a repeated key overwrites its value.
     */
    Map<String, String> headers = new HashMap<String, String>();

    public static final String STATISTICS_MARKER_NAME = "statistics";

    public static final String STATISTICS_SEPATATOR = "_";

    public static final String MsgSeprator = "->->";
    
    private static String MsgKey = "msg"; 


    private Logger logger;

    private static Marker statisticsMarker = MarkerFactory.getMarker(STATISTICS_MARKER_NAME);
   

    public LogBuilder(Logger logger) {
        this.logger = logger;
    }

    /**
     * Each tag becomes key->->value followed by $$; with no tags the result is an empty string.
     */
    protected String toHeaderString() {
        StringBuilder sb = new StringBuilder();

        for (String key : headers.keySet()) {
            sb.append(key + MsgSeprator + headers.get(key)).append("$$");
        }
        return sb.toString();

    }

    /**
     * Only the event's own marker name is compared, so a statistics marker nested as a reference
     * inside another marker is not detected.
     */
    public static boolean isStatisticsLog(ILoggingEvent eventObject) {
        Marker marker = eventObject.getMarker();
        if (marker != null && STATISTICS_MARKER_NAME.equals(marker.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, topic "app" gives "app_statistics".
     */
    public static String getStatisticsIndexTopicName(String topicName) {
        return topicName + STATISTICS_SEPATATOR + STATISTICS_MARKER_NAME;
    }

    public LogBuilder tag(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Statistics lines carry no tags and are always logged at info level.
     */
    public void event(String name) {
        logger.info(statisticsMarker, name);
    }
    /**
     * The cost comes first: transaction("login", 15) logs "15_login".
     */
    public void transaction(String name, long cost) {
        logger.info(statisticsMarker, cost + STATISTICS_SEPATATOR + name);
    }

    /**
     * Every level method below builds the same prefix: with tag("user", "42") set, info("done")
     * logs "user->->42$$msg->->done". The prefix becomes part of the SLF4J format pattern, so
     * placeholders in msg are filled from the arguments as usual.
     */
    public void info(String msg) {
         logger.info(toHeaderString()+MsgKey + MsgSeprator+msg);
    }

    public void info(String msg, Object arg) {
        logger.info(toHeaderString()+MsgKey + MsgSeprator+msg, arg);
    }

    public void info(String msg, Object arg1, Object arg2) {
        logger.info(toHeaderString()+MsgKey + MsgSeprator+msg, arg1, arg2);
    }

    /**
     * The array is passed as SLF4J's varargs, so each element fills one placeholder.
     */
    public void info(String msg, Object[] args) {
        logger.info(toHeaderString()+MsgKey + MsgSeprator+msg, args);
    }

    /**
     * A Throwable last argument is treated by SLF4J as the exception to print with its stack
     * trace.
     */
    public void info(String msg, Throwable ex) {
        logger.info(toHeaderString()+MsgKey + MsgSeprator+msg, ex);

    }

    public void debug(String msg) {
         logger.debug(toHeaderString()+MsgKey + MsgSeprator+msg);
    }

    public void debug(String msg, Object arg) {
        logger.debug(toHeaderString()+MsgKey + MsgSeprator+msg, arg);
    }

    public void debug(String msg, Object arg1, Object arg2) {
        logger.debug(toHeaderString()+MsgKey + MsgSeprator+msg, arg1, arg2);
    }

    public void debug(String msg, Object[] args) {
        logger.debug(toHeaderString()+MsgKey + MsgSeprator+msg, args);
    }

    public void debug(String msg, Throwable ex) {
        logger.debug(toHeaderString()+MsgKey + MsgSeprator+msg, ex);
    }

    public void warn(String msg) {
         logger.warn(toHeaderString()+MsgKey + MsgSeprator+msg);
    }

    public void warn(String msg, Object arg) {
        logger.warn(toHeaderString()+MsgKey + MsgSeprator+msg, arg);
    }

    public void warn(String msg, Object arg1, Object arg2) {
        logger.warn(toHeaderString()+MsgKey + MsgSeprator+msg, arg1, arg2);
    }

    public void warn(String msg, Object[] args) {
        logger.warn(toHeaderString()+MsgKey + MsgSeprator+msg, args);
    }

    public void warn(String msg, Throwable ex) {
        logger.warn(toHeaderString()+MsgKey + MsgSeprator+msg, ex);
    }

    public void error(String msg) {
        logger.error(toHeaderString()+MsgKey + MsgSeprator+msg);

    }

    public void error(String msg, Object arg) {
        logger.error(toHeaderString()+MsgKey + MsgSeprator+msg, arg);

    }

    public void error(String msg, Object arg1, Object arg2) {
        logger.error(toHeaderString()+MsgKey + MsgSeprator+msg, arg1, arg2);

    }

    public void error(String msg, Object[] args) {
        logger.error(toHeaderString()+MsgKey + MsgSeprator+msg, args);
    }

    public void error(String msg, Throwable ex) {
        logger.error(toHeaderString()+MsgKey + MsgSeprator+msg, ex);

    }

    /**
     * The prefix string is joined before the logger checks its level, so it is built even when
     * trace is disabled.
     */
    public void trace(String msg) {
        logger.trace(toHeaderString()+MsgKey + MsgSeprator+msg);

    }

    public void trace(String msg, Object arg) {
         logger.trace(toHeaderString()+MsgKey + MsgSeprator+msg, arg);
    }

    public void trace(String msg, Object arg1, Object arg2) {
        logger.trace(toHeaderString()+MsgKey + MsgSeprator+msg, arg1, arg2);

    }

    public void trace(String msg, Object[] args) {
        logger.trace(toHeaderString()+MsgKey + MsgSeprator+msg, args);
    }

    public void trace(String msg, Throwable ex) {
        logger.trace(toHeaderString()+MsgKey + MsgSeprator+msg, ex);
    }



}
