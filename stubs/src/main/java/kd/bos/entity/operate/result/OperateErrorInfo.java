/*
 * Stand-in for the host platform's operation error: level, message and the record it is about.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Holds one message's level, text and record key; the level defaults to Error.
 */
public class OperateErrorInfo implements IOperateInfo {

    private ErrorLevel level = ErrorLevel.Error;

    private String message;

    private Object pkValue;

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
