/*
 * Logback context listener that, on start, may replace the values of properties referenced as
 * ${name} in logback.xml with values from a configuration center. start reads the key set from the
 * classpath file, decides whether the center applies, and writes each looked-up value back into
 * the logging context, with the current context value as default. onStart sets started, after
 * which start returns early.
 */
package com.dorbelia.dove.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;

import com.dorbelia.dove.config.ConfigHelper;
import com.dorbelia.dove.util.JVMUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggerStartupListener extends ContextAwareBase implements LoggerContextListener, LifeCycle {


    private boolean started = false;

	@Override
    public void start() {
        if (started) {
            return;
        }
        Context context = getContext();
        Set<String> keys = parseKeys();
        boolean useConfigCenter = false;
        // An explicit "remote" or "local" config type decides; any other value uses the
        // configuration center unless the JVM runs in debug mode.
        if("remote".equals(ConfigHelper.getConfigType())){
            useConfigCenter = true;
        }else if ("local".equals(ConfigHelper.getConfigType())){
            useConfigCenter = false;
        }else{
            if(!JVMUtil.isDebug()){
                useConfigCenter = true;
            }else{
                useConfigCenter = false;
            }
        }
        if (useConfigCenter) {
            // 配置中心
            for (String key : keys) {
                // A key with no context property passes null as the default to getConfigItem.
                String defaultValue = context.getProperty(key);
                String value = ConfigHelper.getInstance().getConfigItem(key, defaultValue);
                context.putProperty(key, value);
                System.out.println("加载配置项[配置中心] >>> key[" + key + "],value[" + value + "]");
            }
        } 

    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isResetResistant() {
        return true;
    }

    @Override
    public void onStart(LoggerContext context) {
        this.started = true;
    }

    @Override
    public void onReset(LoggerContext context) {
    }

    @Override
    public void onStop(LoggerContext context) {
    }

    @Override
    public void onLevelChange(Logger logger, Level level) {
    }

    private Set<String> parseKeys() {
        // The map serves as a set, so a key repeated in the file is kept once.
        Map<String, String> keys = new HashMap<String, String>();
        try {
            // 匹配 ${}
            Pattern pattern = Pattern.compile("\\$\\{([A-Za-z.]+\\s*)\\}");
            InputStreamReader inputStreamReader = new InputStreamReader(this.getClass()
                .getClassLoader()
                .getResourceAsStream("logback.xml"));
            BufferedReader in = new BufferedReader(inputStreamReader);
            String s;
            while ((s = in.readLine()) != null) {
                Matcher matcher = pattern.matcher(s);
                while (matcher.find()) {
                    keys.put(matcher.group(1).trim(), matcher.group(1).trim());
                }
            }
            in.close(); // 关闭 in
        } catch (IOException e) {
            // On a read error the keys found so far are still returned.
            e.printStackTrace();
        }
        return keys.keySet();
    }

}
