/*
 * Stand-in for the host platform's entity property: its name and its stored column (alias; blank
 * when the property has no column of its own).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
