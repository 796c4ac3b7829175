/*
 * Stand-in for the host platform's metadata cache: the entity's type by name, and an operation's
 * metadata (its key and the parameter the operation registry gives it).
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OperationEngine;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        JSONObject binding = OperationEngine.binding(entityName, operationKey);
        JSONObject parameter = binding == null ? null : binding.getJSONObject("parameter");
        Map<String, Object> operate = new HashMap<>();
        operate.put("key", operationKey);
        operate.put("parameter", parameter == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameter));
        return operate;
    }
}
