/*
 * Stand-in for the host platform's operation validator: the host hands it the records of an
 * operation, runs validate(), and keeps the operation from the records it reports errors on.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private OperateOption option;

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void initialize(OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(level);
        error.setMessage(message);
        error.setPkValue(dataEntity.getBillPkId());
        errors.add(error);
    }
}
