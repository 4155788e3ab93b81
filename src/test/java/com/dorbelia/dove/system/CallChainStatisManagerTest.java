package com.dorbelia.dove.system;

import static org.junit.Assert.assertEquals;

import com.dorbelia.dove.system.callchain.CallChain;
import com.dorbelia.dove.system.callchain.CallChainNode;
import com.dorbelia.dove.system.callchain.CallChainStatisManager;

import java.util.List;

import org.junit.Test;

public class CallChainStatisManagerTest {

    private static CallChainNode node(String path, long time) {
        CallChainNode node = new CallChainNode();
        node.setMethodPath(path);
        node.setTotalTime(time);
        return node;
    }

    @Test
    public void chainsOfOneKeyAddUpPerMethodInFirstSeenOrder() {
        CallChainStatisManager manager = CallChainStatisManager.getInstance();
        int before = CallChainStatisManager.getTotalResult();
        CallChain first = new CallChain("/unit/chain");
        first.add(node("A.b", 5));
        first.add(node("C.d", 1));
        manager.statistical(first);
        CallChain second = new CallChain("/unit/chain");
        second.add(node("C.d", 2));
        second.add(node("E.f", 4));
        manager.statistical(second);

        List<CallChainNode> result = manager.getStatisResult("/unit/chain");
        assertEquals(3, result.size());
        assertEquals("A.b", result.get(0).getMethodPath());
        assertEquals("C.d", result.get(1).getMethodPath());
        assertEquals(Long.valueOf(2), result.get(1).getCallCount());
        assertEquals(Long.valueOf(3), result.get(1).getTotalTime());
        assertEquals(Long.valueOf(1), result.get(2).getCallCount());
        assertEquals(before + 1, CallChainStatisManager.getTotalResult());
        assertEquals("/unit/chain", manager.getPage(before, 10).get(0).getChainKey());
    }
}
