/*
 * Stand-in for the host platform's entity metadata type: named after the entity; its properties
 * come from the shipped entity metadata (the id first, then the listed fields).
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.EntityMeta;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Columns as the SQL bridge names them: f<name>, f<name>id for references; entries and multi-basedata have none. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.add(new DynamicProperty("id", "fid"));
        JSONObject fields = EntityMeta.fields(this);
        if (fields != null) {
            for (String name : fields.keySet()) {
                String kind = EntityMeta.kind(this, name);
                if (name.equalsIgnoreCase("id")) {
                    continue;
                }
                if (kind.startsWith("basedata:")) {
                    properties.add(new BasedataProp(name, "f" + name + "id", kind.substring(9)));
                } else if (EntityMeta.isCollection(this, name)) {
                    properties.add(new DynamicProperty(name, ""));
                } else {
                    properties.add(new DynamicProperty(name, "f" + name));
                }
            }
        }
        return properties;
    }
}
