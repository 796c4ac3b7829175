/*
 * Stand-in for the host platform's transaction handle: a rolled-back handle puts the store back as
 * it was when the handle was opened.
 */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;

public class TXHandle implements AutoCloseable {

    private final Map<String, LinkedHashMap<Object, DynamicObject>> before = DataStore.snapshot();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(before);
            Journal.add("rollback");
        }
    }
}
