/*
 * Stand-in for the host platform's distributed sessionless cache: values by region and key, shared
 * by every instance in this process (as the real cache is shared by every node); cleared by
 * Host.reset.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) VALUES.get(region + "/" + key);
    }

    public void put(String key, Object value) {
        VALUES.put(region + "/" + key, value);
    }

    public static void clear() {
        VALUES.clear();
    }
}
