/*
 * Stand-in for the host platform's conversion tracker: bills linked by conversion, from the links
 * the host records.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Links;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return Links.linked(sourceEntity, Arrays.asList(sourceIds), true);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return Links.linked(targetEntity, Arrays.asList(targetIds), false);
    }
}
