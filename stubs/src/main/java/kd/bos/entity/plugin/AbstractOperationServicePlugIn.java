/*
 * Stand-in for the host platform's operation plug-in: the host calls its events around the
 * operation's transaction (begin, standard action, end, after) and before returning the result.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractOperationServicePlugIn {

    private OperationResult hostResult;

    public void initialize(OperateOption option, OperationResult result) {
        this.hostResult = result;
    }

    public OperationResult getOperationResult() {
        return hostResult;
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void onReturnOperation(IOperationResult operationResult) throws KDException {
    }
}
