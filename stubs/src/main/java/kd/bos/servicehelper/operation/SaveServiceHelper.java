/*
 * Stand-in for the host platform's save service: save stores the records (new ones get ids),
 * update writes the fields a new object carries onto the stored record;
 * saveOperate runs the entity's save operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.OperationEngine;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    /** A new object naming a stored record (by id) updates only the fields it carries. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject stored = dataEntity.getDataEntityState().getFromDatabase() ? null
                    : DataStore.find(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue());
            if (stored != null) {
                dataEntity.getValues().forEach(stored::set);
                DataStore.save(stored);
            } else {
                DataStore.save(dataEntity);
            }
        }
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationEngine.execute("save", entityNumber, dataEntities, option);
    }

    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, dataEntities, option);
    }
}
