/*
 * Stand-in for the host platform's convert service: a push through the host's convert engine
 * (kd.bos.host.ConvertEngine); a failing push gives a failed result with the message.
 */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.ConvertEngine;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        Object[] ids = args.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        try {
            DynamicObject[] targets = ConvertEngine.push(args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId(), ids);
            return new ConvertOperationResult(true, null, targets);
        } catch (RuntimeException e) {
            return new ConvertOperationResult(false, e.getMessage(), new DynamicObject[0]);
        }
    }
}
