package com.dorbelia.dove.schedule.simple;

import com.dangdang.ddframe.job.plugin.job.type.simple.AbstractSimpleElasticJob;

/**
 * 定时任务基类
 */
public abstract class SimpleScheduleTask extends AbstractSimpleElasticJob {

}
