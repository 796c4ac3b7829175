/*
 * Stand-in for the host platform's validation results of one operation run.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Accumulates validator errors; getMessage joins their texts, one per line.
 */
public class ValidateResultCollection {

    private final List<OperateErrorInfo> validateErrors = new ArrayList<>();

    public List<OperateErrorInfo> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateErrors(List<OperateErrorInfo> errors) {
        validateErrors.addAll(errors);
    }

    public String getMessage() {
        return validateErrors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
