/*
 * Stand-in for the host platform's operation result: success, the ids that went through, and the
 * errors of the validators and of the operation itself.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Collects an operation's outcome. addErrorInfo clears success, but errors added to the validate
 * result leave it set. getAllErrorOrValidateInfo returns a new list each call, with validator
 * errors first and then the rest.
 */
public class OperationResult implements IOperationResult {

    private boolean success = true;

    private boolean showMessage = true;

    private String message;

    private List<Object> successPkIds = new ArrayList<>();

    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Who started the operation; the stand-in host keeps none. */
    public String getSponsor() {
        return null;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
        success = false;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    @Override
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>(validateResult.getValidateErrors());
        infos.addAll(allErrorInfo);
        return infos;
    }

    @Override
    public String toString() {
        return "success=" + success + ", successPkIds=" + successPkIds + (message == null ? "" : ", message=" + message)
                + (getAllErrorOrValidateInfo().isEmpty() ? "" : ", errors=" + getAllErrorOrValidateInfo());
    }
}
