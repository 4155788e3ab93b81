/*
 * Carries one OperationLog together with the record's state before and after the operation; all
 * three are plain properties with no checks, so any of them may be null.
 */
package com.dorbelia.dove.common.audit;

/**
 * 操作日志及其前后数据，经 asyncEBus 交给 AsyncLogListener
 */
public class OperationLogWrap {

    private OperationLog log;
    private Object oldData;
    private Object newData;

    public OperationLog getLog() {
        return log;
    }

    public void setLog(OperationLog log) {
        this.log = log;
    }

    public Object getOldData() {
        return oldData;
    }

    public void setOldData(Object oldData) {
        this.oldData = oldData;
    }

    public Object getNewData() {
        return newData;
    }

    public void setNewData(Object newData) {
        this.newData = newData;
    }
}
