/*
 * Starts an elastic-job SpringJobScheduler for every SimpleScheduleTask bean the Spring container
 * creates, using a ZooKeeper registry center. afterPropertiesSet builds and initialises regCenter
 * when jobs are enabled. Then postProcessAfterInitialization reads each task's @SimpleScheduled
 * cron and description into a job config and initialises its scheduler. Because this is a
 * BeanPostProcessor, Spring initialises it before the ordinary beans it processes, so regCenter is
 * ready when tasks arrive.
 */
package com.dorbelia.dove.schedule;

import com.dangdang.ddframe.job.spring.schedule.SpringJobScheduler;
import com.dangdang.ddframe.reg.base.CoordinatorRegistryCenter;
import com.dangdang.ddframe.reg.zookeeper.ZookeeperConfiguration;
import com.dangdang.ddframe.reg.zookeeper.ZookeeperRegistryCenter;
import com.dorbelia.dove.schedule.simple.SimpleJobConfigDto;
import com.dorbelia.dove.schedule.simple.SimpleScheduleTask;
import com.dorbelia.dove.schedule.simple.SimpleScheduled;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ScheduleService implements BeanPostProcessor, ApplicationContextAware, InitializingBean {

    private Logger logger = LoggerFactory.getLogger(ScheduleService.class);

    /**
     * Defaults to false, so no registry is created and no task is scheduled unless the property is
     * set.
     */
    @Value("${enableJob:false}")
    private boolean enableJob;

    /**
     * job使用的zk地址
     */
    @Value("${elastic.job.registry:192.168.1.50:2182,192.168.1.51:2181,192.168.1.52:2181}")
    private String registryUrl;

    private ApplicationContext applicationContext;

    /**
     * Stays null when jobs are disabled or the registry property equals the raw placeholder text.
     */
    private CoordinatorRegistryCenter regCenter;

    /**
     * Copied into every job config as its misfire setting.
     */
    @Value("${enableJob.missFire:true}")
    private boolean missFire;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Beans that are not tasks are returned unchanged.
        if (bean instanceof SimpleScheduleTask) {
            if (!enableJob) {
                logger.warn("${enableJob}为fasle,不启用SpringJobScheduler！");
                return bean;
            }
            // Jobs enabled but no registry center fails creation of the first task bean.
            if (regCenter == null) {
                throw new NullPointerException("未配置elastic.job.registry属性");
            }
            SimpleScheduleTask task = (SimpleScheduleTask) bean;
            SimpleScheduled annotation = task.getClass().getAnnotation(SimpleScheduled.class);
            // A task class without @SimpleScheduled, or with a blank cron, fails its bean
            // creation.
            if (annotation == null || StringUtils.isBlank(annotation.cron())) {
                throw new NullPointerException("SimpleScheduled注解配置不正确");
            }
            SimpleJobConfigDto simpleJobConfigDto = new SimpleJobConfigDto(beanName, task.getClass(), 1, annotation.cron());
            simpleJobConfigDto.setDescription(annotation.description());
            simpleJobConfigDto.setMisfire(missFire);
            SpringJobScheduler springJobScheduler = new SpringJobScheduler(regCenter, simpleJobConfigDto);
            // The context must be set before init() is called.
            springJobScheduler.setApplicationContext(applicationContext);
            springJobScheduler.init();
        }
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (!enableJob) {
            return;
        }
        // The registry center is built only when the resolved value differs from the literal
        // unresolved placeholder text.
        if (!registryUrl.equals("${elastic.job.registry}")) {
            // All jobs register under the "dove-schedule" namespace.
            ZookeeperConfiguration zkConfig = new ZookeeperConfiguration(registryUrl, "dove-schedule");
            regCenter = new ZookeeperRegistryCenter(zkConfig);
            regCenter.init();
        }
    }
}
