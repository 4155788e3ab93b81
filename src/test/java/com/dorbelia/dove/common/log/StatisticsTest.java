/*
 * Checks the logging side of the framework against events captured on the root logger, with
 * messages() filtering them by logger name. One test sets per-method scripts through
 * ConfigController. It checks that a @Statistic bean adds a call-chain node and writes a
 * statistics log that the console appender denies. The others check the tagged message format of
 * LogHelper's builder and the lines of the MonitorService report.
 */
package com.dorbelia.dove.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbelia.dove.aop.interceptor.LombokInterceptor;
import com.dorbelia.dove.common.StatisticsManager;
import com.dorbelia.dove.controller.ConfigController;
import com.dorbelia.dove.monitor.MonitorService;
import com.dorbelia.dove.monitor.PID;
import com.dorbelia.dove.support.DoveContext;
import com.dorbelia.dove.system.callchain.CallChain;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.spi.FilterReply;

/** @Statistic measuring with dynamic scripts, tagged and statistics logs, the start-up report. */
public class StatisticsTest {

    /**
     * JUnit creates a new instance for each test method, so this list holds only the events of the
     * running test.
     */
    private final ListAppender<ILoggingEvent> captured = new ListAppender<ILoggingEvent>();
    private final Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

    @Before
    public void capture() {
        captured.start();
        root.addAppender(captured);
    }

    @After
    public void release() {
        root.detachAppender(captured);
        // Clears the chain set on this thread, so tests that run later on it don't add nodes to
        // it.
        StatisticsManager.callHierarchy.remove();
    }

    /**
     * Keeps the order in which events were logged, so get(0) is the first message of that logger.
     */
    private List<String> messages(String loggerName) {
        List<String> messages = new ArrayList<String>();
        for (ILoggingEvent event : captured.list) {
            if (event.getLoggerName().equals(loggerName)) {
                messages.add(event.getFormattedMessage());
            }
        }
        return messages;
    }

    @Test
    public void statisticBeansRunTheScriptAndAreMeasured() {
        StatisticBean bean = (StatisticBean) DoveContext.root().getBean("statisticBean");
        ConfigController config = DoveContext.mvc().getBean(ConfigController.class);
        String name = StatisticBean.class.getName();
        String script = "java.lang.System.setProperty('dove.script.ran', 'work')";
        // The script for work sets a system property, and the one for quiet throws; the test then
        // shows that quiet never runs its script.
        config.set(name, "work", script);
        config.set(name, "quiet", "throw 'quiet ran'");
        CallChain chain = new CallChain("/unit/statistics");
        // The measured call appends its node to the chain found on this thread.
        StatisticsManager.callHierarchy.set(chain);
        ((Logger) LoggerFactory.getLogger(LombokInterceptor.class)).setLevel(Level.DEBUG);

        // quiet is @NoStatistic, so no script runs and the LombokInterceptor logger, though at
        // DEBUG, stays silent.
        assertEquals("quiet", bean.quiet());
        assertTrue(messages(LombokInterceptor.class.getName()).isEmpty());
        // the script runs, reaches no Java class, and its failure does not stop the method
        assertEquals("worked", bean.work());
        assertEquals("msg->->fail when running script : " + script, messages(LombokInterceptor.class.getName()).get(0));
        // The property is still unset, so the script's Java call had no effect.
        assertEquals(null, System.getProperty("dove.script.ran"));

        // Only work adds a node, and the quiet call made before it is left out.
        assertEquals(1, chain.getChainNodeList().size());
        assertEquals(name + ".work", chain.getChainNodeList().get(0).getMethodPath());
        ILoggingEvent transaction = null;
        // Keeps the last event whose message ends with an underscore and the method path.
        for (ILoggingEvent event : captured.list) {
            if (event.getFormattedMessage().endsWith("_" + name + ".work")) {
                transaction = event;
            }
        }
        assertTrue(LogBuilder.isStatisticsLog(transaction));
        // kept out of the console appender that NoStatisticsLogFilter guards, not out of the file
        assertEquals(FilterReply.DENY, root.getAppender("CONSOLE").getFilterChainDecision(transaction));
        assertEquals(FilterReply.NEUTRAL, root.getAppender("FILE").getFilterChainDecision(transaction));
    }

    @Test
    public void builderTagsBelongToOneMessage() {
        LogHelper helper = LogHelper.getLogger(StatisticsTest.class);
        helper.getBuilder().tag("type", "redis").info("first {}", 1);
        // An event is logged as its bare text, with no msg key.
        helper.getBuilder().event("opened");
        helper.getBuilder().warn("second");
        List<String> messages = messages(StatisticsTest.class.getName());
        // Key and value are joined by "->->" and pairs by "$$"; the tag set before info belongs to
        // that message only, as the later warn shows.
        assertEquals("type->->redis$$msg->->first 1", messages.get(0));
        assertEquals("opened", messages.get(1));
        assertEquals("msg->->second", messages.get(2));
        // The plain warn is accepted by NoStatisticsLogFilter, unlike the statistics log it denies
        // on the console.
        assertEquals(FilterReply.ACCEPT, new NoStatisticsLogFilter().decide(captured.list.get(captured.list.size() - 1)));
    }

    @Test
    public void startUpReportLogsPidAndThreads() {
        DoveContext.bean(MonitorService.class).monitor();
        List<String> report = messages(MonitorService.class.getName());
        // The PID and each thread come as separate messages of the MonitorService logger.
        assertTrue(report.contains("PID[" + PID.getPID() + "]"));
        assertTrue(report.stream().anyMatch(line -> line.startsWith("ThreadInfos[name=main")));
    }
}
