/*
 * Wraps Spring's classpath component scanner with no default filters, so the filters added before
 * scan decide which classes are found. scan splits the package list, queries each package in turn
 * and loads every candidate class with the default class loader.
 */
package com.dorbelia.dove.beans.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class MapClassScanner {
    /**
     * With false, no default include filters are registered, so nothing matches until
     * addIncludeFilter is called.
     */
    private final ClassPathScanningCandidateComponentProvider
            scanner = new ClassPathScanningCandidateComponentProvider(false);

    public final Collection<Class<?>> scan(String basePackages) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // For example, "a.b, c.d;e" yields three packages. Tokens are trimmed and empty ones are
        // dropped.
        String[] basePackageArray = StringUtils.tokenizeToStringArray(basePackages, ",; \t\n");
        for (String basePackage : basePackageArray) {
            Set<BeanDefinition> candidateComponents =
                    scanner.findCandidateComponents(basePackage);
            for (BeanDefinition candidate : candidateComponents) {
                // Results go into a list, so a class found under overlapping packages appears more
                // than once.
                Class<?> candidateClass = ClassUtils.resolveClassName(candidate.getBeanClassName(),
                        ClassUtils.getDefaultClassLoader());
                classes.add(candidateClass);
            }
        }
        return classes;
    }

    public void addIncludeFilter(TypeFilter filter) {
        scanner.addIncludeFilter(filter);
    }

    public void addExcludeFilter(TypeFilter filter) {
        scanner.addExcludeFilter(filter);
    }
}
