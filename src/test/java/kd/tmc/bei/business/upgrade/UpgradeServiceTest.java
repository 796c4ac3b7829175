/*
 * Checks the upgrade services for city code mappings, the bei014 system parameter, the
 * transaction-detail import bill parameter and bill-tracker source tables against seeded host
 * data. Each test seeds records or raw SQL through seed, runs one service and then reads the data
 * back. Upgrade services are invoked through beforeExecuteSqlWithResult, while the city sync and
 * bill-tracker services are called directly. Results are compared as row strings from rows, as
 * stored parameter text from fdata, or as entries the host journals for cache and SQL calls. Tests
 * that seed twice call Host.reset in between so the second seed does not add to the first.
 */
package kd.tmc.bei.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.service.CityCodeSyncService;
import kd.tmc.bei.common.enums.ResultCodeEnum;

class UpgradeServiceTest extends HostCase {

    private static UpgradeResult upgrade(IUpgradeService service) {
        // All four upgrade arguments are null, so a service under test has to work from the seeded
        // data alone.
        return service.beforeExecuteSqlWithResult(null, null, null, null);
    }

    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Each row is rendered with Row.toString, which for these data sets is Arrays.toString of
        // the column values, so division 1 reads "[1, 1, Beijing, Beijing]"; the try block closes
        // the set once all rows are read.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.base, sql, null)) {
            for (Row row : ds) {
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Builds one bd_admindivision record as seed JSON with city and enable as JSON booleans; for
     * example division(6, "510100", false, true) is an enabled division that is not a city.
     */
    private static String division(int id, String number, boolean city, boolean enable) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"iscity\":%b,\"enable\":%b}", id, number, city, enable);
    }

    /**
     * Builds one bei_citycode_mapping record whose admindivision points at a division by id; that
     * division need not exist, as mapping 15 in the sync test shows.
     */
    private static String mapping(int id, int division, boolean enable) {
        return String.format("{\"id\":%d,\"admindivision\":{\"id\":%d},\"enable\":%b}", id, division, enable);
    }

    /**
     * Columns come out in this order, so each expected row reads [division id, enable flag,
     * English city, English province], sorted by division.
     */
    private static final String MAPPINGS = "select fadmindivisionid, fenable, fcityeng, fprovinceeng from t_bei_city_code_mapping order by fadmindivisionid";

    @Test
    void cityMappingUpgradeAddsMappedEnabledCitiesNotYetThere() {
        // Of the six divisions only 1 and 2 gain a row: 3 is disabled, 4 is an enabled city whose
        // number yields no row, 6 is not a city, and 5 already has mapping 50.
        seed("{\"context\":{\"userId\":7},\"records\":{\"bd_admindivision\":[" + division(1, "110000", true, true) + ","
                + division(2, "440100", true, true) + "," + division(3, "440300", true, false) + "," + division(4, "999999", true, true) + ","
                + division(5, "330100", true, true) + "," + division(6, "510100", false, true) + "],"
                + "\"bei_citycode_mapping\":[" + mapping(50, 5, true) + "]}}");
        UpgradeResult result = upgrade(new CityCodeMappingUpgradeService());
        assertTrue(result.isSuccess());
        // Mapping 50 stays as seeded, with null English names, so an existing mapping is neither
        // duplicated nor filled in.
        assertEquals(List.of("[1, 1, Beijing, Beijing]", "[2, 1, Guangzhou, Guangdong]", "[5, 1, null, null]"), rows(MAPPINGS));
        // The context user 7 becomes the creator of the added rows, hence exactly two rows with
        // that creator.
        assertEquals(2, QueryServiceHelper.query("bei_citycode_mapping", "id", new QFilter("creatorid", "=", 7L).toArray()).size());
    }

    @Test
    void cityMappingUpgradeFailsWithTheErrorMessage() {
        // Dropping the mapping table makes the service's query fail; the error info must be the
        // fixed prefix followed by the database message, which names the table in upper case.
        seed("{\"sql\":[\"drop table t_bei_city_code_mapping\"]}");
        UpgradeResult result = upgrade(new CityCodeMappingUpgradeService());
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().startsWith("获取省市信息失败，失败原因：") && result.getErrorInfo().contains("T_BEI_CITY_CODE_MAPPING"),
                result.getErrorInfo());
    }

    @Test
    void citySyncAddsEnablesAndDisables() {
        // Expected outcome per division: 1 is an enabled city with no mapping, so a row is added
        // with a single space for both English names; 2 has a disabled mapping and is enabled; 3
        // (disabled) and 4 (not a city) have their enabled mappings disabled; mapping 15 points at
        // no division and stays disabled; 6 already matches and is left alone.
        seed("{\"records\":{\"bd_admindivision\":[" + division(1, "a", true, true) + "," + division(2, "b", true, true) + ","
                + division(3, "c", true, false) + "," + division(4, "d", false, true) + "," + division(6, "f", true, true) + "],"
                + "\"bei_citycode_mapping\":[" + mapping(12, 2, false) + "," + mapping(13, 3, true) + "," + mapping(14, 4, true) + ","
                + mapping(15, 5, false) + "," + mapping(16, 6, true) + "]}}");
        assertEquals(ResultCodeEnum.SUCCESS.getCode(), new CityCodeSyncService().syncCityCode().getResultCode());
        assertEquals(List.of("[1, 1,  ,  ]", "[2, 1, null, null]", "[3, 0, null, null]", "[4, 0, null, null]", "[5, 0, null, null]",
                "[6, 1, null, null]"), rows(MAPPINGS));
        // Division 1's new row is in this list too, so an added row carries a modifier just as a
        // changed one does.
        assertEquals(List.of("[1]", "[2]", "[3]", "[4]"), rows("select fadmindivisionid from t_bei_city_code_mapping where fmodifierid is not null order by 1"),
                "mappings left as they were are not rewritten");
    }

    /**
     * Org 100 holds bei014 in view type 08; org 200 has a view 08 row without it and a view 01 row
     * with it. The %s slot lets a test append more parameter rows, and the inner text is escaped
     * twice, once for Java and once for the seed JSON.
     */
    private static final String BEI014 = "{\"records\":{\"bos_org\":[{\"id\":100},{\"id\":200}],\"bos_svc_sysparameter\":["
            + "{\"id\":1,\"fappid\":\"bei\",\"fviewtypeid\":\"08\",\"forgid\":100,\"fdata\":\"{\\\"bei014\\\":\\\",TS,\\\",\\\"bei001\\\":true}\"},"
            + "{\"id\":2,\"fappid\":\"bei\",\"fviewtypeid\":\"08\",\"forgid\":200,\"fdata\":\"{\\\"bei001\\\":true}\"},"
            + "{\"id\":3,\"fappid\":\"bei\",\"fviewtypeid\":\"01\",\"forgid\":200,\"fdata\":\"{\\\"bei014\\\":\\\",TS,\\\"}\"}%s]}}";

    /**
     * Reads the stored fdata text of one parameter row by id, so assertions compare the exact
     * string the service wrote.
     */
    private static String fdata(long id) {
        return QueryServiceHelper.queryOne("bos_svc_sysparameter", "fdata", new QFilter("id", "=", id).toArray()).getString("fdata");
    }

    @Test
    void bei014IsSetForOrgsWhoseParameterHoldsIt() {
        seed(String.format(BEI014, ""));
        assertTrue(upgrade(new SysParamBei014UpgradeService()).isSuccess());
        // TF is appended after TS with the comma delimiters kept; the expected text lists bei001
        // before bei014, so key order counts in this comparison.
        assertEquals("{\"bei001\":true,\"bei014\":\",TS,TF,\"}", fdata(1));
        // Row 2 lacks bei014 and row 3 is view type 01, so neither is rewritten.
        assertEquals("{\"bei001\":true}", fdata(2));
        assertEquals("{\"bei014\":\",TS,\"}", fdata(3));
    }

    @Test
    void bei014FailedSaveIsReported() {
        // Row 4 belongs to org 300, which is not among the seeded bos_org records; its save fails,
        // the service returns that message unchanged as its error info, and the stored text stays
        // as seeded.
        seed(String.format(BEI014, ",{\"id\":4,\"fappid\":\"bei\",\"fviewtypeid\":\"08\",\"forgid\":300,\"fdata\":\"{\\\"bei014\\\":\\\",TF,\\\"}\"}"));
        UpgradeResult result = upgrade(new SysParamBei014UpgradeService());
        assertFalse(result.isSuccess());
        assertEquals("organization 300 does not exist", result.getErrorInfo());
        assertEquals("{\"bei014\":\",TF,\"}", fdata(4));
    }

    private static final String BILL_PARAMS = "select fformid, fdata from T_BAS_BILLPARAMETER order by fid";

    private static void seedBillParam(String importData) {
        // Row 1 is the import form's parameter with the given data and row 2 belongs to another
        // form that must not change; importData sits inside single quotes of the SQL, so it may
        // not contain a quote.
        seed("{\"sql\":[\"insert into T_BAS_BILLPARAMETER values(1, 'bei_betransdetail_imp', '" + importData + "')\","
                + "\"insert into T_BAS_BILLPARAMETER values(2, 'bei_other', '{\\\"billuniquekeys\\\":\\\",x,\\\"}')\"]}");
    }

    @Test
    void transDetailBillParamGetsDetailIdKeyAndCachesCleared() {
        // The string key list ",bizdate,amount," is replaced as a whole by ",detailid," while
        // limit is kept.
        seedBillParam("{\\\"billuniquekeys\\\":\\\",bizdate,amount,\\\",\\\"limit\\\":500}");
        assertTrue(upgrade(new TransDetailBillParamUpgradeService()).isSuccess());
        assertEquals(List.of("[bei_betransdetail_imp, {\"billuniquekeys\":\",detailid,\",\"limit\":500}]", "[bei_other, {\"billuniquekeys\":\",x,\"}]"),
                rows(BILL_PARAMS));
        // Two cache entries are journaled after the rewrite, whereas the next test expects none
        // when nothing changes.
        assertEquals(2, journal("cache").size());
    }

    @Test
    void transDetailBillParamLeavesOtherKindsAndReportsBadText() {
        // A key list given as a JSON array is left untouched and still counts as success, with no
        // cache call.
        seedBillParam("{\\\"billuniquekeys\\\":[\\\"bizdate\\\"]}");
        assertTrue(upgrade(new TransDetailBillParamUpgradeService()).isSuccess());
        assertTrue(journal("cache").isEmpty());
        assertEquals("[bei_betransdetail_imp, {\"billuniquekeys\":[\"bizdate\"]}]", rows(BILL_PARAMS).get(0));
        Host.reset();
        // Text that is not JSON fails the upgrade, and the error info carries the bad text.
        seedBillParam("not json");
        UpgradeResult result = upgrade(new TransDetailBillParamUpgradeService());
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("not json"), result.getErrorInfo());
    }

    /**
     * Entity ids are cas_recbill 101, bei_transdetail_cas 202, cas_paybill 303 and ap_paybill 404.
     * Tracker rows are (id, source table, source id, target table, target id); t_tc has source and
     * target columns, t_lk only a source column.
     */
    private static final String BOTP = "{\"records\":{\"bei_transdetail_cas\":[{\"id\":11},{\"id\":12}]},\"sql\":["
            + "\"insert into t_meta_entityinfo values('cas_recbill', 101), ('bei_transdetail_cas', 202), ('cas_paybill', 303), ('ap_paybill', 404)\","
            + "\"insert into t_botp_billtracker values(1, 202, 11, 303, 31), (2, 202, 12, 404, 41), (3, 505, 13, 303, 32)\","
            + "\"create table t_tc (fid bigint, fstableid bigint, fttableid bigint)\", \"insert into t_tc values(1, 202, 303), (2, 202, 404)\","
            + "\"create table t_lk (fid bigint, fstableid bigint)\", \"insert into t_lk values(1, 202), (2, 505)\"]}";

    @Test
    void botpLinksMoveToTheNewSourceTable() {
        seed(BOTP);
        // Arguments are the new source entity, the target entity and the two extra tables. Tracker
        // 1 (202 to 303) and t_tc row 1 move to 101; tracker 2 and t_tc row 2 target 404 and stay;
        // tracker 3 and t_lk row 2 have source 505 and stay; t_lk row 1 moves although it has no
        // target column.
        assertEquals("success", new BotpUpdateService().upgrade(List.of("cas_recbill", "cas_paybill", "t_tc", "t_lk")));
        assertEquals(List.of("[1, 101]", "[2, 202]", "[3, 505]"), rows("select fid, fstableid from t_botp_billtracker order by fid"));
        assertEquals(List.of("[1, 101]", "[2, 202]"), rows("select fid, fstableid from t_tc order by fid"));
        assertEquals(List.of("[1, 101]", "[2, 505]"), rows("select fid, fstableid from t_lk order by fid"));
    }

    @Test
    void botpRefusesBadTableNamesAndUnknownEntities() {
        seed(BOTP);
        BotpUpdateService service = new BotpUpdateService();
        // A table name carrying SQL text, or a null name, is refused before any statement runs,
        // which the empty sql journal confirms.
        assertEquals("invalid table name", service.upgrade(List.of("cas_recbill", "cas_paybill", "t_tc where 1=1;", "t_lk")));
        assertEquals("invalid table name", service.upgrade(Arrays.asList("cas_recbill", "cas_paybill", "t_tc", null)));
        assertTrue(journal("sql").isEmpty());
        Host.reset();
        // With no entity info rows seeded, the table ids cannot be looked up.
        seed("{\"sql\":[\"create table t_tc (fid bigint)\", \"create table t_lk (fid bigint)\"]}");
        assertEquals("tableid not found", service.upgrade(List.of("cas_recbill", "cas_paybill", "t_tc", "t_lk")));
        // a source type without metadata leaves the links as they are
        Host.reset();
        seed(BOTP);
        assertEquals("tableid not found", service.upgrade(List.of("cas_otherbill", "cas_paybill", "t_tc", "t_lk")));
        assertEquals(List.of("[1, 202]", "[2, 202]", "[3, 505]"), rows("select fid, fstableid from t_botp_billtracker order by fid"));
    }
}
