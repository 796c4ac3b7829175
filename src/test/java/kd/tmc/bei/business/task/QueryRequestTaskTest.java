/*
 * Checks the query-request tasks: missing-record repair, the electronic balance query, and the
 * MQ-driven balance and detail requests of SyncBalanceByMQTask and SyncTransDetailByMQTask.
 * Helpers build JSON for accounts and old requests, and a params map of account ids and a date
 * window relative to TODAY. Other helpers read back MQ messages per queue and the saved
 * bei_queryrequest records by pk. The MQ tests check how requests are grouped into messages, which
 * older requests block or expire, and the status each new request gets.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.task.balance.SyncBalanceByMQTask;
import kd.tmc.bei.business.task.transdetail.SyncTransDetailByMQTask;
import kd.tmc.fbp.common.util.DateUtils;

/** Missing-record repair, e-balance query and the MQ balance and detail requests. */
class QueryRequestTaskTest extends HostCase {

    /**
     * Set once per class load, so every date in a test and in its assertions comes from the same
     * day.
     */
    private static final Date TODAY = DateUtils.getCurrentDate();

    /**
     * day(3) is three days before TODAY; day(-1) is tomorrow, used for an open date not yet
     * reached.
     */
    private static String day(int daysAgo) {
        return DateUtils.formatString(DateUtils.getLastDay(TODAY, daysAgo), "yyyy-MM-dd");
    }

    /** An open interface account of bank 50 (given by id) on bank interface v1 with the given currencies; extra fields appended. */
    private static String account(int id, String extra, int... currencies) {
        // One currency row per id; currencies 7 and 8 give two rows.
        String rows = java.util.Arrays.stream(currencies).mapToObj(c -> "{\"fbasedataid\":{\"id\":" + c + "}}").collect(Collectors.joining(","));
        // The account number is "00" plus the id, so 1 gives 001. extra must start with a comma;
        // account 4 uses it to append a second bankinterface key with v2.
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"00" + id + "\",\"acctstatus\":\"normal\",\"issetbankinterface\":\"1\","
                + "\"bankinterface\":\"v1\",\"openorg\":{\"id\":100},\"bank\":{\"id\":50},\"currency\":[" + rows + "]" + extra + "}";
    }

    /** An old request of account and currency in the given status, last modified at the given time. */
    private static String request(int id, int account, int currency, String type, String modified) {
        // Task 5 is the balance task and 6 the detail task, matching TASKS. The request is
        // querying and began nine days ago, so modifytime alone decides whether it is still
        // running.
        return "{\"id\":" + id + ",\"task\":{\"id\":" + (type.equals("balance") ? 5 : 6) + "},\"accountbank\":[{\"fbasedataid\":{\"id\":" + account
                + "}}],\"currency\":{\"id\":" + currency + "},\"status\":\"querying\",\"begindate\":\"" + day(9) + "\",\"modifytime\":\"" + modified + "\"}";
    }

    private static final String TASKS = "\"bei_querytask\":[{\"id\":5,\"querytype\":\"balance\"},{\"id\":6,\"querytype\":\"transdetail\"}]";

    /**
     * The window runs from fromDaysAgo to toDaysAgo days before TODAY; downloadFromBank is always
     * "true".
     */
    private static Map<String, Object> params(int fromDaysAgo, int toDaysAgo, Long... accounts) {
        Map<String, Object> params = new HashMap<>();
        params.put("accountid", List.of(accounts));
        params.put("startdate", DateUtils.getLastDay(TODAY, fromDaysAgo));
        params.put("enddate", DateUtils.getLastDay(TODAY, toDaysAgo));
        params.put("downloadFromBank", "true");
        return params;
    }

    private static List<JSONObject> messages(String queue) {
        return journal("mq").stream().filter(e -> queue.equals(e.get("queue")))
                .map(e -> JSON.parseObject((String) e.get("message"))).collect(Collectors.toList());
    }

    private static Map<Object, DynamicObject> requests() {
        return DataStore.all("bei_queryrequest").stream().collect(Collectors.toMap(DynamicObject::getPkValue, r -> r));
    }

    @Test
    void missingRepairRunsOnInterfaceAccountsUnderTheTryLimit() {
        // Account 2 has no interface, so record 13 is never taken whatever its try count.
        seed("{\"records\":{\"bd_accountbanks\":[" + account(1, "") + ",{\"id\":2,\"acctstatus\":\"normal\",\"issetbankinterface\":\"0\"}],"
                + "\"bei_missingreord\":[{\"id\":11,\"accountbank\":{\"id\":1},\"trynum\":2},{\"id\":12,\"accountbank\":{\"id\":1},\"trynum\":3},"
                + "{\"id\":13,\"accountbank\":{\"id\":2},\"trynum\":0},{\"id\":14,\"accountbank\":{\"id\":1},\"trynum\":9},"
                + "{\"id\":15,\"accountbank\":{\"id\":1},\"trynum\":10}]}}");
        // With the default limit only record 11, with two tries, runs; record 12, with three, does
        // not.
        runTask(new MissingRecordRepairTask());
        assertEquals("missingrepair", onlyOperation().get("operation"));
        assertEquals(List.of(11L), onlyOperation().get("ids"));
        seed("{}");
        // try_num 15 admits records 11, 12 and 14, but record 15 with ten tries is not in the
        // result.
        runTask(new MissingRecordRepairTask(), "try_num", "15");
        assertEquals(List.of(11L, 12L, 14L), onlyOperation().get("ids"));
    }

    @Test
    void elecBalanceQueryListsOpenInterfaceAccountsForTheMonthWindow() {
        seed("{\"records\":{\"bd_accountbanks\":[" + account(1, "") + ",{\"id\":2,\"acctstatus\":\"closed\",\"issetbankinterface\":\"1\"}]}}");
        // Only open interface account 1 is listed. The window runs from the first day of three
        // months back to the first day of last month.
        runTask(new QueryElecBalanceAccTask(), "monthcycle", "3");
        Map<?, ?> param = (Map<?, ?>) ((List<?>) onlyOperation().get("new")).get(0);
        assertEquals("queryelecbalance", onlyOperation().get("operation"));
        assertEquals("[{fbasedataId=1}]", param.get("accountbank").toString());
        assertEquals(DateUtils.formatString(DateUtils.getFirstDateOfAnyMonth(TODAY, -3), "yyyy-MM-dd"), param.get("startmonth"));
        assertEquals(DateUtils.formatString(DateUtils.getFirstDateOfAnyMonth(TODAY, -1), "yyyy-MM-dd"), param.get("endmonth"));
    }

    @Test
    void balanceRequestsGoPerCurrencyInterfaceAndBatchAndSplitAtToday() {
        // Account 1 has currencies 7 and 8; accounts 2 and 3 have currency 7 on v1; account 4 has
        // currency 7 on v2. The batch size is 2, and account 2 in currency 7 has proxy bank 51.
        seed("{\"records\":{\"bd_accountbanks\":[" + account(1, "", 7, 8) + "," + account(2, "", 7) + "," + account(3, "", 7) + ","
                + account(4, ",\"bankinterface\":\"v2\"", 7) + "],\"bei_serviceconfig\":[{\"id\":1,\"batchdownaccountsnum\":2}],"
                + "\"bei_proxyaccount\":[{\"id\":9,\"accountbank\":{\"id\":2},\"currency\":{\"id\":7},\"proxybank\":{\"id\":51}}],"
                + "\"bd_finorginfo\":[{\"id\":50,\"swift_code\":\"BKCN\"},{\"id\":51,\"swift_code\":\"PXHK\"}]}}");
        // The window from five days ago to today is split into a history part, five days to one
        // day ago, and a today part. Each part has groups (v1,7) with accounts 1, 2, 3 split into
        // [1,2] and [3], then (v1,8) with 1 and (v2,7) with 4. That gives 4 messages per part, 8
        // in all, each with its own request.
        new SyncBalanceByMQTask().execute(params(5, 0, 1L, 2L, 3L, 4L));
        assertEquals("balance", DataStore.all("bei_querytask").get(0).getString("querytype"));
        List<JSONObject> sent = messages("kd.tmc.bei.balance");
        assertEquals(8, sent.size());
        assertEquals(8, requests().size());
        JSONObject batch = sent.stream().filter(m -> m.getJSONArray("bankAccts").size() == 2 && m.getJSONObject("queryParam")
                .getLongValue("beginDate") == TODAY.getTime()).findFirst().get();
        // The swift codes follow the accounts: account 1's bank 50 gives BKCN, and account 2's
        // proxy bank 51 gives PXHK. bankAcctId is the first account of the batch.
        assertEquals("[\"001\",\"002\"]", batch.getString("bankAccts"));
        assertEquals("[\"BKCN\",\"PXHK\"]", batch.getString("swiftCode"));
        assertEquals(7L, batch.getLongValue("currencyId"));
        assertEquals(1L, batch.getLongValue("bankAcctId"));
        assertEquals(100L, batch.getLongValue("orgId"));
        long history = sent.stream().filter(m -> m.getJSONObject("queryParam").getLongValue("beginDate") == DateUtils.getLastDay(TODAY, 5).getTime()
                && m.getJSONObject("queryParam").getLongValue("endDate") == DateUtils.getLastDay(TODAY, 1).getTime()).count();
        assertEquals(4, history);
    }

    @Test
    void balanceRequestStillRunningIsNotResentAndAnExpiredOneFails() {
        String now = DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss");
        seed("{\"records\":{" + TASKS + ",\"bd_accountbanks\":[" + account(1, "", 7) + "," + account(2, "", 8) + "],"
                + "\"bei_queryrequest\":[" + request(21, 1, 7, "balance", now) + "," + request(22, 2, 8, "balance", day(1)) + ","
                + request(23, 2, 8, "transdetail", now) + "]}}");
        // Request 21, modified now, is still running and blocks account 1 currency 7. Request 22,
        // last modified yesterday, is marked fail and account 2 is sent. The detail request 23
        // does not block a balance query.
        new SyncBalanceByMQTask().execute(params(9, 2, 1L, 2L));
        assertEquals(List.of(2L), messages("kd.tmc.bei.balance").stream().map(m -> m.getLong("bankAcctId")).collect(Collectors.toList()));
        Map<Object, DynamicObject> requests = requests();
        assertEquals("querying", requests.get(21L).getString("status"));
        assertEquals("fail", requests.get(22L).getString("status"));
        // New requests have ids above 23. Sorted by account, account 1's new request is cancel and
        // account 2's is nostart.
        assertEquals(List.of("cancel", "nostart"), requests.values().stream().filter(r -> r.getLong("id") > 23)
                .sorted((a, b) -> Long.compare(a.getLong("accountbank.fbasedataid.id"), b.getLong("accountbank.fbasedataid.id")))
                .map(r -> r.getString("status")).collect(Collectors.toList()));
    }

    @Test
    void detailRequestsStartAtThePredictedDateAndSkipRunningOrNotYetOpen() {
        // An enabled query function with a predicted open date, filled in per account below.
        String entry = ",\"entry\":[{\"e_bankfunction\":\"query\",\"e_enable\":\"1\",\"e_predictopendate\":\"%s\"}]";
        String now = DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss");
        seed("{\"records\":{" + TASKS + ",\"bd_accountbanks\":[" + account(1, "", 7, 8) + "," + account(2, String.format(entry, day(3)), 7) + ","
                + account(3, String.format(entry, day(-1)), 7) + "," + account(4, "", 7) + "],"
                + "\"bei_queryrequest\":[" + request(21, 4, 7, "transdetail", now) + "]}}");
        // Account 1 goes out in both currencies and account 2 begins at its open date three days
        // ago. Account 3 opens tomorrow and account 4 has request 21 still running, so neither is
        // sent.
        new SyncTransDetailByMQTask().execute(params(9, 0, 1L, 2L, 3L, 4L));
        // Tasks 5 and 6 were seeded, so index 2 is the task this run created.
        assertEquals("transdetail", DataStore.all("bei_querytask").get(2).getString("querytype"));
        List<JSONObject> sent = messages("kd.tmc.bei.detail");
        assertEquals("[1-7, 1-8, 2-7]", sent.stream().map(m -> m.getLong("accountbank") + "-" + m.getLong("currency")).sorted()
                .collect(Collectors.toList()).toString());
        JSONObject second = sent.stream().filter(m -> m.getLongValue("accountbank") == 2).findFirst().get();
        assertEquals(DateUtils.getLastDay(TODAY, 3).getTime(), second.getLongValue("begindate"));
        assertEquals(TODAY.getTime(), second.getLongValue("enddate"));
        assertEquals("true", second.getString("downloadFromBank"));
        assertEquals(requests().get(21L).getString("status"), "querying");
        // One seeded request plus four new ones: one more than the three messages sent.
        assertEquals(5, requests().size());
    }
}
