/*
 * Stand-in for the host platform's shared parameter cache. The stand-in reads parameters from
 * their store each time, so it keeps no copies; removals are journaled (kind "cache").
 */
package kd.bos.param;

import kd.bos.host.Journal;

public final class ParameterCache {

    private ParameterCache() {
    }

    public static void removeBillParamCache(String formId) {
        Journal.add("cache", "cache", "shared", "remove", "billparameter", "formId", formId);
    }
}
