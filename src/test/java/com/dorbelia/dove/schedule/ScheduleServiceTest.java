/*
 * Starts an in-process ZooKeeper on port 21810 and loads schedule-test.xml twice, choosing the
 * task class through the system property schedule.task. The first load must run EverySecond at
 * least twice within 20 seconds. The second load, with NoCron, must fail at bean creation with the
 * annotation-check message. The property is cleared in finally so it cannot leak into later tests
 * in the same JVM.
 */
package com.dorbelia.dove.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dangdang.ddframe.job.api.JobExecutionMultipleShardingContext;
import com.dangdang.ddframe.job.internal.schedule.JobRegistry;
import com.dorbelia.dove.schedule.simple.SimpleScheduleTask;
import com.dorbelia.dove.schedule.simple.SimpleScheduled;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** ScheduleService with enableJob on a ZooKeeper (curator-test's, in this JVM). */
public class ScheduleServiceTest {

    /**
     * Static, so the task instance Spring creates can reach it. Each run of EverySecond counts it
     * down once, and two runs release the await.
     */
    static final CountDownLatch runs = new CountDownLatch(2);

    @SimpleScheduled(cron = "0/1 * * * * ?", description = "every second")
    public static class EverySecond extends SimpleScheduleTask {
        @Override
        public void process(JobExecutionMultipleShardingContext context) {
            runs.countDown();
        }
    }

    @SimpleScheduled(description = "no cron")
    public static class NoCron extends SimpleScheduleTask {
        @Override
        public void process(JobExecutionMultipleShardingContext context) {
        }
    }

    @Test
    public void aTaskRunsOnItsCronAndOneWithoutCronIsRefused() throws Exception {
        try (TestingServer zookeeper = new TestingServer(21810)) {
            // Set before each context is created, so that each load picks up the class named here.
            System.setProperty("schedule.task", EverySecond.class.getName());
            try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("schedule-test.xml")) {
                assertTrue(runs.await(20, TimeUnit.SECONDS));
                // Shuts down the job registered as task, so it stops firing before the second
                // context is loaded.
                JobRegistry.getInstance().getJobScheduleController("task").shutdown();
            }
            System.setProperty("schedule.task", NoCron.class.getName());
            try {
                // close is only reached if the context was created successfully, and in that case
                // the test fails.
                new ClassPathXmlApplicationContext("schedule-test.xml").close();
                fail("a task without cron started");
            } catch (BeanCreationException e) {
                // getMostSpecificCause reaches past Spring's wrapping exceptions to the message of
                // the root cause.
                assertEquals("SimpleScheduled注解配置不正确", e.getMostSpecificCause().getMessage());
            }
        } finally {
            System.clearProperty("schedule.task");
        }
    }
}
