/*
 * Stand-in for the host platform's wrapper of a record handed to validators and convert plug-ins.
 * Extended values (e.g. a converted bill's "ConvertSource") are kept beside the record.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final Map<String, Object> extendedValues = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String name) {
        if (extendedValues.containsKey(name)) {
            return extendedValues.get(name);
        }
        return dataEntity.get(name);
    }

    /** Sets an extended value, not a field of the record (host's own). */
    public void putExtendedValue(String name, Object value) {
        extendedValues.put(name, value);
    }
}
