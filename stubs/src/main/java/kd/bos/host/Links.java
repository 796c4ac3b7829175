/*
 * Stand-in host: the conversion links between bills, kept where the platform keeps them, in
 * t_botp_billtracker (source and target table ids from t_meta_entityinfo, bill ids).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class Links {

    private Links() {
    }

    /** The table id of an entity, registered in t_meta_entityinfo on first use. */
    public static long tableId(String entity) {
        try (DataSet ds = DB.queryDataSet("links", DBRoute.meta, "select ftableid from t_meta_entityinfo where fentitykey = ?", new Object[]{entity})) {
            if (ds.hasNext()) {
                return ds.next().getLong("ftableid");
            }
        }
        long id = DB.genLongId("t_meta_entityinfo");
        DB.execute(DBRoute.meta, "insert into t_meta_entityinfo(fentitykey, ftableid) values(?, ?)", new Object[]{entity, id});
        return id;
    }

    public static void record(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        DB.execute(DBRoute.meta, "insert into t_botp_billtracker(fid, fstableid, fsbillid, fttableid, ftbillid) values(?, ?, ?, ?, ?)",
                new Object[]{DB.genLongId("t_botp_billtracker"), tableId(sourceEntity), sourceId, tableId(targetEntity), targetId});
    }

    /** Target ids by target entity for the given source bills (or, with forward false, source ids by source entity). */
    public static Map<String, HashSet<Long>> linked(String entity, List<Long> ids, boolean forward) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return result;
        }
        String from = forward ? "s" : "t";
        String to = forward ? "t" : "s";
        List<Object> params = new ArrayList<>();
        params.add(tableId(entity));
        params.addAll(ids);
        String sql = "select e.fentitykey, b.f" + to + "billid from t_botp_billtracker b join t_meta_entityinfo e on e.ftableid = b.f" + to
                + "tableid where b.f" + from + "tableid = ? and b.f" + from + "billid in (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
        try (DataSet ds = DB.queryDataSet("links", DBRoute.meta, sql, params.toArray())) {
            for (Row row : ds) {
                result.computeIfAbsent(row.getString("fentitykey"), k -> new HashSet<>()).add(row.getLong("f" + to + "billid"));
            }
        }
        return result;
    }
}
