/*
 * Records query tasks in t_bei_querytask and builds and reconciles bei_queryrequest records.
 * buildQueryRequestRecord makes a not-started record linked to its task, which it loads by taskId
 * from bei_querytask. checkOldQueryRequestRecord compares that record with earlier identical
 * requests. A still-fresh pending one cancels the new record, while a stale one is marked failed
 * and returned for the caller to save.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 查询任务及查询请求记录（bei_queryrequest）帮助类
 */
public class QueryRequestRecordHelper {

    /** 未开始或查询中的请求超过该时长（分钟）未更新，视为已失效 */
    private static final long TIMEOUT_MINUTES = 30;

    /** 登记查询任务 */
    public static void saveQueryTaskInfo(long taskId, String queryType, String executeWay) {
        // The row id is the caller's taskId, the same id that buildQueryRequestRecord later loads
        // the task by.
        DB.execute(DBRouteConst.TMC, "insert into t_bei_querytask (fid, fquerytype, fexecuteway, fcreatetime) values (?, ?, ?, ?)",
                new Object[]{taskId, queryType, executeWay, new Date()});
    }

    /** 构建一条未开始的查询请求记录 */
    public static DynamicObject buildQueryRequestRecord(List<DynamicObject> accountBanks, DynamicObject currency,
                                                        Date beginDate, Date endDate, long taskId) {
        DynamicObject record = TmcDataServiceHelper.newDynamicObject("bei_queryrequest");
        // requestid is drawn from the long-id sequence of table t_bei_queryrequest.
        record.set("requestid", DB.genLongId("t_bei_queryrequest"));
        record.set("task", BusinessDataServiceHelper.loadSingleFromCache(taskId, "bei_querytask"));
        DynamicObjectCollection accounts = record.getDynamicObjectCollection("accountbank");
        // Adds one multi-select row per account; an empty list leaves accountbank empty.
        for (DynamicObject accountBank : accountBanks) {
            accounts.addNew().set("fbasedataid", accountBank);
        }
        record.set("currency", currency);
        record.set("begindate", beginDate);
        record.set("enddate", endDate);
        record.set("status", QueryRequestStatusEnum.NOSTART.getValue());
        // createtime and modifytime share one instant, so a fresh record's age counts from its
        // creation.
        Date now = new Date();
        record.set("createtime", now);
        record.set("modifytime", now);
        return record;
    }

    /**
     * 与相同的旧请求比较：仍在有效期内的旧请求使新请求取消（不再发送）；超时的旧请求置为失败并返回，供更新
     */
    public static List<DynamicObject> checkOldQueryRequestRecord(DynamicObject newRecord, List<DynamicObject> oldRequests) {
        List<DynamicObject> expired = new ArrayList<>(oldRequests.size());
        Date now = new Date();
        // With TIMEOUT_MINUTES = 30, a check at 10:45 gives a deadline of 10:15. An old request
        // last touched at 10:10 expires, and one touched at 10:20 stays live.
        Date deadline = new Date(now.getTime() - TIMEOUT_MINUTES * 60_000L);
        for (DynamicObject old : oldRequests) {
            String status = old.getString("status");
            // Only requests still not started or querying matter; requests in any other status are
            // skipped.
            if (!QueryRequestStatusEnum.NOSTART.getValue().equals(status) && !QueryRequestStatusEnum.QUERYING.getValue().equals(status)) {
                continue;
            }
            // modifytime wins over createtime; if both are null, the old request counts as live
            // and cancels the new one.
            Date lastTime = old.getDate("modifytime") != null ? old.getDate("modifytime") : old.getDate("createtime");
            if (lastTime != null && lastTime.before(deadline)) {
                old.set("status", QueryRequestStatusEnum.FAIL.getValue());
                old.set("exception", ResManager.loadKDString("查询请求超时未完成。", "QueryRequestRecordHelper_0", "tmc-bei-common"));
                old.set("modifytime", now);
                expired.add(old);
            } else {
                // Any single live old request cancels the new record; with several, the exception
                // names the last live one seen.
                newRecord.set("status", QueryRequestStatusEnum.CANCEL.getValue());
                newRecord.set("exception", ResManager.loadKDString("相同的查询请求%s正在执行。", "QueryRequestRecordHelper_1",
                        "tmc-bei-common", old.getPkValue()));
            }
        }
        // Only expired requests are returned; the cancel state has already been written onto
        // newRecord in place.
        return expired;
    }
}
