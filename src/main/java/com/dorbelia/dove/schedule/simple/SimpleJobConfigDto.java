/*
 * Job configuration built from a name, a job class, a sharding total count and a cron expression,
 * all handed straight to the JobConfiguration constructor.
 */
package com.dorbelia.dove.schedule.simple;

import com.dangdang.ddframe.job.api.ElasticJob;
import com.dangdang.ddframe.job.api.JobConfiguration;

/**
 * 简单定时任务配置
 */
public class SimpleJobConfigDto extends JobConfiguration {

    public SimpleJobConfigDto(String jobName, Class<? extends ElasticJob> jobClass, int shardingTotalCount, String cron) {
        super(jobName, jobClass, shardingTotalCount, cron);
    }
}
