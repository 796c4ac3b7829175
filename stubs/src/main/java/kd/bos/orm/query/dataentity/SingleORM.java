/*
 * Stand-in for the host platform's single-table ORM query: raw SQL with parameters on the
 * stand-in's H2 database, rows as plain records.
 */
package kd.bos.orm.query.dataentity;

import java.util.Arrays;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

public final class SingleORM {

    private SingleORM() {
    }

    public static DynamicObjectCollection query(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = Arrays.stream(params).map(SqlParameter::getValue).toArray();
        return ORM.create().toPlainDynamicObjectCollection(
                DB.queryDataSet(SingleORM.class.getName(), route == null ? DBRoute.base : route, sql, values));
    }
}
