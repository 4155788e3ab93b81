/*
 * Checks where DoveConfigurer, ConfigHelper and LoggerStartupListener take settings from as the
 * singleton ConfigHelper's configType changes: local properties for "local", the configuration
 * console for "remote", and the console also for "default" when no debugger is attached. The type
 * is set by reflection and reset to local after each test, so the remote mode never carries into
 * another test.
 */
package com.dorbelia.dove.config;

import static org.junit.Assert.assertEquals;

import com.dorbelia.dove.common.log.LoggerStartupListener;
import com.dorbelia.dove.util.ReflectHelper;

import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.GenericApplicationContext;

import ch.qos.logback.classic.LoggerContext;

/** Settings from the config console stand-in, by conf.type. */
public class ConfigCenterTest {

    /**
     * The local properties given to resolvePlaceholder; console.demo here is "from-file", which
     * tells a file value from the console's.
     */
    private static final Properties LOCAL = new Properties();

    static {
        LOCAL.setProperty("console.demo", "from-file");
    }

    private static String resolve(String type, String placeholder) throws Exception {
        ReflectHelper.setValueByFieldName(ConfigHelper.getInstance(), "configType", type);
        // A placeholder is a key, optionally followed by a colon and a default that is used when
        // no source has the key.
        return new DoveConfigurer().resolvePlaceholder(placeholder, LOCAL, 0);
    }

    @After
    public void local() throws Exception {
        ReflectHelper.setValueByFieldName(ConfigHelper.getInstance(), "configType", "local");
    }

    @Test
    public void placeholdersComeFromTheConsoleWhenRemote() throws Exception {
        assertEquals("from-file", resolve("local", "console.demo:x"));
        // The key is missing locally, so the default after the colon comes back.
        assertEquals("x", resolve("local", "console.absent:x"));
        assertEquals("from-console", resolve("remote", "console.demo:x"));
        // not under a debugger, the default type asks the console too
        assertEquals("from-console", resolve("default", "console.demo"));

        // A random key the console has not seen; the second lookup returns the first lookup's
        // default rather than its own, so the first value is kept.
        String key = "console.unseen." + UUID.randomUUID();
        assertEquals("first", resolve("remote", key + ":first##check"));
        assertEquals("first", resolve("remote", key + ":second"));
        // The console's appName wins over the given default.
        assertEquals("dove", ConfigHelper.getInstance().getConfigItem("appName", "other"));
    }

    @Test
    public void anUnreachableConsoleGivesTheDefaultAndAListenerTurnedOffReportsNothing() throws Exception {
        ConfigHelper helper = ConfigHelper.getInstance();
        Object host = ReflectHelper.getValueByFieldName(helper, "consoleHost");
        // Nothing is expected to answer at port 1, and a retry count of 1 keeps the failing lookup
        // short.
        ReflectHelper.setValueByFieldName(helper, "consoleHost", "127.0.0.1:1");
        ReflectHelper.setValueByFieldName(helper, "retryCount", 1);
        try {
            // With the console unreachable, the given default comes back.
            assertEquals("x", helper.getConfigItem("console.demo", "x"));
        } finally {
            // Restores the host and a retry count of 3 even if the assertion fails, since every
            // test shares the helper.
            ReflectHelper.setValueByFieldName(helper, "consoleHost", host);
            ReflectHelper.setValueByFieldName(helper, "retryCount", 3);
        }

        NodeListener off = new NodeListener();
        ReflectHelper.setValueByFieldName(off, "enableNodeListener", false);
        // a listener that reported the node would take this context for a web one and fail
        off.onApplicationEvent(new ContextRefreshedEvent(new GenericApplicationContext(new GenericApplicationContext())));
    }

    @Test
    public void logbackKeysComeFromTheConsoleWhenRemote() throws Exception {
        LoggerContext context = new LoggerContext();
        // Values set in the context before start; with configType local the listener leaves
        // root.level at WARN.
        context.putProperty("root.level", "WARN");
        context.putProperty("log.dir", "/tmp/dove-logs");
        LoggerStartupListener listener = new LoggerStartupListener();
        listener.setContext(context);
        listener.start();
        assertEquals("WARN", context.getProperty("root.level"));

        ReflectHelper.setValueByFieldName(ConfigHelper.getInstance(), "configType", "remote");
        listener.start();
        // In remote mode the listener replaces the value with the console's INFO.
        assertEquals("INFO", context.getProperty("root.level"));
    }
}
