/*
 * Saves add, update and delete operation logs through OperationLogBuilder, then polls the log
 * table through TestMapper.logs until the rows appear, since they are written off the calling
 * thread. The sequence runs once with the dao's usual Sequence id type and once with it switched
 * to AutoIncrease by reflection. The log rows of t_user are dropped after each test.
 */
package com.dorbelia.dove.dao;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dorbelia.dove.common.audit.OperationLogBuilder;
import com.dorbelia.dove.common.audit.OperationLogParam;
import com.dorbelia.dove.common.audit.OperationType;
import com.dorbelia.dove.service.BaseService;
import com.dorbelia.dove.support.DoveContext;
import com.dorbelia.dove.util.ParamMap;
import com.dorbelia.dove.util.ReflectHelper;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.test.util.AopTestUtils;

/** The audit log, posted on asyncEBus and written by AsyncLogListener under both id types. */
public class AuditLogTest {

    private final BaseService service = (BaseService) DoveContext.root().getBean("baseService");

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), until count rows exist for the data
     * id; if the final size differs from count, the test fails.
     */
    private List<Map> logs(Object dataId, int count) throws InterruptedException {
        ParamMap params = new ParamMap();
        params.put("tableName", "t_user");
        params.put("dataId", String.valueOf(dataId));
        List<Map> rows = null;
        for (int i = 0; i < 100; i++) {
            rows = service.listByParams("TestMapper.logs", params);
            if (rows.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(count, rows.size());
        return rows;
    }

    private void logsAddUpdateDelete(long id) throws Exception {
        TestUser created = new TestUser(id, "log", 60);
        OperationLogBuilder.get(OperationType.add).set(OperationLogParam.newData, created)
                .set(OperationLogParam.userId, 7L).set(OperationLogParam.remark, "created").save();
        Map add = logs(id, 1).get(0);
        assertEquals("add", add.get("operationType"));
        assertEquals(7L, ((Number) add.get("userId")).longValue());
        assertEquals("dove", add.get("appName"));

        TestUser changed = new TestUser(id, "log", 61);
        OperationLogBuilder.get(OperationType.update, "session-1").set(OperationLogParam.oldData, created)
                .set(OperationLogParam.newData, changed).save();
        // The test takes the second row as the update.
        Map update = logs(id, 2).get(1);
        assertEquals("session-1", update.get("sessionId"));
        JSONArray changes = JSON.parseArray((String) update.get("dataChanges"));
        // Only age differs between the old and new data (60 to 61), so exactly one change is
        // recorded.
        assertEquals(1, changes.size());
        assertEquals("age", changes.getJSONObject(0).getString("field"));
        assertEquals(60, changes.getJSONObject(0).getIntValue("oldVal"));
        assertEquals(61, changes.getJSONObject(0).getIntValue("newVal"));

        OperationLogBuilder.get(OperationType.delete).set(OperationLogParam.oldData, changed).save();
        assertEquals("delete", logs(id, 3).get(2).get("operationType"));
    }

    /** the AutoIncrease rows lie ahead of the program's sequence: left behind, its next ids collide with them */
    @After
    public void removeTheRowsWritten() {
        ParamMap params = new ParamMap();
        params.put("tableName", "t_user");
        service.execute("TestMapper.dropLogs", params);
    }

    @Test
    public void writesOperationLogRowsUnderBothIdTypes() throws Exception {
        logsAddUpdateDelete(101L);

        // The bean is a proxy, so the field is set on the object behind it.
        Object dao = AopTestUtils.getUltimateTargetObject(DoveContext.root().getBean("commonDao"));
        ReflectHelper.setValueByFieldName(dao, "opertaionLogIdType", "AutoIncrease");
        try {
            logsAddUpdateDelete(102L);
        } finally {
            // Restored in finally, so the switch never outlasts this test.
            ReflectHelper.setValueByFieldName(dao, "opertaionLogIdType", "Sequence");
        }
    }
}
