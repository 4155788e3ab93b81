/*
 * Holds per-method timing: first a single recorded call, then, once merged by
 * CallChainStatisManager, the running totals for that method path. The boxed setters unbox, so
 * passing null throws NullPointerException.
 */
package com.dorbelia.dove.system.callchain;

public class CallChainNode {

  private String methodPath;
  private String methodName;
  private long callCount;
  private long totalTime;
  /**
   * Largest single time seen; when a node becomes the aggregate, this is set from that first
   * call's time.
   */
  private long longestCost;


  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public Long getCallCount() {
    return callCount;
  }

  public void setCallCount(Long callCount) {
    this.callCount = callCount;
  }

  public Long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(Long totalTime) {
    this.totalTime = totalTime;
  }

  public String getMethodPath() {
    return methodPath;
  }

  public void setMethodPath(String methodPath) {
    this.methodPath = methodPath;
  }

  public long getLongestCost() {
    return longestCost;
  }

  public void setLongestCost(long longestCost) {
    this.longestCost = longestCost;
  }
}
