/*
 * Runs platform operations by key, on ids or on data entities. Both execOperate forms pass the
 * result through throwOnError, while execOperateWithoutThrow hands back whatever the platform
 * returned.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作执行帮助类：execOperate 在操作失败或带回错误信息时抛出业务异常，异常信息为各条不同的错误信息
 */
public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return throwOnError(OperationServiceHelper.executeOperate(operationKey, entityName, ids, option));
    }

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return throwOnError(OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option));
    }

    /** 执行操作并原样返回结果，不因失败抛出异常 */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, ids, option);
    }

    /**
     * Throws even when isSuccess is true if any error or validation info came back.
     */
    private static OperationResult throwOnError(OperationResult result) {
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess() || !infos.isEmpty()) {
            // Messages are de-duplicated in order and joined by newlines, so infos "A", "B", "A"
            // give "A\nB"; when there are no infos, the result's own message is used.
            String message = infos.isEmpty() ? result.getMessage()
                    : infos.stream().map(IOperateInfo::getMessage).distinct().collect(Collectors.joining("\n"));
            throw new KDBizException(message);
        }
        // Reached only when the operation succeeded and returned no info entries.
        return result;
    }
}
