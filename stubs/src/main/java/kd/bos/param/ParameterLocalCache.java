/*
 * Stand-in for the host platform's local parameter cache. The stand-in reads parameters from
 * their store each time, so it keeps no copies; removals are journaled (kind "cache").
 */
package kd.bos.param;

import kd.bos.host.Journal;

public final class ParameterLocalCache {

    private ParameterLocalCache() {
    }

    public static void removeBillParameter(String formId) {
        Journal.add("cache", "cache", "local", "remove", "billparameter", "formId", formId);
    }
}
