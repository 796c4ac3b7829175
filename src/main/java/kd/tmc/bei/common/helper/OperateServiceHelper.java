/*
 * Thin wrapper that runs a named operation on the given entities through the platform operation
 * service and hands back the OperationResult unchanged, so callers read its success and errors
 * themselves.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 银企操作执行帮助类
 */
public class OperateServiceHelper {

    /** 执行操作并原样返回结果，失败不抛出异常，由调用方处理错误信息 */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }
}
