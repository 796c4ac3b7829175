/*
 * Stand-in for the host platform's base data service: records of a base data entity that pass the
 * filter and that the organization may use (no creating or using organization set, or it is that
 * organization), keyed by id. The cache is the store.
 */
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter, String selectFields) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter})) {
            Object useOrg = Values.plain(record.get("useorg"));
            Object createOrg = Values.plain(record.get("createorg"));
            if ((useOrg == null && createOrg == null) || Values.same(useOrg, orgId) || Values.same(createOrg, orgId)) {
                rows.put(record.getPkValue(), record);
            }
        }
        return rows;
    }
}
