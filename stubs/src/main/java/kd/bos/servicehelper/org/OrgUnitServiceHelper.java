/*
 * Stand-in for the host platform's organization service, over the seeded bos_org records.
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The organization without a parent; 1 when none is seeded. */
    public static long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{QFilter.isNull("parent")});
        return root == null ? 1L : root.getLong("id");
    }
}
