/*
 * Holds aggregated statistics for one chain key, filled in by CallChainStatisManager: number of
 * runs, summed time, and one merged CallChainNode per method path in first-seen order.
 */
package com.dorbelia.dove.system.callchain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallChainStatis {
  private String chainKey;
  /**
   * Counts runs of the chain; it goes up once per statistical call, not once per node.
   */
  private Long callCount = 0L;
  private Long totalTime = 0L;
  private Map<String, CallChainNode> statisMap = new HashMap<String, CallChainNode>();
  /**
   * Method paths in the order they were first seen; the HashMap has no order, so results are read
   * through this list.
   */
  private List<String> statisSort = new ArrayList<String>();

  public CallChainStatis(String chainKey) {
    this.chainKey = chainKey;
  }

  public String getChainKey() {
    return chainKey;
  }

  public Map<String, CallChainNode> getStatisMap() {
    return statisMap;
  }

  public void setStatisMap(Map<String, CallChainNode> statisMap) {
    this.statisMap = statisMap;
  }


  public List<String> getStatisSort() {
    return statisSort;
  }

  public void setStatisSort(List<String> statisSort) {
    this.statisSort = statisSort;
  }

  public void setChainKey(String chainKey) {
    this.chainKey = chainKey;
  }

  public Long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(Long totalTime) {
    this.totalTime = totalTime;
  }

  public Long getCallCount() {
    return callCount;
  }

  public void setCallCount(Long callCount) {
    this.callCount = callCount;
  }

}
