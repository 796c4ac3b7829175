/*
 * Takes and gives back data locks keyed by id, entity and operation through DataMutex, either one
 * at a time or for a list. batchRequest returns a per-id result map, and getRequestResultList
 * turns that map into the list of locked ids, adding one error entry for each id that was not
 * locked. release takes the same three values as request.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mutex.DataMutex;

/**
 * 数据互斥锁帮助类：按(数据id, 实体, 操作)申请和释放锁
 */
public class MutexServiceHelper {

    /**
     * Creates a new DataMutex on each call and returns whether the lock was granted.
     */
    public static boolean request(String dataId, String entityName, String operationKey) {
        return DataMutex.create().require(dataId, entityName, operationKey);
    }

    public static void release(String dataId, String entityName, String operationKey) {
        DataMutex.create().release(dataId, entityName, operationKey);
    }

    /**
     * 批量申请锁，返回每个id是否申请成功
     */
    public static Map<String, Boolean> batchRequest(List<String> dataIds, String entityName, String operationKey) {
        // Keeps the order of dataIds; a repeated id is requested again, and its later result
        // replaces the earlier one in the map.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String dataId : dataIds) {
            result.put(dataId, request(dataId, entityName, operationKey));
        }
        return result;
    }

    public static void batchRelease(List<String> dataIds, String entityName, String operationKey) {
        // Releases every listed id, without checking which ones batchRequest granted.
        for (String dataId : dataIds) {
            release(dataId, entityName, operationKey);
        }
    }

    /**
     * 返回申请到锁的数据id，未申请到锁的数据记入错误信息
     */
    public static List<String> getRequestResultList(DynamicObject[] dataEntities, List<OperateErrorInfo> errors, Map<String, Boolean> requestResult) {
        // Primary keys are turned into text with String.valueOf, so they match the string keys
        // that batchRequest put into requestResult.
        List<String> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(String.valueOf(dataEntity.getPkValue()));
        }
        return getRequestResultList(ids, errors, requestResult);
    }

    public static List<String> getRequestResultList(List<String> dataIds, List<OperateErrorInfo> errors, Map<String, Boolean> requestResult) {
        // An id that appears twice in the input appears once per occurrence in the output. For
        // example, ids "7" and "8" with results {7: true, 8: false} return ["7"] and add one error
        // for "8".
        List<String> locked = new ArrayList<>(dataIds.size());
        for (String dataId : dataIds) {
            // An id missing from requestResult counts as not locked, the same as false.
            if (Boolean.TRUE.equals(requestResult.get(dataId))) {
                locked.add(dataId);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                // Here each id must be decimal text within the long range, because Long.valueOf
                // parses it for the error's primary key and throws NumberFormatException
                // otherwise.
                error.setPkValue(Long.valueOf(dataId));
                error.setMessage(ResManager.loadKDString("数据正被其他操作锁定，请稍后再试。", "MutexServiceHelper_0", "tmc-fbp-common"));
                errors.add(error);
            }
        }
        return locked;
    }
}
