/*
 * Singleton that merges recorded CallChain objects into a CallChainStatis per key, kept in static
 * collections. It returns them as ordered node lists or as pages of chains in first-seen order.
 * statistical, getStatisResult and getPage lock the instance; get and getTotalResult read without
 * locking.
 */
package com.dorbelia.dove.system.callchain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallChainStatisManager {

  private static Map<String, CallChainStatis> chainsMap = new HashMap<String, CallChainStatis>();
  /**
   * Chain keys in first-seen order, used as the index for paging.
   */
  private static List<String> chainsList = new ArrayList<String>();
  private static CallChainStatisManager callChainManager = new CallChainStatisManager();

  private CallChainStatisManager() {}

  public synchronized void statistical(CallChain callChain) {
    String chainKey = callChain.getChainKey();
    List<CallChainNode> chainNodeList = callChain.getChainNodeList();


    CallChainStatis callChainStatis = chainsMap.get(chainKey);
    if (callChainStatis == null) {// 判断这种调用链是否有过
      callChainStatis = new CallChainStatis(chainKey);
      chainsMap.put(chainKey, callChainStatis);
      chainsList.add(chainKey);
    }

    Map<String, CallChainNode> statisMap = callChainStatis.getStatisMap();
    List<String> statisSort = callChainStatis.getStatisSort();
    callChainStatis.setCallCount(callChainStatis.getCallCount() + 1L);

    for (CallChainNode oneCall : chainNodeList) {

      String methodPath = oneCall.getMethodPath();
      // The incoming node is set up as a one-call aggregate so it can be stored as-is if its path
      // is new; it is stored itself, not copied.
      oneCall.setCallCount(1L);
      Long nodeTotalTime = oneCall.getTotalTime();
      oneCall.setLongestCost(nodeTotalTime);
      // The chain total adds every node's time, e.g. nodes of 5 and 3 ms add 8 ms.
      callChainStatis.setTotalTime(callChainStatis.getTotalTime() + nodeTotalTime);

      // A path repeated within one chain also merges here: calls of 4 and 7 ms give callCount 2,
      // totalTime 11 and longestCost 7.
      if (statisMap.containsKey(methodPath)) {// 统计过
        CallChainNode statisNode = statisMap.get(methodPath);
        statisNode.setCallCount(statisNode.getCallCount() + 1L);
        statisNode.setTotalTime(statisNode.getTotalTime() + nodeTotalTime);
        if (statisNode.getLongestCost() < nodeTotalTime) {
          statisNode.setLongestCost(nodeTotalTime);
        }
      } else {
        statisMap.put(methodPath, oneCall);
        statisSort.add(methodPath);
      }

    }

  }

  public synchronized List<CallChainNode> getStatisResult(String chainKey) {
    // A key that was never recorded gives null here, and the next line then throws
    // NullPointerException.
    CallChainStatis callChainStatis = chainsMap.get(chainKey);

    Map<String, CallChainNode> statisMap = callChainStatis.getStatisMap();
    List<String> statisSort = callChainStatis.getStatisSort();

    List<CallChainNode> result = new ArrayList<CallChainNode>();

    for (String key : statisSort) {
      CallChainNode callChainNode = statisMap.get(key);
      result.add(callChainNode);
    }

    return result;
  }

  public CallChainStatis get(String chainKey) {
    return chainsMap.get(chainKey);
  }

  public synchronized List<CallChainStatis> getPage(int currentResult,int pageSize) {
    List<CallChainStatis> result = new ArrayList<CallChainStatis>();
    // Only the upper bound is clipped: with 5 chains, currentResult 3 and pageSize 4 return
    // indices 3 and 4, and a start past the end returns an empty list.
    int lastResult = currentResult + pageSize;
    if(lastResult > chainsList.size()) {
      lastResult = chainsList.size();
    }

    for(int i=currentResult;i<lastResult;i++) {
      String chainKey = chainsList.get(i);
      result.add(chainsMap.get(chainKey));
    }
    return result;
  }

  /**
   * 获取监控管理器实例
   * 
   * @return 监控管理器实例
   */
  public static CallChainStatisManager getInstance() {
    return callChainManager;
  }

  public static int getTotalResult(){
    return chainsList.size();
  }

}
