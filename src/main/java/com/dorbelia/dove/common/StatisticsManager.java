/*
 * Static per-thread call chain and request start time, plus one map of call chain nodes shared by
 * all threads.
 */
package com.dorbelia.dove.common;

import com.dorbelia.dove.system.callchain.CallChain;
import com.dorbelia.dove.system.callchain.CallChainNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsManager {
    /**
     * Unset by default. LombokInterceptor.afterCall records nothing when this is null.
     */
    public static final ThreadLocal<CallChain> callHierarchy=new ThreadLocal<CallChain>();


    public static final ThreadLocal<Long> RequestStartTime=new ThreadLocal<Long>();


    public static final Map<String,CallChainNode> CallChainMap =new ConcurrentHashMap<String,CallChainNode>();

}
