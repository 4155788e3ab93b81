/*
 * Holds one operation log entry. It records who acted (session, user, ip), where (app, url), when,
 * and which record of which table changed, with the change text in dataChanges. Only operationType
 * can be read back through a getter; the other fields can only be written through this class's
 * methods.
 */
package com.dorbelia.dove.common.audit;

import com.dorbelia.dove.aop.Entity;
import com.dorbelia.dove.aop.Id;
import com.dorbelia.dove.aop.Sequence;
import com.dorbelia.dove.aop.Table;

import java.util.Date;

/**
 * 操作日志，表 operation_log
 */
@Entity
@Table(name = "operation_log")
public class OperationLog {

    /**
     * id has no accessor at all, so code outside can reach it only by reflection.
     */
    @Id
    @Sequence
    private Long id;
    private String operationType;
    private String sessionId;
    private Long userId;
    private String remark;
    private String ip;
    private String url;
    private Date activeTime;
    private String appName;
    private String tableName;
    /**
     * dataId is typed Object so that a record key of any type can be stored.
     */
    private Object dataId;
    private String dataChanges;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setActiveTime(Date activeTime) {
        this.activeTime = activeTime;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public void setDataChanges(String dataChanges) {
        this.dataChanges = dataChanges;
    }
}
