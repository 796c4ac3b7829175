/*
 * Stand-in for the host platform's push result: success or the message, and the built (unsaved)
 * target bills.
 */
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private final boolean success;

    private final String message;

    private final DynamicObject[] targets;

    public ConvertOperationResult(boolean success, String message, DynamicObject[] targets) {
        this.success = success;
        this.message = message;
        this.targets = targets;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public DynamicObject[] loadTargetDataObjects() {
        return targets;
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : ", message=" + message) + ", targets=" + targets.length;
    }
}
