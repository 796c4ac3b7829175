/*
 * Stand-in host: the entity metadata it ships (src/main/resources/entity-metadata.json). An entity
 * may name the table it shares with others (aliases) and its fields: "text", "date", "decimal",
 * "basedata:<entity>", "mulbasedata:<entity>", or an object for an entry with its own fields.
 * "required" lists the fields a save needs. Entities it does not list are known only by the
 * values they hold.
 */
package kd.bos.host;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMeta {

    private static JSONObject entities;

    private static Map<String, String> tables;

    private EntityMeta() {
    }

    private static synchronized JSONObject entities() {
        if (entities == null) {
            String text = Host.resource("/entity-metadata.json");
            entities = text == null ? new JSONObject() : JSON.parseObject(text);
            tables = new HashMap<>();
            for (String entity : entities.keySet()) {
                JSONArray aliases = entities.getJSONObject(entity).getJSONArray("aliases");
                for (Object alias : aliases == null ? new JSONArray() : aliases) {
                    tables.put(alias.toString(), entity);
                }
            }
        }
        return entities;
    }

    /** The metadata of every entity, by entity name. */
    public static JSONObject all() {
        return entities();
    }

    /** The store table an entity's records live in. */
    public static String table(String entity) {
        entities();
        return tables.getOrDefault(entity, entity);
    }

    /** The fields the entity's records must fill to be saved. */
    public static List<String> required(String entity) {
        JSONObject meta = entities().getJSONObject(table(entity));
        JSONArray required = meta == null ? null : meta.getJSONArray("required");
        return required == null ? Collections.emptyList() : required.toJavaList(String.class);
    }

    /** The fields of an entity or entry type, or null when the host has no metadata for it. */
    public static JSONObject fields(DynamicObjectType type) {
        if (type == null) {
            return null;
        }
        if (type.getParent() != null) {
            JSONObject parent = fields(type.getParent());
            Object spec = parent == null ? null : parent.get(type.getName());
            return spec instanceof JSONObject ? (JSONObject) spec : null;
        }
        JSONObject entity = entities().getJSONObject(table(type.getName()));
        return entity == null ? null : entity.getJSONObject("fields");
    }

    public static Boolean hasField(DynamicObjectType type, String name) {
        JSONObject fields = fields(type);
        return fields == null ? null : fields.containsKey(name);
    }

    /** The field's kind, e.g. "basedata:bd_accountbanks"; "entry" for an entry; null if unknown. */
    public static String kind(DynamicObjectType type, String name) {
        JSONObject fields = fields(type);
        Object spec = fields == null ? null : fields.get(name);
        return spec instanceof JSONObject ? "entry" : (String) spec;
    }

    public static boolean isCollection(DynamicObjectType type, String name) {
        String kind = kind(type, name);
        return kind != null && (kind.equals("entry") || kind.startsWith("mulbasedata"));
    }
}
