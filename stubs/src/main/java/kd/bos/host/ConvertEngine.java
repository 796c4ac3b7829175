/*
 * Stand-in host: the convert (push) engine. The rule file (src/main/resources/convert-rules.json)
 * is an array of rules {"id", "source", "target", "groupBy": [source fields; default "id", one
 * target per source], "fields": {target field: source field}, "entries": {target entry: {row
 * field: source field}} (one row per source of the target), "plugins": [convert plug-in classes]}.
 * A push reads the sources from the store (missing ones are skipped), builds the targets, hands
 * each its sources as "ConvertSource", runs the plug-ins' afterConvert and returns the targets
 * unsaved but with their ids already given (as the platform's push does); the links to the
 * sources are recorded when a target is saved.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;

public final class ConvertEngine {

    private static JSONArray rules;

    /** Unsaved targets: their source entity and source ids, recorded as links on save. */
    private static final Map<DynamicObject, Object[]> PENDING = Collections.synchronizedMap(new WeakHashMap<>());

    private ConvertEngine() {
    }

    private static synchronized JSONArray rules() {
        if (rules == null) {
            String text = Host.resource("/convert-rules.json");
            rules = text == null ? new JSONArray() : JSON.parseArray(text);
        }
        return rules;
    }

    /** The rule of the pair with the id, or the pair's first rule when the id is empty. */
    public static JSONObject rule(String sourceEntity, String targetEntity, String ruleId) {
        for (Object item : rules()) {
            JSONObject rule = (JSONObject) item;
            if (sourceEntity.equals(rule.getString("source")) && targetEntity.equals(rule.getString("target"))
                    && (ruleId == null || ruleId.isEmpty() || ruleId.equals(rule.getString("id")))) {
                return rule;
            }
        }
        throw new KDBizException("没有从 " + sourceEntity + " 到 " + targetEntity + " 的转换规则" + (ruleId == null || ruleId.isEmpty() ? "" : "：" + ruleId));
    }

    public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, Object[] sourceIds) {
        JSONObject rule = rule(sourceEntity, targetEntity, ruleId);
        List<Object> skipped = new ArrayList<>();
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        List<Object> groupBy = rule.getJSONArray("groupBy") == null ? List.of("id") : rule.getJSONArray("groupBy");
        for (Object id : sourceIds) {
            DynamicObject source = DataStore.find(sourceEntity, id);
            if (source == null) {
                skipped.add(id);
                continue;
            }
            String key = groupBy.stream().map(f -> String.valueOf(Text.of(source.get(f.toString())))).collect(Collectors.joining("|"));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(source);
        }
        JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
        JSONObject entries = rule.getJSONObject("entries") == null ? new JSONObject() : rule.getJSONObject("entries");
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        fldProperties.put("id", new DynamicProperty("id"));
        fields.values().forEach(f -> fldProperties.put(f.toString(), new DynamicProperty(f.toString())));
        entries.values().forEach(m -> ((JSONObject) m).values().forEach(f -> fldProperties.put(f.toString(), new DynamicProperty(f.toString()))));

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
            target.set("id", DataStore.nextId());
            fill(target, fields, group.get(0));
            for (String entry : entries.keySet()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
                group.forEach(source -> fill(rows.addNew(), entries.getJSONObject(entry), source));
            }
            ExtendedDataEntity extended = new ExtendedDataEntity(target);
            extended.putExtendedValue("ConvertSource", new ArrayList<>(group));
            set.add(targetEntity, extended);
            targets.add(target);
            PENDING.put(target, new Object[]{sourceEntity, group.stream().map(DynamicObject::getPkValue).toArray()});
        }
        JSONArray plugins = rule.getJSONArray("plugins") == null ? new JSONArray() : rule.getJSONArray("plugins");
        for (Object className : plugins) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Host.instance(className.toString());
            plugin.setSrcMainType(EntityMetadataCache.getDataEntityType(sourceEntity));
            plugin.setTgtMainType(EntityMetadataCache.getDataEntityType(targetEntity));
            plugin.afterConvert(new AfterConvertEventArgs(set, fldProperties));
        }
        Journal.add("convert", "source", sourceEntity, "target", targetEntity, "rule", rule.getString("id"),
                "sourceIds", groups.values().stream().flatMap(List::stream).map(DynamicObject::getPkValue).collect(Collectors.toList()),
                "skipped", skipped, "targets", targets.size());
        return targets.toArray(new DynamicObject[0]);
    }

    private static void fill(DynamicObject target, JSONObject mapping, DynamicObject source) {
        for (Map.Entry<String, Object> field : mapping.entrySet()) {
            Object value = source.get(field.getValue().toString());
            if (value instanceof DynamicObject) {
                value = DataStore.copy((DynamicObject) value, ((DynamicObject) value).getDataEntityType());
            }
            if (value != null) {
                target.set(field.getKey(), value);
            }
        }
    }

    /** Records the links of a pushed target once it is saved (called by the store's save). */
    public static void saved(DynamicObject target) {
        Object[] link = PENDING.remove(target);
        if (link != null) {
            for (Object sourceId : (Object[]) link[1]) {
                Links.record((String) link[0], sourceId, target.getDataEntityType().getName(), target.getPkValue());
            }
        }
    }
}
