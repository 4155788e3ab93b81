/*
 * Holder pairing a bean factory with the resolver applied to it. DoveConfigurer keeps one pair per
 * processing pass in a static list so that updateProperty can replay placeholder resolution on
 * each pair later.
 */
package com.dorbelia.dove.config;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.StringValueResolver;

public class ConfigurerWraper {
    private ConfigurableListableBeanFactory beanFactoryToProcess;

    private StringValueResolver valueResolver;

    public ConfigurableListableBeanFactory getBeanFactoryToProcess() {
        return beanFactoryToProcess;
    }

    public void setBeanFactoryToProcess(ConfigurableListableBeanFactory beanFactoryToProcess) {
        this.beanFactoryToProcess = beanFactoryToProcess;
    }

    public StringValueResolver getValueResolver() {
        return valueResolver;
    }

    public void setValueResolver(StringValueResolver valueResolver) {
        this.valueResolver = valueResolver;
    }
}
