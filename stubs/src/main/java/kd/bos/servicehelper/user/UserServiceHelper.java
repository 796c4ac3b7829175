/*
 * Stand-in for the host platform's user service, over the seeded bos_user records
 * ({"id": 7, "enable": "1", "entryentity": [{"dpt": {"id": 100}}]}: enable flag and departments)
 * and the bos_org tree (parent).
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** Each id mapped to whether a user with that id exists and is enabled. */
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> enableMap = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = DataStore.find("bos_user", userId);
            enableMap.put(userId, user != null && "1".equals(user.getString("enable")));
        }
        return enableMap;
    }

    /**
     * Users with a department among the orgs (and their sub-orgs when includeSubOrg); only enabled
     * users when onlyEnable. The stand-in has one kind of user, so userType is not used.
     */
    public static Set<Long> getAllUsersOfOrg(int userType, List<Long> orgIds, boolean includeSubOrg, boolean onlyEnable) {
        Set<Long> orgs = new HashSet<>(orgIds);
        if (includeSubOrg) {
            OrgUnitServiceHelper.addSubOrgs(orgs);
        }
        QFilter filter = new QFilter("entryentity.dpt", "in", orgs);
        if (onlyEnable) {
            filter.and("enable", "=", "1");
        }
        Set<Long> users = new HashSet<>();
        QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter}).forEach(user -> users.add(user.getLong("id")));
        return users;
    }
}
