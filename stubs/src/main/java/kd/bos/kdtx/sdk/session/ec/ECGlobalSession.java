/*
 * Stand-in for the host platform's distributed-transaction (EC) global session. A session begun on
 * this thread collects its business type, async flag and business info; each branch registered on
 * it is journaled ("ec") with the session and the branch parameters. The branches are not run:
 * they belong to other apps.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.host.Journal;
import kd.bos.kdtx.common.CommonParam;

public final class ECGlobalSession {

    private static final ThreadLocal<Map<String, Object>> SESSION = new ThreadLocal<>();

    private ECGlobalSession() {
    }

    public static void begin(String name, DBRoute route, boolean withLock) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("name", name);
        session.put("route", String.valueOf(route));
        SESSION.set(session);
        Journal.add("ec", "action", "begin", "name", name, "route", route, "lock", withLock);
    }

    private static Map<String, Object> session() {
        if (SESSION.get() == null) {
            throw new IllegalStateException("no EC global session begun");
        }
        return SESSION.get();
    }

    public static void setBusinessType(String businessType) {
        session().put("businessType", businessType);
    }

    public static void setAsync(boolean async) {
        session().put("async", async);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        session().put("businessInfo", businessInfo);
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        Journal.add("ec", "action", "register", "session", new LinkedHashMap<>(session()),
                "branch", cloudId + "/" + appId + "/" + serviceName, "params", param.getParams());
    }
}
