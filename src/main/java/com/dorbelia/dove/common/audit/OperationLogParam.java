/*
 * Keys accepted by OperationLogBuilder.set, each routed to one log or wrapper slot.
 */
package com.dorbelia.dove.common.audit;

public enum OperationLogParam {
    userId,remark,newData,oldData
}
