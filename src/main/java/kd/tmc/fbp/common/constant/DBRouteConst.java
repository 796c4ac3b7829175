/*
 * Shared database routes for tmc, sys and cas, each built once by DBRoute.of when the class loads.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");

    public static final DBRoute SYS = DBRoute.of("sys");

    public static final DBRoute CAS = DBRoute.of("cas");
}
