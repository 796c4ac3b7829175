/*
 * Stand-in for the host platform's data mutex: real in-memory locks on (entity, record, operation);
 * a second request for a held lock is refused. Requests and releases are journaled.
 */
package kd.bos.mutex;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.host.Journal;

public final class DataMutex {

    private static final Set<String> HELD = new LinkedHashSet<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }

    public boolean require(String dataObjId, String entityKey, String operationKey) {
        boolean granted;
        synchronized (HELD) {
            granted = HELD.add(key(dataObjId, entityKey, operationKey));
        }
        Journal.add("lock", "entity", entityKey, "id", dataObjId, "operation", operationKey, "granted", granted);
        return granted;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        boolean released;
        synchronized (HELD) {
            released = HELD.remove(key(dataObjId, entityKey, operationKey));
        }
        Journal.add("unlock", "entity", entityKey, "id", dataObjId, "operation", operationKey, "released", released);
        return released;
    }

    /** The locks held now, as "entity/id/operation". */
    public static Set<String> held() {
        synchronized (HELD) {
            return new LinkedHashSet<>(HELD);
        }
    }

    public static void clear() {
        synchronized (HELD) {
            HELD.clear();
        }
    }
}
