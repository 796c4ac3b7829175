/*
 * Stand-in for the host platform's business data service: whole records from the store (the
 * selected field list is not narrowed), new records of an entity. The cache is the store; records
 * loaded from it together share one instance per referenced record (entity and id).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.all(entityName)) {
            if (QFilter.testAll(record, filters)) {
                rows.add(record);
            }
        }
        kd.bos.host.QueryEngine.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.find(type.getName(), pk);
            if (record != null) {
                rows.add(record);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject record : load(entityName, selectProperties, filters)) {
            rows.put(record.getPkValue(), record);
        }
        return shareReferences(rows);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject record : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            rows.put(record.getPkValue(), record);
        }
        return shareReferences(rows);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static Map<Object, DynamicObject> shareReferences(Map<Object, DynamicObject> rows) {
        Map<String, DynamicObject> seen = new HashMap<>();
        rows.values().forEach(row -> share(row, seen));
        return rows;
    }

    private static void share(DynamicObject record, Map<String, DynamicObject> seen) {
        for (Map.Entry<String, Object> field : new ArrayList<>(record.getValues().entrySet())) {
            if (field.getValue() instanceof DynamicObject && ((DynamicObject) field.getValue()).getPkValue() != null) {
                DynamicObject ref = (DynamicObject) field.getValue();
                DynamicObject shared = seen.putIfAbsent(ref.getDataEntityType().getName() + "#" + Values.plain(ref.getPkValue()), ref);
                if (shared != null) {
                    record.set(field.getKey(), shared);
                }
            } else if (field.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) field.getValue()).forEach(row -> share(row, seen));
            }
        }
    }
}
