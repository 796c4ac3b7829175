/*
 * Stand-in for the host platform's delete service: removes the entity's stored records that match
 * the filters and answers how many went.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : DataStore.all(entityName)) {
            if (QFilter.testAll(record, filters) && DataStore.delete(entityName, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
