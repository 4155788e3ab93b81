/*
 * Handles Spring context refreshes: it registers beans annotated with AsynEventSubscriber on the
 * asyncEBus bean, stores the root and web contexts in static fields of Const, and after a child
 * context refresh runs every ResourceBooter bean. The static accessors rely on those fields and on
 * the instance captured by the constructor.
 */
package com.dorbelia.dove.system;

import com.dorbelia.dove.aop.AsynEventSubscriber;
import com.dorbelia.dove.service.BaseService;
import com.dorbelia.dove.util.Const;

import com.google.common.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.WebApplicationContext;

public class SystemManager implements ApplicationListener<ContextRefreshedEvent> {

	@Value("${appName}")
	private String appName;

	private static SystemManager instance = null;

	/**
	 * Stores the last constructed instance statically so that getAppName can reach the injected
	 * appName.
	 */
	public SystemManager() {
		instance = this;
	}

	public void doBoot() throws BeansException {
		Map<String, ResourceBooter> beans = new HashMap<String, ResourceBooter>();
		if (Const.Application_context != null) {
			beans = Const.Application_context.getBeansOfType(ResourceBooter.class);
			for (ResourceBooter bb : beans.values()) {
				bb.run();
			}
		}

		if (Const.Web_Application_context != null) {
			beans = Const.Web_Application_context.getBeansOfType(ResourceBooter.class);
			for (ResourceBooter bb : beans.values()) {
				bb.run();
			}

		}

	}

	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (event.getApplicationContext().containsBean("asyncEBus")) {
			EventBus asyncEBus = (EventBus) event.getApplicationContext().getBean("asyncEBus");
			for (Object subscriber : event.getApplicationContext().getBeansWithAnnotation(AsynEventSubscriber.class).values()) {
				asyncEBus.register(subscriber);
			}
		}
		// A context with no parent is taken as the root; otherwise its parent becomes the root and
		// the context itself is cast to WebApplicationContext.
		if (event.getApplicationContext().getParent() == null)// root application
																														// context
			Const.Application_context = event.getApplicationContext();
		else {
			Const.Application_context = event.getApplicationContext().getParent();
			Const.Web_Application_context = (WebApplicationContext) event.getApplicationContext();
		}

		// Booting waits for a child refresh so both contexts are stored first; with only a root
		// context, doBoot is never called from here.
		if (event.getApplicationContext().getParent() != null) {
			doBoot();
		}
	}

	/**
	 * Looks in the root context first and falls back to the web context.
	 */
	public static BaseService getBaseService() {
		if (Const.Application_context.containsBean("baseService")) {
			return (BaseService) Const.Application_context.getBean("baseService");
		} else {
			return (BaseService) Const.Web_Application_context.getBean("baseService");
		}
	}
	
	public static String getAppName() {
		return instance.appName;
	}

}
