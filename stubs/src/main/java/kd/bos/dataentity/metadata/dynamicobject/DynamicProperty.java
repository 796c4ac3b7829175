/*
 * Stand-in for the host platform's record property: reads its value from a record by name; the
 * alias is its stored column (blank when it has none).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String alias;

    public DynamicProperty(String name) {
        this(name, "");
    }

    public DynamicProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }
}
