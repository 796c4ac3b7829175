/*
 * Stand-in for the host platform's permission service: role holders from the seeded
 * perm_userrole records ({"user": {"id": 7}, "role": {"id": 30}}).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static List<Long> getUsersByRoleID(String roleId) {
        return QueryServiceHelper.query("perm_userrole", "user.id", new QFilter[]{new QFilter("role", "=", roleId)})
                .stream().map(row -> row.getLong("user.id")).collect(Collectors.toList());
    }
}
