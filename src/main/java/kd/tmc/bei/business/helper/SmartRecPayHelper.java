/*
 * Writes matching results back onto bank transaction details of entity bei_transdetail_cas.
 * writeDetail batch-loads the details named by recInfo and runs one IN query per bill type to see
 * which target bills still exist. It skips details that another TCC transaction holds or has bound
 * elsewhere, marks the rest accounted with their amount and bill entry, and saves them in one
 * batch. The smaller save methods set or clear receredway and rulename (for hand links, also the
 * accounted state) and save inside a transaction opened by TX.requiresNew. dealBankcheckflag,
 * mergerMap and mergerSet are pure helpers for flag strings and bill id collections.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 智能收付处理Api
 */
public class SmartRecPayHelper {
    private static final Log LOGGER = LogFactory.getLog(SmartRecPayHelper.class);

    /**
     * 保存工作台处理
     * @param id         交易明细id
     * @param receredWay 入账方式
     * @param ruleName   方案名称
     */
    public static void saveDetailReceredWayAndRuleNameApi(Object id, String receredWay, String ruleName) {
        // The full detail is loaded by primary key outside the new transaction; only the save runs
        // inside it.
        DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
        transDetail.set("receredway", receredWay);
        transDetail.set("rulename", ruleName);
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{transDetail});
        }
    }

    /**
     * 验证入账绑定的单据是否存在，存在则将交易明细绑定该单据，并置为已确认入账
     *
     * @param recInfo  入账信息 key->id:交易明细id
     *                         recedbillid:入账单据id
     *                         recedbilltype:入账单据类型
     *                         amttype:核销的金额类型
     */
    public static void writeDetail(HashMap<Long, HashMap<String, Object>> recInfo) {
        // 提取交易明细ID列表
        List<Long> ids = recInfo.keySet().stream().collect(Collectors.toList());
        // 批量加载交易明细数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
        // 构建ID-对象映射Map
        HashMap<Object, DynamicObject> dyMap = getDyMap(dynamicObjects);
        // When no detail is found for any of the ids, the call ends here, before any bill query is
        // made.
        if (dyMap == null || dyMap.size() == 0) {
            return;
        }

        // ==================== 批量预加载：按单据类型分组查询是否存在 ====================
        Set<Long> existingBillIds = batchQueryExistingBills(recInfo);

        // 创建待保存的交易明细集合
        List<DynamicObject> toSave = new ArrayList<>(dynamicObjects.length);

        // 遍历所有交易明细，准备更新数据
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 获取当前交易明细ID对应的入账信息
            HashMap<String, Object> recParam = recInfo.get(dynamicObject.getPkValue());

            // 检查交易明细是否已被其他TCC事务操作过，如果是则跳过（保持已修改的状态）
            if (isDetailChangedByOtherTcc(dynamicObject, recParam)) {
                LOGGER.info("writeDetail跳过交易明细[{}]：已被其他TCC事务操作，当前receredtype={}", dynamicObject.getPkValue(), dynamicObject.getString("receredtype"));
                continue;
            }

            // 从入账信息中获取业务单据关键字段
            Long recedbillid = (Long) recParam.get("recedbillid");       // 入账单据ID
            // recInfo must hold recedbillid as a Long and recedbilltype as a String, or these
            // casts throw ClassCastException.
            String recedbilltype = (String) recParam.get("recedbilltype"); // 入账单据类型

            // 基础校验：入账单据信息不能为空，且业务单据仍存在（从批量查询结果中判断）
            if (!EmptyUtil.isEmpty(recedbilltype) && !EmptyUtil.isEmpty(recedbillid) && recedbillid != 0
                    && existingBillIds.contains(recedbillid)) {

                // 删除原有的入账分录，准备更新
                AutoMatchHelper.deleteRecedBillEntry(dynamicObject);
                // ruleWay and ruleName are optional: when either is empty, the detail keeps its
                // current receredway or rulename.
                Object receredWay = recParam.get("ruleWay");
                // 更新明细的入账状态为已入账
                dynamicObject.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                // 设置入账方式（如果有）
                if (EmptyUtil.isNoEmpty(receredWay)) {
                    dynamicObject.set("receredway", (String) receredWay);
                }
                // 设置推单规则名称（如果有）
                Object ruleName = recParam.get("ruleName");
                if (EmptyUtil.isNoEmpty(ruleName)) {
                    dynamicObject.set("rulename", (String) ruleName);
                }
                // 根据交易类型确定入账金额（借方/贷方）
                BigDecimal amt = BigDecimal.ZERO;
                // Any way other than exactly "pay", including null, is treated as a receipt and
                // takes creditamount with direction "rec".
                String type = (String) recParam.get("way");
                String direction = "";

                if ("pay".equals(type)) {
                    // 支出类型：取借方金额
                    amt = dynamicObject.getBigDecimal("debitamount");
                    direction = "pay";
                } else {
                    // 收入类型：取贷方金额
                    amt = dynamicObject.getBigDecimal("creditamount");
                    direction = "rec";
                }

                // 设置核销金额和未核销金额
                dynamicObject.set("confirmamount", amt);           // 已核销金额
                // The whole debit or credit amount is confirmed at once, so unconfirmamount is
                // always zero here; e.g. creditamount 500 gives confirmamount 500 and
                // unconfirmamount 0.
                dynamicObject.set("unconfirmamount", BigDecimal.ZERO); // 未核销金额

                // 添加入账信息到交易明细
                AutoMatchHelper.setRecedBillEntry(dynamicObject, recedbilltype,
                        (String) recParam.get("recedbillnumber"), recedbillid, (Long) recParam.get("recedbillentryid"),
                        (String) recParam.get("amttype"), amt, (String) recParam.get("opnumber"), direction);

                // 添加到待保存集合
                toSave.add(dynamicObject);
            } else {
                // Details land here when the bill id is empty or zero, or was not found by
                // batchQueryExistingBills; they are not saved, so they keep their prior state.
                LOGGER.info("writeDetail跳过交易明细[{}]：业务单据[{}:{}]已不存在", dynamicObject.getPkValue(), recedbilltype, recedbillid);
            }
        }

        // 批量保存所有更新的交易明细
        if (!toSave.isEmpty()) {
            // All prepared details go in one save on the caller's transaction, and nothing is
            // saved when every detail was skipped.
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查交易明细是否已被其他TCC事务操作过
     * <p>
     * 处理场景：
     * 1. receredtype为CONFIRMING → 其他TCC正在处理 → 跳过
     * 2. receredtype为ACCOUNTED但关联到不同的单据 → 已被其他TCC操作 → 跳过
     * </p>
     *
     * @param detail   当前交易明细
     * @param recParam 入账信息
     * @return true=应跳过该交易明细，false=应正常处理
     */
    private static boolean isDetailChangedByOtherTcc(DynamicObject detail, HashMap<String, Object> recParam) {
        // Returns true when the detail is confirming, or when it is accounted and any entry has a
        // nonzero e_recedbillid that differs from the target. E.g. with entries bound to bills 7
        // and 9 and target 7, it returns true because of 9. Entries with bill id 0 are ignored,
        // and an accounted detail with no entries returns false, so it is rewritten.
        String receredtype = detail.getString("receredtype");

        // 场景1：入账处理中，其他TCC正在处理该交易明细
        if (ReceredtypeEnum.CONFIRMING.getValue().equals(receredtype)) {
            return true;
        }

        // 场景2：已入账，检查是否关联到不同的单据
        if (ReceredtypeEnum.ACCOUNTED.getValue().equals(receredtype)) {
            Long targetRecedbillid = (Long) recParam.get("recedbillid");
            DynamicObjectCollection recedBillEntry = detail.getDynamicObjectCollection("recedbillentry");

            if (EmptyUtil.isNoEmpty(recedBillEntry)) {
                for (DynamicObject entry : recedBillEntry) {
                    long existingBillId = entry.getLong("e_recedbillid");
                    if (existingBillId != 0 && !Long.valueOf(existingBillId).equals(targetRecedbillid)) {
                        // 已关联到其他单据，说明已被其他TCC操作，跳过
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * IO优化：批量查询业务单据是否存在（按单据类型分组，每种类型一次IN查询）
     *
     * @param recInfo 交易明细ID → 入账信息映射
     * @return 存在的业务单据ID集合
     */
    private static Set<Long> batchQueryExistingBills(HashMap<Long, HashMap<String, Object>> recInfo) {
        // 按单据类型分组收集单据ID
        Map<String, Set<Long>> billTypeIdMap = new HashMap<>(4);
        // Ids are grouped because the bill type key is passed to QueryServiceHelper.query as the
        // entity to query. E.g. details bound to two bills of type A and one of type B need only
        // two queries.
        for (HashMap<String, Object> params : recInfo.values()) {
            String recedbilltype = (String) params.get("recedbilltype");
            Long recedbillid = (Long) params.get("recedbillid");
            // Uses the same empty and zero filters as writeDetail, so ids dropped here are never
            // looked up and count as missing there.
            if (EmptyUtil.isNoEmpty(recedbilltype) && EmptyUtil.isNoEmpty(recedbillid) && recedbillid != 0) {
                billTypeIdMap.computeIfAbsent(recedbilltype, k -> new HashSet<>()).add(recedbillid);
            }
        }
        // 按单据类型批量查询
        Set<Long> existingBillIds = new HashSet<>();
        for (Map.Entry<String, Set<Long>> entry : billTypeIdMap.entrySet()) {
            QFilter filter = new QFilter("id", "in", entry.getValue());
            // Only the id column is read, and ids of every type go into one set, so an id counts
            // as existing if it is found under any type.
            DynamicObjectCollection result = QueryServiceHelper.query(entry.getKey(), "id", new QFilter[]{filter});
            if (EmptyUtil.isNoEmpty(result)) {
                for (DynamicObject row : result) {
                    existingBillIds.add(row.getLong("id"));
                }
            }
        }
        return existingBillIds;
    }

    private static HashMap<Object, DynamicObject> getDyMap(DynamicObject[] dynamicObjects) {
        // Keys are primary key values; when two objects share a key, the later one wins.
        HashMap<Object, DynamicObject> dyMap = new HashMap<>(4);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dyMap.put(dynamicObject.getPkValue(), dynamicObject);
        }
        return dyMap;
    }

    /**
     * 通过工作台,保存入账方式,入账方式名称
     *
     * @param id         id
     * @param receredWay 入账方式
     * @param ruleName   方案名称
     */
    public static Boolean saveDetailReceredWayAndRuleNameApiTest(Object id, String receredWay, String ruleName) {
        // Unlike saveDetailReceredWayAndRuleNameApi, the load also runs inside the new
        // transaction. Any failure marks it for rollback and is rethrown as KDBizException with
        // only the message, so success returns TRUE and failure never returns a value.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
                transDetail.set("receredway", receredWay);
                transDetail.set("rulename", ruleName);
                SaveServiceHelper.save(new DynamicObject[]{transDetail});
                return Boolean.TRUE;
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * @param ids        交易明细id
     * @param receredWay 入账方式
     *                   更新入账方式
     */
    public static void setReceredWay(Object[] ids, String receredWay) {
        DynamicObject[] transDetails;

        // Only id, receredway and rulename are loaded. rulename is cleared, so setting a way this
        // way drops any rule name. Ids with no record are ignored, and nothing is saved when none
        // load.
        QFilter filter = new QFilter("id", "in", ids);
        transDetails = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,receredway,rulename", new QFilter[]{filter});

        if (!EmptyUtil.isEmpty(transDetails)) {
            for (DynamicObject transDetail : transDetails) {
                transDetail.set("receredway", receredWay);
                transDetail.set("rulename", null);
            }
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(transDetails);
            }
        }
    }

    public static void saveDetails(DynamicObject[] infos) {
        // A null or empty array does nothing; otherwise every detail has receredway cleared and
        // all are saved together in a new transaction.
        if (!EmptyUtil.isEmpty(infos) && infos.length > 0) {
            for (DynamicObject info : infos) {
                info.set("receredway", null);
            }
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(infos);
            }
        }
    }

    public static void saveDetail(DynamicObject info) {
        if (!EmptyUtil.isEmpty(info)) {
            // The single-object form of saveDetails: a null info does nothing.
            info.set("receredway", null);
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{info});
            }
        }
    }

    /**
     * 直接更新交易明细为手工关联、已入账，
     * 回写交易明细的入账方式
     *
     * @param infos    更新的实体
     */
    public static void saveHandLinkDetail(DynamicObject[] infos, String billnos) {

        if (!EmptyUtil.isEmpty(infos) && infos.length > 0) {
            for (DynamicObject detail : infos) {
                // Each detail is marked accounted, hand-linked and HANDMATCH with no rule name;
                // all are saved in one new transaction, and a null or empty array does nothing.
                detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                detail.set("ishandlink", true);
                detail.set("receredway", ReceredWayEnum.HANDMATCH.getValue());
                detail.set("rulename", null);
            }
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(infos);
            }
        }
    }

    /**
     * 从业务单据的标识串中移除交易明细的标识
     */
    public static String dealBankcheckflag(String detailFlag, String bussFlag) {
        // bussFlag is treated as a comma-separated list. An exact match returns null; otherwise
        // detailFlag is removed only where it is a whole item, e.g. "a" from "a,b" gives "b" and
        // from "b,a,c" gives "b,c", while "1" leaves "2,12" as it is. A null bussFlag returns null.
        if (bussFlag == null)
            return bussFlag;
        if (bussFlag.equals(detailFlag))
            return null;
        String flags = ("," + bussFlag + ",").replace("," + detailFlag + ",", ",");
        return flags.substring(1, flags.length() - 1);
    }

    /**
     * Starts from newTargetBills, then merges targetBills in; a key present in both gets
     * targetBills' ids added to newTargetBills' set, which is changed in place. E.g. new {A:[1]}
     * and target {A:[2],B:[3]} give {A:[1,2],B:[3]}. Either map may be null or empty.
     */
    public static Map<String, HashSet<Long>> mergerMap(Map<String, HashSet<Long>> targetBills, Map<String, HashSet<Long>> newTargetBills) {
        HashMap<String, HashSet<Long>> returnMap = new HashMap<>();
        if (!EmptyUtil.isEmpty(newTargetBills) && newTargetBills.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> setEntry : newTargetBills.entrySet()) {
                returnMap.put(setEntry.getKey(), setEntry.getValue());
            }
        }
        if (!EmptyUtil.isEmpty(targetBills) && targetBills.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> setEntry : targetBills.entrySet()) {
                String key = setEntry.getKey();
                HashSet<Long> set = returnMap.get(key);
                if (EmptyUtil.isEmpty(set)) {
                    returnMap.put(key, setEntry.getValue());
                } else {
                    set.addAll(setEntry.getValue());
                    returnMap.put(key, set);
                }
            }
        }
        return returnMap;
    }

    public static Set<Long> mergerSet(Set<Long> srcBillByDestBill, Set<Long> paysrcBillByDestBill, Set<Long> recsrcBillByDestBill) {
        // Returns a new set holding the union of the three inputs, skipping any that are null or
        // empty.
        HashSet<Long> set = new HashSet<>();
        if (!EmptyUtil.isEmpty(srcBillByDestBill)) {
            set.addAll(srcBillByDestBill);
        }
        if (!EmptyUtil.isEmpty(paysrcBillByDestBill)) {
            set.addAll(paysrcBillByDestBill);
        }
        if (!EmptyUtil.isEmpty(recsrcBillByDestBill)) {
            set.addAll(recsrcBillByDestBill);
        }
        return set;
    }
}
