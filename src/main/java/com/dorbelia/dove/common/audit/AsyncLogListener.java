/*
 * Guava event-bus handler that completes an operation log from its wrapper and saves it. It stamps
 * the current time and the application name. For add, delete and update it then takes the table
 * name from the data object's class and reads its id field by reflection. An update also records
 * the whole new object as JSON, or a field diff against the old one. A missing required data
 * object throws, so that log is never saved.
 */
package com.dorbelia.dove.common.audit;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.Subscribe;
import com.dorbelia.dove.aop.AsynEventSubscriber;
import com.dorbelia.dove.plugin.SqlPluginHelper;
import com.dorbelia.dove.system.SystemManager;
import com.dorbelia.dove.util.ReflectHelper;

import java.util.Date;

@AsynEventSubscriber
public class AsyncLogListener  {

    @Subscribe
    public void onOperationLog(OperationLogWrap logWrap){

        OperationLog log = logWrap.getLog();
        log.setActiveTime(new Date());
        Object newData = logWrap.getNewData();
        Object oldData = logWrap.getOldData();
        log.setAppName(SystemManager.getAppName());
        if (OperationType.add.name().equals(log.getOperationType())) {
            if (newData == null)
                throw new RuntimeException("add operation should have a newData Parameter");

            log.setTableName(SqlPluginHelper.getTableName(newData.getClass()));
            try {
                Object id =  ReflectHelper.getValueByFieldName(newData, "id");
                log.setDataId(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (OperationType.delete.name().equals(log.getOperationType())) {
            if (oldData == null)
                throw new RuntimeException("delete operation should have a oldData Parameter");

            log.setTableName(SqlPluginHelper.getTableName(oldData.getClass()));
            try {
                // The cast to Long means any other id type fails inside the try. The failure is
                // only printed and the data id is not set, whereas the add branch accepts any id
                // type.
                Long id = (Long) ReflectHelper.getValueByFieldName(oldData, "id");
                log.setDataId(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (OperationType.update.name().equals(log.getOperationType())) {
            if (newData == null)
                throw new RuntimeException("update operation should a newData Parameter");

            try {
                Long id = (Long) ReflectHelper.getValueByFieldName(newData, "id");
                log.setDataId(id);
            } catch (Exception e) {
                e.printStackTrace();
            }


            log.setTableName(SqlPluginHelper.getTableName(newData.getClass()));
            // With no old data there is nothing to diff against, so the full new object is
            // serialized instead.
            if (oldData == null)
                log.setDataChanges(JSON.toJSONString(newData));
            else {
                String changes = OperationLogBuilder.compareData(oldData, newData);

                log.setDataChanges(changes);
            }
        }

        SystemManager.getBaseService().save(log);
    }
}
