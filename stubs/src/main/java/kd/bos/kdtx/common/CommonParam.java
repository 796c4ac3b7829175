/*
 * Stand-in for the host platform's distributed-transaction parameters: named values handed to a
 * transaction branch.
 */
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return String.valueOf(params);
    }
}
