/*
 * Stand-in for the host platform's metadata DAO: the number of a designed print template by its
 * id, from the seeded bos_printtemplate records.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getNumberById(String id) {
        DynamicObject template = DataStore.find("bos_printtemplate", id);
        return template == null ? null : template.getString("number");
    }
}
