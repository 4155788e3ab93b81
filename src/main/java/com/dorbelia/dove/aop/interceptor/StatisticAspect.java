/*
 * Wraps each call to a method of a type or method marked @Statistic, unless the type or method is
 * also marked @NoStatistic. It takes one start time and passes it to both LombokInterceptor hooks,
 * so both hooks see the same start.
 */
package com.dorbelia.dove.aop.interceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 统计 @Statistic 标注的类和方法(@NoStatistic 除外)：调用前执行动态脚本，调用后记录耗时与调用链
 */
@Aspect
public class StatisticAspect {

    @Around("(@within(com.dorbelia.dove.aop.interceptor.Statistic) || @annotation(com.dorbelia.dove.aop.interceptor.Statistic))"
            + " && !@within(com.dorbelia.dove.aop.interceptor.NoStatistic) && !@annotation(com.dorbelia.dove.aop.interceptor.NoStatistic)")
    public Object statistic(ProceedingJoinPoint point) throws Throwable {
        String className = point.getSignature().getDeclaringTypeName();
        String methodName = point.getSignature().getName();
        long start = System.currentTimeMillis();
        // beforeCall runs outside the try, so if it throws, the target is not invoked and
        // afterCall does not run.
        LombokInterceptor.beforeCall(className, methodName, start);
        try {
            return point.proceed();
        } finally {
            // In finally, so afterCall runs whether proceed returns or throws; the target's
            // exception still propagates unchanged.
            LombokInterceptor.afterCall(className, methodName, start);
        }
    }
}
