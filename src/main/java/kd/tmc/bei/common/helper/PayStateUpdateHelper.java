/*
 * Collects the source bills that status-change bills point to, grouped by source entity type, then
 * loads them, sets the isupdatingstatus flag on each and saves them all in one call. References
 * from the header and from the entries are merged, so each source id is loaded once per type.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 支付状态变更帮助类
 */
public class PayStateUpdateHelper {

    /**
     * 设置状态变更单所变更的源单（sourcetype 单据：表头 sourcebillid 及分录 e_sourcebillid）的
     * 状态变更中标识 isupdatingstatus（"1" 变更中，"0" 否）
     */
    public static void setIsUpdatingStatus(DynamicObject[] updateBills, String isUpdating) {
        // LinkedHashMap keyed by sourcetype keeps first-seen order, and the LinkedHashSet drops
        // repeats; e.g. header 7 and entry 7 load bill 7 once.
        Map<String, Set<Object>> sourceIds = new LinkedHashMap<>();
        for (DynamicObject updateBill : updateBills) {
            Set<Object> ids = sourceIds.computeIfAbsent(updateBill.getString("sourcetype"), k -> new LinkedHashSet<>());
            // A zero id means no source bill, so it is not collected.
            if (updateBill.getLong("sourcebillid") != 0L) {
                ids.add(updateBill.getLong("sourcebillid"));
            }
            for (DynamicObject entry : updateBill.getDynamicObjectCollection("entrys")) {
                if (entry.getLong("e_sourcebillid") != 0L) {
                    ids.add(entry.getLong("e_sourcebillid"));
                }
            }
        }
        List<DynamicObject> sourceBills = new ArrayList<>();
        sourceIds.forEach((entity, ids) -> {
            // A group with a null sourcetype or with no ids is skipped.
            if (entity != null && !ids.isEmpty()) {
                for (DynamicObject sourceBill : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
                    sourceBill.set("isupdatingstatus", isUpdating);
                    sourceBills.add(sourceBill);
                }
            }
        });
        // One batch save of every loaded bill across all types; it runs even when nothing was
        // collected, with an empty array.
        SaveServiceHelper.save(sourceBills.toArray(new DynamicObject[0]));
    }
}
