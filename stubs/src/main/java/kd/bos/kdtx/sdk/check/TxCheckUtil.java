/*
 * Stand-in for the host platform's distributed-transaction lock check: which business ids a
 * running transaction holds. The locks are data mutex locks of entity "kdtx" with the business
 * type as operation, so a data file seeds them under "locks".
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.mutex.DataMutex;

public final class TxCheckUtil {

    public static final String LOCK_ENTITY = "kdtx";

    private TxCheckUtil() {
    }

    /** The ids locked under the business type. */
    public static List<String> getLocked(String businessType, List<String> businessIds) {
        Set<String> held = DataMutex.held();
        List<String> locked = new ArrayList<>();
        for (String id : businessIds) {
            if (held.contains(LOCK_ENTITY + "/" + id + "/" + businessType)) {
                locked.add(id);
            }
        }
        return locked;
    }

    /** The ids locked under any business type. */
    public static List<String> getLocked(List<String> businessIds) {
        Set<String> held = DataMutex.held();
        List<String> locked = new ArrayList<>();
        for (String id : businessIds) {
            String prefix = LOCK_ENTITY + "/" + id + "/";
            if (held.stream().anyMatch(key -> key.startsWith(prefix))) {
                locked.add(id);
            }
        }
        return locked;
    }
}
