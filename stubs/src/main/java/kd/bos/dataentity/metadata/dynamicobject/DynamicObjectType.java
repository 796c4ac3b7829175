/*
 * Stand-in for the host platform's record type: the entity name (or entry name, with the type it
 * belongs to). Field lists come from the shipped entity metadata where the host has it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    private final DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicProperty getProperty(String propertyName) {
        return new DynamicProperty(propertyName);
    }

    @Override
    public String toString() {
        return name;
    }
}
