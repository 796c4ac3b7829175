/*
 * Stand-in for the host platform's organization service, over the seeded bos_org records
 * (parent; an administrative org names the business org it belongs to under "company").
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

    /** The administrative orgs belonging to the given orgs, with their sub-orgs when includeSubOrg. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSubOrg) {
        Set<Long> adminOrgs = new LinkedHashSet<>();
        QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("company", "in", orgIds)})
                .forEach(org -> adminOrgs.add(org.getLong("id")));
        if (includeSubOrg) {
            addSubOrgs(adminOrgs);
        }
        return new ArrayList<>(adminOrgs);
    }

    /** Adds to the set the orgs below its orgs, level by level (the stand-in's walk of bos_org.parent). */
    public static void addSubOrgs(Set<Long> orgs) {
        int size = -1;
        while (!orgs.isEmpty() && size != orgs.size()) {
            size = orgs.size();
            QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "in", orgs)})
                    .forEach(org -> orgs.add(org.getLong("id")));
        }
    }
}
