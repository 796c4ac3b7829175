/*
 * Static lookups over conversion tracking records between fund bills and bank transaction details,
 * built on BFTrackerServiceHelper.
 */
package kd.tmc.bei.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 资金单据与交易明细的转换关联关系
 */
public class CasBotpHelper {

    private static final String TRANSDETAIL = "bei_transdetail";

    /**
     * The private constructor blocks instantiation, since the class has only static methods.
     */
    private CasBotpHelper() {
    }

    /**
     * 源单下推生成的目标单据id，无关联时为空集合
     */
    public static Set<Long> getDestBillBySrcBill(Long srcBillId, String srcEntity, String destEntity) {
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcBillId});
        Set<Long> destIds = targets.get(destEntity);
        // When no targets exist for destEntity, a new empty set is returned instead of null.
        return destIds == null ? new HashSet<>(1) : destIds;
    }

    /**
     * 资金单据的上游交易明细：单据id -> 交易明细id，无关联的单据不在结果中
     */
    public static Map<Long, Set<Long>> getBotpTransDetails(Set<Long> billIds, String billType) {
        Map<Long, Set<Long>> detailMap = new HashMap<>(billIds.size());
        for (Long billId : billIds) {
            // Makes one tracker lookup per bill and keeps only the source ids under the
            // bei_transdetail key.
            Set<Long> detailIds = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{billId}).get(TRANSDETAIL);
            if (detailIds != null && !detailIds.isEmpty()) {
                detailMap.put(billId, detailIds);
            }
        }
        return detailMap;
    }
}
