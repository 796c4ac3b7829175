/*
 * Repoints business-flow links that name the transaction detail entity bei_transdetail_cas as
 * their source, so that they name another source bill type instead. It resolves the table ids of
 * the source type, the detail entity and the target type from entity metadata. It then rewrites
 * the source table id in the platform tracker table and in two caller-named relation tables, each
 * in its own transaction. The four public fields are set by upgrade and read by the private
 * helpers, so they hold the values of the latest call.
 */
package kd.tmc.bei.business.upgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class BotpUpdateService {
    private static final Log logger = LogFactory.getLog(BotpUpdateService.class);

    public static final String BEI_TRANSDETAIL_CAS = "bei_transdetail_cas";

    // 表名只允许字母、数字和下划线
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

    public String sourceBillType; // 上游单据实体标识

    public String targetBillType; // 下游单据实体标识

    public String tc; // 追踪关系表名

    public String lk;  // 联查关系表名


    /**
     * listParams must hold at least four items, in the order source type, target type, track
     * table, link table. Example with table ids source 101, detail 202, target 303: tracker rows
     * with FSTableId 202 and FTTableId 303 get FSTableId 101.
     */
    public String upgrade(List<String> listParams) {
        sourceBillType = listParams.get(0);
        targetBillType = listParams.get(1);
        tc = listParams.get(2);
        lk = listParams.get(3);
        // tc and lk are concatenated into the update statements, so only names made of letters,
        // digits and underscores are accepted, and null is rejected.
        if (tc == null || lk == null || !TABLE_NAME_PATTERN.matcher(tc).matches()
                || !TABLE_NAME_PATTERN.matcher(lk).matches()) {
            logger.info("invalid table name");
            return "invalid table name";
        }
        // 获取上游单据、被下推的流水单、下游单据的tableid
        Map<String, Long> tableMap = getTableMap();
        logger.info("tableMap：{}", tableMap);
        // A source type without metadata (an empty map included) stops the run, since the updates
        // would set the source table id to null. A missing detail or target id just matches no rows.
        if (tableMap.get(sourceBillType) == null) {
            logger.info("tableid not found");
            return "tableid not found";
        }

        // 获取已经从流水单下推生成的下游单据的id集合
        Set<Long> targetBillIds = getTargetBillIds();
        logger.info("sourceBillIds：{}", targetBillIds);

        // 修改上游单据到下游单据的下推关系中，被下推单据（流水单）的tableid为上游单据的tableid
        try (TXHandle h = TX.requiresNew("sSQL1")) {
            try {
                String sSQL1 = "Update t_botp_billtracker set FSTableId = ? where FSTableId = ? and FTTableId = ?";
                DB.execute(DBRouteConst.SYS, sSQL1, new Object[]{tableMap.get(sourceBillType), tableMap.get(BEI_TRANSDETAIL_CAS), tableMap.get(targetBillType)});
            } catch (Exception e) {
                logger.error("sSQL1异常", e);
                h.markRollback();
                throw e;
            }
        }

        // 修改追踪关系表中流水单到下游单据的源单tableid
        try (TXHandle h = TX.requiresNew("sSQL2")) {
            try {
                String sSQL2 = "Update " + tc + " set FSTableId = ? where FSTableId = ? and FTTableId = ?";
                DB.execute(DBRouteConst.CAS, sSQL2, new Object[]{tableMap.get(sourceBillType), tableMap.get(BEI_TRANSDETAIL_CAS), tableMap.get(targetBillType)});
            } catch (Exception e) {
                logger.error("sSQL2异常", e);
                h.markRollback();
                throw e;
            }
        }

        // 修改联查关系表中流水单的源单tableid
        try (TXHandle h = TX.requiresNew("sSQL3")) {
            try {
                // The link table is filtered on the source table id alone, without the target
                // table condition used in the two updates above.
                String sSQL3 = "Update " + lk + " set FSTableId = ? where FSTableId = ?";
                DB.execute(DBRouteConst.CAS, sSQL3, new Object[]{tableMap.get(sourceBillType), tableMap.get(BEI_TRANSDETAIL_CAS)});
            } catch (Exception e) {
                logger.error("sSQL3异常", e);
                h.markRollback();
                throw e;
            }
        }

        return "success";
    }


    /**
     * 获取已经从流水单下推生成的下游单据的id集合
     * 
     * @return 下游单据id集合
     */
    private Set<Long> getTargetBillIds() {
        // 获取所有流水集合
        DynamicObjectCollection transDetails = QueryServiceHelper.query(BEI_TRANSDETAIL_CAS, "id",
                null);
        // 流水idlong数组
        Long[] transDetailIds = transDetails.stream().map(t -> t.getLong("id")).toArray(Long[]::new);

        // targetBills: key:targetEntity value:targetIds
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(BEI_TRANSDETAIL_CAS,
                transDetailIds);

        // 只保留下游单据类型的id
        Set<Long> targetBillIds = new HashSet<>();
        // findTargetBills groups downstream ids by entity key. Only the entry equal to
        // targetBillType is kept, so an empty map or no matching key gives an empty set.
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            if (Objects.equals(targetBillType, entry.getKey())) {
                targetBillIds.addAll(entry.getValue());
            }
        }
        return targetBillIds;
    }


    /**
     * Looks up the three entity keys in a fixed order; a key that appears twice in the list just
     * overwrites its entry with the same id.
     */
    private Map<String, Long> getTableMap() {
        List<String> entitys = Arrays.asList(sourceBillType, BEI_TRANSDETAIL_CAS, targetBillType);
        Map<String, Long> tableMap = new HashMap<>();
        for (String entity : entitys) {
            getTableMap(entity, tableMap);
        }
        return tableMap;
    }

    /**
     * Reads only the first matching row of t_meta_entityinfo; when no row matches, the map is left
     * unchanged.
     */
    private void getTableMap(String entity, Map<String, Long> tableMap) {
        String sSQL = "select ftableid from t_meta_entityinfo where fentitykey = ?";
        try (DataSet ds = DB.queryDataSet("entity", DBRoute.meta, sSQL, new Object[]{entity})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Long ftableid = row.getLong("ftableid");
                tableMap.put(entity, ftableid);
            }
        }
    }
}
