/*
 * Pairs source bills with target bills one to one. Both sides are loaded in their given id order.
 * Each source with a non-zero signed amount scans the remaining targets in order and takes the
 * first one that passes isPair. A target that is taken is removed, so it cannot pair twice, and
 * the results list source and target ids in source order.
 */
package kd.tmc.fbp.common.compare.api.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据比对：同组织、同账户、同币种、同一业务日期，收付方向及金额相同，币种、对方户名、对方账号双方都有时须相同；
 * 每张源单按顺序取第一张尚未配对的目标单
 */
public class CompareApiImpl implements CompareApi {

    /**
     * The trailing comma lets the caller's org field be appended as the last selected field.
     */
    private static final String FIELDS = "id,accountbank,currency,debitamount,creditamount,oppunit,oppbanknumber,bizdate,";

    @Override
    public List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String orgField) {
        List<CompareResult> results = new ArrayList<>(srcIds.size());
        // Nothing can pair when either side is empty, so no query runs.
        if (srcIds.isEmpty() || tarIds.isEmpty()) {
            return results;
        }
        Map<Long, DynamicObject> targets = load(tarEntity, tarIds, orgField);
        for (DynamicObject src : load(srcEntity, srcIds, orgField).values()) {
            BigDecimal amount = signedAmount(src);
            // A source with zero debit and zero credit is skipped and stays unpaired.
            if (amount.signum() == 0) {
                continue;
            }
            for (Iterator<DynamicObject> it = targets.values().iterator(); it.hasNext(); ) {
                DynamicObject tar = it.next();
                if (isPair(src, amount, tar, orgField)) {
                    // Removing through the iterator avoids ConcurrentModificationException. For
                    // example, with sources A and B of 100 and one target of 100, A takes the
                    // target and B stays unpaired.
                    it.remove();
                    results.add(new CompareResult(src.getLong("id"), tar.getLong("id")));
                    break;
                }
            }
        }
        return results;
    }

    /** 按传入id的顺序 */
    private static Map<Long, DynamicObject> load(String entity, List<Object> ids, String orgField) {
        Map<Long, DynamicObject> rows = new HashMap<>(ids.size());
        // The query returns rows in its own order, so they are indexed by id first.
        for (DynamicObject row : QueryServiceHelper.query(entity, FIELDS + orgField, new QFilter("id", "in", ids).toArray())) {
            rows.put(row.getLong("id"), row);
        }
        Map<Long, DynamicObject> ordered = new LinkedHashMap<>(ids.size());
        for (Object id : ids) {
            // Ids are Objects, so each is converted through its string form to match the Long
            // keys; an id with no row is dropped.
            DynamicObject row = rows.get(Long.valueOf(id.toString()));
            if (row != null) {
                ordered.put(row.getLong("id"), row);
            }
        }
        return ordered;
    }

    /** amount: the source's signed amount, not zero */
    private static boolean isPair(DynamicObject src, BigDecimal amount, DynamicObject tar, String orgField) {
        return amount.compareTo(signedAmount(tar)) == 0
                && Objects.equals(src.get(orgField), tar.get(orgField))
                && Objects.equals(src.get("accountbank"), tar.get("accountbank"))
                && DateUtils.isSameDay(src.getDate("bizdate"), tar.getDate("bizdate"))
                && sameIfBoth(src.get("currency"), tar.get("currency"))
                && sameIfBoth(src.get("oppunit"), tar.get("oppunit"))
                && sameIfBoth(src.get("oppbanknumber"), tar.get("oppbanknumber"));
    }

    /** 收入为正、支出为负：负数借方视为收入，负数贷方视为支出 */
    private static BigDecimal signedAmount(DynamicObject row) {
        BigDecimal debit = row.getBigDecimal("debitamount");
        // A non-zero debit takes precedence and is negated: debit 50 gives -50, debit -50 gives
        // 50, and debit 0 with credit 30 gives 30.
        return debit.signum() != 0 ? debit.negate() : row.getBigDecimal("creditamount");
    }

    /** 一方为空时不比 */
    private static boolean sameIfBoth(Object a, Object b) {
        // Values are compared as trimmed text, so "ABC " equals "ABC"; an empty value on either
        // side counts as a match.
        return EmptyUtil.isEmpty(a) || EmptyUtil.isEmpty(b) || a.toString().trim().equals(b.toString().trim());
    }
}
