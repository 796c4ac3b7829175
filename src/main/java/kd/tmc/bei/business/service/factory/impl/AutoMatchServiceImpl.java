/*
 * Runs or cancels one batch of automatic matches between transaction details and bills inside a
 * single distributed TCC session. Both public entry points go through process. It first refuses
 * the batch if any detail or bill id is already held by an "automatch" transaction, then takes
 * mutex locks separately for receipt and payment details. It splits the rows by whether their bill
 * type is in AutoMatchServiceHelper.mTmcDb and builds one parameter set per group plus one for the
 * whole batch, all sharing a single version id. It then tries the detail, bill and bank journal
 * branches in an order chosen by doExecute before committing.
 */
package kd.tmc.bei.business.service.factory.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.IdempotentHelper;
import kd.tmc.bei.business.service.factory.IAutoMatchService;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AutoMatchServiceImpl implements IAutoMatchService {

    private static final Log LOGGER = LogFactory.getLog(AutoMatchServiceImpl.class);
    private static final String MATCH_BILL_BRANCH_SCENES_CODE = "matchbill";
    private static final String MATCH_BILL_SERVICE_NAME = "AutoMatchBillTCCService";

    /**
     * Holder-class idiom: INSTANCE is created when getInstance first touches Singleton, and class
     * initialization guarantees a single instance.
     */
    private static final class Singleton {
        private static final AutoMatchServiceImpl INSTANCE = new AutoMatchServiceImpl();
    }

    public static AutoMatchServiceImpl getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public void execute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay, Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet) {
        // Execute always passes true for isDeleteWork, while doExecute still comes from the
        // caller, so an execute call with doExecute false takes the bill-first branch order.
        process(tAutoMatchInfoList, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, true);
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoList, boolean isDeleteWork) {
        // Cancel passes nulls for the way, rule names and bill id set, which setCommonParams turns
        // into an empty map and set, and passes doExecute false, so the bill branches run before
        // the detail branch.
        process(tAutoMatchInfoList, null, null, false, null, isDeleteWork);
    }

    /**
     * 统一处理执行与取消的公共逻辑。
     *
     * @param tAutoMatchInfoList     匹配信息列表
     * @param receivedWay           取消时传 null
     * @param tRuleNameMap          取消时传 null
     * @param doExecute             取消时为 false，决定 TCC 分支的执行顺序
     * @param autoRecPayBizBillIdSet 取消时传 null
     * @param isDeleteWork          执行时为 true
     */
    private void process(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay,
                         Map<Object, String> tRuleNameMap, boolean doExecute,
                         Set<Object> autoRecPayBizBillIdSet, boolean isDeleteWork) {

        LOGGER.info("AutoMatchService,tAutoMatchInfoList:{},receivedWay:{},tRuleNameMap:{},doExecute:{},autoRecPayBizBillIdSet:{}",
                tAutoMatchInfoList, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet);

        CommonParam tmcParam = null;
        CommonParam fiParam = null;

        // Ids become strings and are deduplicated because the lock checks and session.lock work on
        // string keys, so a detail used by several rows is checked once.
        List<String> transDetailIds = tAutoMatchInfoList.stream()
                .map(t -> String.valueOf(t.getTransDetailId())).distinct().collect(Collectors.toList());
        // A row contributes its bill entry id when one is set and its bill id otherwise, so
        // entry-level matches are locked per entry. For example, an empty entry id with bill id 42
        // gives "42".
        List<String> businessIds = tAutoMatchInfoList.stream()
                .map(t -> EmptyUtil.isEmpty(t.getRecedBillEntryId()) ? String.valueOf(t.getRecedBillId())
                        : String.valueOf(t.getRecedBillEntryId())).distinct().collect(Collectors.toList());

        // 交易明细及业务单据的事务锁检测
        if (!transDetailIds.isEmpty() && !businessIds.isEmpty()) {

            List<String> lockTransDetailIds = TxCheckUtil.getLocked("automatch", transDetailIds);
            if (!lockTransDetailIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配业务单据中，请稍后重试。",
                        "AutoMatchService_0", "tmc-bei-mservice"));
            }
            // Ids of "0" are dropped before the bill lock check and before session.lock, so rows
            // without a real bill or entry id add no bill lock.
            businessIds = businessIds.stream().filter(v -> !"0".equals(v)).collect(Collectors.toList());

            if (!businessIds.isEmpty()) {
                List<String> lockBusinessIds = TxCheckUtil.getLocked("automatch", businessIds);
                if (!lockBusinessIds.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("该批次业务单据已经在匹配入账处理中，请稍后重试。",
                            "AutoMatchServiceImpl_1", "tmc-bei-business"));
                }
            }

            // 互斥锁：收款和付款分别锁定
            List<String> recTransDetailIds = tAutoMatchInfoList.stream()
                    .filter(t -> "bei_intelrec".equals(t.getSourceEntity()))
                    .map(t -> String.valueOf(t.getTransDetailId())).distinct().collect(Collectors.toList());
            List<String> payTransDetailIds = tAutoMatchInfoList.stream()
                    .filter(t -> "bei_intelpay".equals(t.getSourceEntity()))
                    .map(t -> String.valueOf(t.getTransDetailId())).distinct().collect(Collectors.toList());

            List<String> lockedRecIds = new ArrayList<>();
            List<String> lockedPayIds = new ArrayList<>();
            // If the payment request fails after the receipt request succeeded, both holders are
            // released, including ids granted inside the failing call, so no partial lock outlives
            // the exception.
            try {
                checkAndLock(recTransDetailIds, "bei_intelrec", lockedRecIds);
                checkAndLock(payTransDetailIds, "bei_intelpay", lockedPayIds);
            } catch (KDBizException e) {
                // 释放已锁定的，再抛出
                releaseLock(lockedRecIds, "bei_intelrec");
                releaseLock(lockedPayIds, "bei_intelpay");
                throw e;
            }

            // The two filters are complementary, so every row goes to exactly one of tmcList and
            // fiList, and either may end up empty.
            List<AutoMatchInfoParam> tmcList = tAutoMatchInfoList.stream()
                    .filter(o -> AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());
            List<AutoMatchInfoParam> fiList = tAutoMatchInfoList.stream()
                    .filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());

            // One global id is the version for all three parameter sets, so every branch of this
            // call carries the same value.
            String version = String.valueOf(DB.genGlobalLongId());

            // 基础 param
            CommonParam param = createCommonParam(tAutoMatchInfoList);
            setCommonParams(param, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);

            if (!tmcList.isEmpty()) {
                tmcParam = createCommonParam(tmcList);
                setCommonParams(tmcParam, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
            }
            if (!fiList.isEmpty()) {
                fiParam = createCommonParam(fiList);
                setCommonParams(fiParam, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
            }

            // 传递已锁定的互斥对象
            param.put("mutexLockedRecIds", lockedRecIds);
            param.put("mutexLockedPayIds", lockedPayIds);

            TCCSession session = null;
            boolean sessionLocked = false;
            try {
                session = DtxFactory.createTCC("bei_automatch");
                DtxContext.setBusinessType("automatch");
                // businessIds now holds the filtered bill ids, so adding the detail ids makes the
                // session lock cover both kinds of id in one call.
                businessIds.addAll(transDetailIds);
                session.lock(businessIds);
                sessionLocked = true;

                // When executing, the detail branch goes first and the bank journal branch last.
                // Otherwise the bill branches go first, then bank journal, then detail.
                if (doExecute) {
                    session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
                    if (tmcParam != null) {
                        session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, tmcParam, MATCH_BILL_BRANCH_SCENES_CODE);
                    }
                    if (fiParam != null) {
                        session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, fiParam, MATCH_BILL_BRANCH_SCENES_CODE);
                    }
                    session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
                } else {
                    // 先处理单据再处理明细
                    if (tmcParam != null) {
                        session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, tmcParam, MATCH_BILL_BRANCH_SCENES_CODE);
                    }
                    if (fiParam != null) {
                        session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, fiParam, MATCH_BILL_BRANCH_SCENES_CODE);
                    }
                    session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
                    session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
                }

            } catch (Exception e) {
                LOGGER.error("AutoMatchService tcc error", e);
                // 会话未建立或未加锁时互斥锁尚未交给分支，在此释放
                if (!sessionLocked) {
                    releaseLock(lockedRecIds, "bei_intelrec");
                    releaseLock(lockedPayIds, "bei_intelpay");
                }
                // 异常时手工回滚
                if (session != null) {
                    session.rollback();
                }
                throw new KDBizException(e.getMessage());
            }
            // Commit is reached only after every Try call has returned normally.
            session.commit();
        }
    }

    /**
     * 批量检测+申请互斥锁。
     *
     * @param transDetailIds   需要锁定的 ID 列表
     * @param entity           互斥对象实体标识
     * @param lockedHolder     输出参数，成功锁定的 ID 列表
     */
    private void checkAndLock(List<String> transDetailIds, String entity, List<String> lockedHolder) {
        // A null or empty list requests nothing and leaves the holder unchanged.
        if (EmptyUtil.isEmpty(transDetailIds)) {
            return;
        }
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(transDetailIds, entity, "batchWork_bench");
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<String> requestIds = MutexServiceHelper.getRequestResultList(transDetailIds, errors, request);
        // Granted ids are added to the holder before the size check, so the caller can release
        // partial grants. For example, 5 requested and 4 granted throws with 4 ids in the holder.
        lockedHolder.addAll(requestIds);
        if (requestIds.size() != transDetailIds.size()) {
            LOGGER.info("获取锁失败信息" + JSON.toJSONString(errors));
            throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。",
                    "AutoMatchServiceImpl_0", "tmc-bei-business"));
        }
    }

    /**
     * 释放互斥锁。
     *
     * @param transDetailIds 已锁定的 ID 列表
     * @param entity         互斥对象实体标识
     */
    private void releaseLock(List<String> transDetailIds, String entity) {
        if (EmptyUtil.isNoEmpty(transDetailIds)) {
            MutexServiceHelper.batchRelease(transDetailIds, entity, "batchWork_bench");
        }
    }

    private CommonParam createCommonParam(List<AutoMatchInfoParam> tAutoMatchInfoList) {
        CommonParam param = new CommonParam();
        param.put("AutoMatchInfoList", SerializationUtils.toJsonString(tAutoMatchInfoList));
        return param;
    }

    public void setCommonParams(CommonParam param, String receivedWay, Map<Object, String> tRuleNameMap,
                                boolean doExecute, Set<Object> autoRecPayBizBillIdSet,
                                String version, boolean isDeleteWork) {
        // The key names here, including "receredway", are what the TCC branches read, so they must
        // stay unchanged.
        param.put("receredway", receivedWay);

        // Null rule names and bill id sets are replaced with empty collections, so the branches
        // always receive non-null values.
        if (tRuleNameMap == null) {
            tRuleNameMap = new HashMap<>(2);
        }
        param.put("rulename", tRuleNameMap);

        param.put("DoExecute", doExecute);

        if (autoRecPayBizBillIdSet == null) {
            autoRecPayBizBillIdSet = new HashSet<>();
        }
        param.put("autoRecPayBizBillId", autoRecPayBizBillIdSet);
        param.put("version", version);
        param.put("isDeleteWork", isDeleteWork);
        param.put("idempotentKey", IdempotentHelper.generateIdempotentKey("match_tcc"));
    }

}
