/*
 * Builds the two Spring contexts lazily on first use and keeps them in static fields for the rest
 * of the JVM. root() creates the root context, registers it in a mock servlet context under the
 * root-context attribute, and loads test-schema.sql into its DataSource. It then creates the MVC
 * context as the root's child. mvc() and bean() both go through root(), so any of the three
 * triggers the setup.
 */
package com.dorbelia.dove.support;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The program's two contexts as web.xml joins them (root from applicationContext.xml, MVC from
 * spring-mvc.xml under it), plus the test beans; started once per test JVM, against the services
 * that stubs/services.sh starts.
 */
public final class DoveContext {

    private static XmlWebApplicationContext root;
    private static XmlWebApplicationContext mvc;

    /**
     * Synchronized so that concurrent first calls build the contexts only once.
     */
    public static synchronized WebApplicationContext root() {
        if (root == null) {
            MockServletContext servletContext = new MockServletContext();
            root = new XmlWebApplicationContext();
            root.setServletContext(servletContext);
            root.setConfigLocations("classpath:applicationContext.xml", "classpath:test-beans.xml");
            root.refresh();
            // Registered before the MVC context is refreshed, so code that looks up the root
            // context through the servlet context finds it.
            servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
            // The schema is loaded after the root refresh, because it needs the DataSource bean,
            // and before the MVC context starts.
            new ResourceDatabasePopulator(new ClassPathResource("test-schema.sql")).execute(root.getBean(DataSource.class));
            mvc = new XmlWebApplicationContext();
            mvc.setServletContext(servletContext);
            mvc.setParent(root);
            mvc.setConfigLocation("classpath:spring-mvc.xml");
            mvc.refresh();
        }
        return root;
    }

    public static WebApplicationContext mvc() {
        root();
        return mvc;
    }

    /**
     * Looks only in the root context; a parent context never searches its child, so beans defined
     * only in spring-mvc.xml are not found here.
     */
    public static <T> T bean(Class<T> type) {
        return root().getBean(type);
    }
}
