/*
 * Checks a deployed application from outside. It reads the log kept by the configuration console
 * and the application's own log under /tmp, and calls the running server through Web. Each test
 * depends on what the server did at start-up or on the request it makes.
 */
package com.dorbelia.dove.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbelia.dove.support.Web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Operations in Tomcat: what the console stand-in kept, the start-up report, a dynamic script. */
public class OperationsIT {

    @Test
    public void theNodeAndItsLogbackSettingsReachTheConsole() throws Exception {
        List<String> log = Files.readAllLines(Paths.get("/tmp/dove-services/standins.log"), StandardCharsets.UTF_8);
        String node = null;
        for (String line : log) {
            // The last matching line gives the node number, and the node's other arguments are
            // checked under the same prefix.
            Matcher m = Pattern.compile("console: node (\\d+) arg tomcat.contextPath=/dove").matcher(line);
            if (m.matches()) {
                node = m.group(1);
            }
        }
        assertTrue("the node reported its context path", node != null);
        String prefix = "console: node " + node + " arg ";
        assertTrue(log.contains(prefix + "tomcat.http.port=8080"));
        assertTrue(log.stream().anyMatch(line -> line.matches(prefix + "pid=\\d+")));
        assertTrue(log.stream().anyMatch(line -> line.matches(prefix + "ipAddr=[\\d.]+")));
        // root.level and log.dir are the logback keys the server asked the console for, answered
        // with these values.
        assertTrue(log.contains("console: item dove/master/root.level answered [INFO]"));
        assertTrue(log.contains("console: item dove/master/log.dir answered [/tmp/dove-logs]"));
    }

    @Test
    public void startUpReportNamesTheTomcatConnector() throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("/tmp/dove-logs/dove.log")), StandardCharsets.UTF_8);
        // The start-up report names the HTTP connector on port 8080.
        assertTrue(log.contains("TomcatInfos[name=\"http-bio-8080\""));
    }

    @Test
    public void aDynamicScriptRunsBeforeAStatisticMethod() throws Exception {
        Web web = Web.signedIn();
        // nanoTime makes the thrown text unique, so the log search finds only this run's failure.
        String script = "throw 'dove-it-" + System.nanoTime() + "'";
        // DEBUG on LombokInterceptor makes the script failure get logged.
        web.get("/config/logger/set?name=com.dorbelia.dove.aop.interceptor.LombokInterceptor&level=DEBUG");
        assertEquals("success", web.get("/config/scripts/set?logger=com.dorbelia.dove.common.i18n.impl.PropertiesBasedTranslator"
                + "&method=getText&scripts=" + URLEncoder.encode(script, "UTF-8")).body);
        // an illegal character makes the interceptor ask the translator (a @Statistic bean) for its text
        assertEquals(500, web.get("/config/logger/set?level=INFO&name=%3Cb%3E").status);
        // The log is read after the failing request, during which the script ran.
        String log = new String(Files.readAllBytes(Paths.get("/tmp/dove-logs/dove.log")), StandardCharsets.UTF_8);
        assertTrue("the script ran", log.contains("fail when running script : " + script));
    }
}
