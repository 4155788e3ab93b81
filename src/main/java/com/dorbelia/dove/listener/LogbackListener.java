/*
 * Configures Logback when the web application starts, filling the ${...} placeholders in
 * /config/logback.xml from application configuration. It scans that file for placeholder keys and
 * looks each one up in ConfigHelper, falling back to /config/customDefaultValue.properties or an
 * empty string. The results are stored as properties on the LoggerContext before the Joran
 * configurator runs, and a context that already has loggers is cleared and reset first. Missing
 * files and configuration errors go to the servlet context log instead of stopping startup.
 */
package com.dorbelia.dove.listener;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.dorbelia.dove.config.ConfigHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.impl.StaticLoggerBinder;

/**
 * 处理Logback的初始化信息，监听ContextListener
 * 
 */
public class LogbackListener implements ServletContextListener
{

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
        ServletContext servletContext = servletContextEvent.getServletContext();
        URL url = this.getClass().getResource("/config/logback.xml");
        // Without logback.xml on the classpath the listener logs a message and leaves Logback as
        // it is.
        if (url == null)
        {
            servletContext.log("##### logback.xml must be in path /config/  ...... \n");
            return;
        }
        Properties props = new Properties();
        // custom default values for keys that are not set in the configuration
        try (InputStream defaultsStream = this.getClass().getResourceAsStream("/config/customDefaultValue.properties"))
        {
            // A missing file gives a null stream, which is turned into an IOException to reach the
            // same log-and-continue path; props then stays empty.
            if (defaultsStream == null)
            {
                throw new IOException("/config/customDefaultValue.properties not found");
            }
            props.load(defaultsStream);
        }
        catch (IOException e)
        {
            servletContext.log("##### load default settings from /config/customDefaultValue.properties for logback failed  ...... \n");
        }
        Set<String> keys = parseKeys();
        Map<String, String> configs = new HashMap<String, String>();
        for (String key : keys)
        {
            // The configured value wins, the defaults file is the fallback, and a key found in
            // neither maps to an empty string.
            String value = ConfigHelper.getInstance().getConfigItem(key, props.getProperty(key, ""));
            configs.put(key, value);
        }

        LoggerContext loggerContext = (LoggerContext) StaticLoggerBinder.getSingleton().getLoggerFactory();
        // A context that already has loggers has been configured before, so it is reset instead of
        // having a second configuration stacked on the first.
        if (loggerContext != null && loggerContext.getLoggerList().size() > 0)
        {
            // 清除日志以前所有参数，防止重复初始化配置
            loggerContext.getStatusManager().clear();
            loggerContext.reset();
            // Properties are put after reset so they sit on the cleared context and are in place
            // when configureByResource substitutes the ${...} references.
            putAll(configs, loggerContext);
            ContextInitializer ci = new ContextInitializer(loggerContext);
            try
            {
                servletContext.log("##### INFO Reset Logback  ...... \n");
                ci.configureByResource(url);
                servletContext.log("##### INFO Reset Logback  OK  \n");
            }
            catch (JoranException je)
            {
                servletContext.log("##### ERROR Reset Logback status Failed \n");
            }
        }
        else
        {
            ContextInitializer ci = new ContextInitializer(loggerContext);
            try
            {
                servletContext.log("##### INFO new Logback  ...... \n");
                // Here too the properties must be set before configureByResource so the
                // placeholders resolve.
                putAll(configs, loggerContext);
                ci.configureByResource(url);
                servletContext.log("##### INFO new Logback  OK  \n");
            }
            catch (JoranException je)
            {
                servletContext.log("##### ERROR new Logback status Failed \n");
            }
        }
    }

    /**
     * parse the logback.xml and collect the property keys referenced like ${root.log.level}
     * 
     * @return
     */
    private Set<String> parseKeys()
    {
        Map<String, String> keys = new HashMap<String, String>();

        try
        {
            // Matches ${key} where the key is letters and dots, optionally followed by whitespace;
            // keys with digits, underscores, hyphens or a :- default are not collected.
            Pattern pattern = Pattern.compile("\\$\\{([A-Za-z.]+\\s*)\\}");

            // Reads the same config/logback.xml through the class loader, where resource names
            // take no leading slash.
            InputStreamReader inputStreamReader = new InputStreamReader(
                    this.getClass().getClassLoader().getResourceAsStream("config/logback.xml"));
            BufferedReader in = new BufferedReader(inputStreamReader);
            String s;
            while ((s = in.readLine()) != null)
            {
                Matcher matcher = pattern.matcher(s);
                while (matcher.find())
                {
                    // The HashMap works as a set, so a key referenced several times is kept once.
                    keys.put(matcher.group(1).trim(), matcher.group(1).trim());
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            // After an I/O failure the keys collected so far are still returned, and only those
            // get configured values.
            e.printStackTrace();
        }
        return keys.keySet();
    }

    /**
     * Copies each key and value into the LoggerContext properties and returns the same context.
     */
    private LoggerContext putAll(Map<String, String> configs, LoggerContext loggerContext)
    {
        for (String key : configs.keySet())
        {
            String value = configs.get(key);
            loggerContext.putProperty(key, value);
        }
        return loggerContext;
    }

    /**
     * just for test
     * 
     * @param args
     * @throws MalformedURLException
     */
    public static void main(String[] args) throws MalformedURLException
    {
        // Runs the key scan outside a servlet container; the result is discarded.
        LogbackListener l = new LogbackListener();
        l.parseKeys();
    }
}
