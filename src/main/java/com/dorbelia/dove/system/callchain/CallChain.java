/*
 * Collects the nodes recorded for one call chain under its key, in the order they are added;
 * CallChainStatisManager.statistical merges them into per-key statistics.
 */
package com.dorbelia.dove.system.callchain;

import java.util.ArrayList;
import java.util.List;

/**
 * 单条调用链
 * 
 *
 */
public class CallChain {

  private String chainKey;

  private List<CallChainNode> chainNodeList = new ArrayList<CallChainNode>();

  public CallChain(String chainKey) {
    this.chainKey = chainKey;
  }

  public void add(CallChainNode node) {
    chainNodeList.add(node);
  }

  public String getChainKey() {
    return chainKey;
  }

  public List<CallChainNode> getChainNodeList() {
    return chainNodeList;
  }
}
