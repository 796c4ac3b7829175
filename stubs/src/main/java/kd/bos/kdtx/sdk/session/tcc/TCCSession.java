/*
 * Stand-in for the host platform's TCC (try-confirm-cancel) session. The branch services live in
 * other apps, so the stand-in coordinator journals (kind "dtx") the session's begin, its locks, each
 * branch tried with its parameters, and the commit (branches confirmed) or rollback (branches
 * cancelled). Locks are held as data mutex locks until commit or rollback; then, standing in for
 * the branches, it also releases the detail locks handed to them ("mutexLockedRecIds",
 * "mutexLockedPayIds", operation "batchWork_bench"). A branch named in the
 * setting "dtxFailBranches" (service name) refuses its try, as a failing remote branch would.
 */
package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.mutex.DataMutex;

public class TCCSession {

    private final String xid;

    private final List<String> lockedIds = new ArrayList<>();

    private final List<String> branches = new ArrayList<>();

    private final List<CommonParam> handed = new ArrayList<>();

    private String businessType;

    private boolean ended;

    public TCCSession(String sceneName) {
        this.xid = sceneName + "-" + kd.bos.db.DB.genGlobalLongId();
        Journal.add("dtx", "xid", xid, "action", "begin", "scene", sceneName);
    }

    public void lock(List<String> businessIds) {
        businessType = DtxContext.getBusinessType();
        List<String> refused = new ArrayList<>();
        for (String id : businessIds) {
            if (DataMutex.create().require(id, TxCheckUtil.LOCK_ENTITY, businessType)) {
                lockedIds.add(id);
            } else {
                refused.add(id);
            }
        }
        Journal.add("dtx", "xid", xid, "action", "lock", "businessType", businessType, "ids", businessIds);
        if (!refused.isEmpty()) {
            throw new KDBizException("business ids locked by another transaction: " + refused);
        }
    }

    public void Try(String cloudId, String appId, String serviceName, CommonParam param, String scenesCode) {
        Journal.add("dtx", "xid", xid, "action", "try", "cloud", cloudId, "app", appId, "service", serviceName,
                "scenes", scenesCode, "params", param == null ? null : new java.util.LinkedHashMap<>(param.getParams()));
        if (param != null && !handed.contains(param)) {
            handed.add(param);
        }
        JSONArray failing = Host.settings().getJSONArray("dtxFailBranches");
        if (failing != null && failing.contains(serviceName)) {
            throw new KDBizException(serviceName + " try failed");
        }
        branches.add(serviceName + "/" + scenesCode);
    }

    public void commit() {
        end("commit");
    }

    public void rollback() {
        end("rollback");
    }

    private void end(String action) {
        if (ended) {
            return;
        }
        ended = true;
        Journal.add("dtx", "xid", xid, "action", action, "branches", branches);
        for (String id : lockedIds) {
            DataMutex.create().release(id, TxCheckUtil.LOCK_ENTITY, businessType);
        }
        for (CommonParam param : handed) {
            release(param.get("mutexLockedRecIds"), "bei_intelrec");
            release(param.get("mutexLockedPayIds"), "bei_intelpay");
        }
    }

    private static void release(Object ids, String entity) {
        if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                DataMutex.create().release(String.valueOf(id), entity, "batchWork_bench");
            }
        }
    }
}
