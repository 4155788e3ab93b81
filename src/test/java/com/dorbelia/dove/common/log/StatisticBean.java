package com.dorbelia.dove.common.log;

import com.dorbelia.dove.aop.interceptor.NoStatistic;
import com.dorbelia.dove.aop.interceptor.Statistic;

/** A bean of test-beans.xml measured by @Statistic, with one method left out. */
@Statistic
public class StatisticBean {

    public String work() {
        return "worked";
    }

    /**
     * Left out of measuring, so its configured script never runs and no failure is logged.
     */
    @NoStatistic
    public String quiet() {
        return "quiet";
    }
}
