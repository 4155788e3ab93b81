/*
 * Spring placeholder configurer that resolves each placeholder either to a local default or to a
 * value from the configuration console via ConfigHelper, depending on conf.type.
 * resolvePlaceholder splits the placeholder into key, default, level and comment, then chooses
 * local or remote. doProcessProperties records every bean factory and resolver pair in a static
 * list, then visits bean definitions with DoveBeanDefinitionVisitor. This lets updateProperty
 * replay the same processing later through the most recently constructed instance.
 */
package com.dorbelia.dove.config;

import com.dorbelia.dove.util.JVMUtil;
import com.dorbelia.dove.util.ReflectHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.StringValueResolver;

public class DoveConfigurer extends PropertyPlaceholderConfigurer {

    private final Logger logger = LoggerFactory.getLogger(DoveConfigurer.class);

    /**
     * Shared by all instances and only appended to; updateProperty walks it in insertion order.
     */
    private static List<ConfigurerWraper> configurerWraperList = new ArrayList<ConfigurerWraper>();

    private static DoveConfigurer instance = null;

    private String configType = "default";

    /**
     * Reading the config type here forces ConfigHelper to load its properties file before any
     * placeholder is resolved, and makes this object the static instance.
     */
    public DoveConfigurer() {
        this.configType = ConfigHelper.getConfigType();
        instance = this;
    }

    /**
     * Example with separator ':': ${timeout:30##check##wait time} gives key timeout and raw
     * default 30##check##wait time. A non-empty local property for timeout replaces that raw
     * default. Splitting on ## then gives default 30, level check and comment wait time.
     */
    protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {


        String key = placeholder;
        String defaultValue = "";
        int separatorIndex = placeholder.indexOf(this.valueSeparator);
        if (separatorIndex != -1) {
            key = placeholder.substring(0, separatorIndex);
            defaultValue = placeholder.substring(separatorIndex + valueSeparator.length());

        }
        String localDefaultValue = super.resolvePlaceholder(key, props);
        if (localDefaultValue != null && localDefaultValue.length() > 0) {
            defaultValue = localDefaultValue;
        }

        String comment = "";
        String level = "";
        if (defaultValue != null) {
            String[] arr = defaultValue.split("##");
            defaultValue = arr[0];
            if (arr.length > 1) {
                level = arr[1];
            }
            if (arr.length > 2) {
                comment = arr[2];
                try {
                    // Turns UTF-8 bytes that were read as ISO-8859-1 characters back into readable
                    // text before the comment is logged and sent.
                    comment = new String(comment.getBytes("iso-8859-1"), "utf-8");

                    logger.info(comment);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // local always returns the default without contacting the console, and remote always asks
        // the console. Any other type asks the console unless JVMUtil.isDebug() is true. The
        // console path itself falls back to the same default once its retries fail.
        if ("local".equals(configType)) {

            logger.info(new StringBuilder("加载默认值[本地环境] >>> key[").append(key).append("],defaultValue[").append(localDefaultValue)
                    .append("]").toString());
            return defaultValue;
        } else if ("remote".equals(configType)) {

            String value = ConfigHelper.getInstance().getConfigItem(key, defaultValue, comment, level);
            logger.info(new StringBuilder("加载配置项[配置中心] >>> key[").append(key).append("],value[").append(value).append("]").toString());
            return value;
        } else {
            if (JVMUtil.isDebug()) {
                // 测试环境默认
                logger.info(new StringBuilder("加载默认值[本地环境] >>> key[").append(key).append("],defaultValue[").append(localDefaultValue)
                        .append("]").toString());
                return defaultValue;
            } else {
                String value = ConfigHelper.getInstance().getConfigItem(key, defaultValue, comment, level);
                logger.info(new StringBuilder("加载配置项[配置中心] >>> key[").append(key).append("],value[").append(value).append("]").toString());
                return value;
            }
        }

    }

    /**
     * The pair is recorded before processing, so updateProperty can replay it even if this pass
     * throws.
     */
    protected void doProcessProperties(ConfigurableListableBeanFactory beanFactoryToProcess,
                                       StringValueResolver valueResolver) {

        ConfigurerWraper wrap = new ConfigurerWraper();
        wrap.setBeanFactoryToProcess(beanFactoryToProcess);
        wrap.setValueResolver(valueResolver);

        configurerWraperList.add(wrap);

        innerDoProcessProperties(beanFactoryToProcess, valueResolver);
    }

    /**
     * Follows Spring's own processing steps but uses DoveBeanDefinitionVisitor. The superclass
     * keeps beanName and beanFactory private, so they are read by reflection. If that fails,
     * beanName stays empty and no definition is skipped.
     */
    private void innerDoProcessProperties(ConfigurableListableBeanFactory beanFactoryToProcess,
                                          StringValueResolver valueResolver) {
        BeanDefinitionVisitor visitor = new DoveBeanDefinitionVisitor(valueResolver);
        String beanName = "";
        BeanFactory beanFactory = null;
        try {
            beanName = (String) ReflectHelper.getValueByFieldName(this, "beanName");
            beanFactory = (BeanFactory) ReflectHelper.getValueByFieldName(this, "beanFactory");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String[] beanNames = beanFactoryToProcess.getBeanDefinitionNames();

        for (String curName : beanNames) {
            // Check that we're not parsing our own bean definition,
            // to avoid failing on unresolvable placeholders in properties file locations.
            if (!(curName.equals(beanName) && beanFactoryToProcess.equals(beanFactory))) {
                BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(curName);
                try {
                    visitor.visitBeanDefinition(bd);
                } catch (Exception ex) {
                    // One failing definition aborts the whole pass, wrapped with the bean name and
                    // its resource description.
                    throw new BeanDefinitionStoreException(bd.getResourceDescription(), curName, ex.getMessage(), ex);
                }
            }
        }

        // Resolve placeholders in alias target names and aliases as well.
        beanFactoryToProcess.resolveAliases(valueResolver);

        // Resolve placeholders in embedded values such as annotation attributes.
        beanFactoryToProcess.addEmbeddedValueResolver(valueResolver);
    }

    public String getConfigType() {
        return configType;
    }

    /**
     * Reruns innerDoProcessProperties on every recorded factory and resolver through the static
     * instance, so bean definitions are resolved again against the current configuration source.
     */
    @Deprecated
    public static void updateProperty(String key, String value) {

        for (int i = 0; i < configurerWraperList.size(); i++) {
            ConfigurerWraper wrap = configurerWraperList.get(i);
            instance.innerDoProcessProperties(wrap.getBeanFactoryToProcess(), wrap.getValueResolver());
        }

    }
}
