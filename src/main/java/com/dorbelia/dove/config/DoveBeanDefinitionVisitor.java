/*
 * Passes the resolver unchanged to Spring's BeanDefinitionVisitor, so visiting a bean definition
 * resolves its string values exactly as the inherited visitor does.
 */
package com.dorbelia.dove.config;

import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.util.StringValueResolver;

/**
 * DoveConfigurer 用它解析 bean 定义中的占位符
 */
public class DoveBeanDefinitionVisitor extends BeanDefinitionVisitor {

    public DoveBeanDefinitionVisitor(StringValueResolver valueResolver) {
        super(valueResolver);
    }
}
