/*
 * Base operation plugin that maps the platform's transaction callbacks to three hooks: process
 * when the operation transaction begins, beforeCommit when it ends, and afterProcess after it
 * finishes. It also keeps the operation's variables and result from initialize for subclasses to
 * use.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

/**
 * 业务操作服务基类：事务内 process，提交前 beforeCommit，事务后 afterProcess
 */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    protected Map<String, String> operationVariable;

    protected OperationResult operationResult;

    @Override
    public void initialize(OperateOption option, OperationResult result) {
        super.initialize(option, result);
        // Stored here so that subclasses can read option variables and add to the result in any
        // hook; both fields are null until initialize runs.
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }

    /**
     * By default no extra fields are selected; subclasses return the field keys they need.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        process(dataEntities);
    }

    @Override
    public void endOperationTransaction(DynamicObject[] dataEntities) {
        beforeCommit(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        afterProcess(dataEntities);
    }
}
