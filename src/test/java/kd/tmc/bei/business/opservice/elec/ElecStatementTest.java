/*
 * Tests the electronic bank statement operations end to end through OperationServiceHelper against
 * seeded records: the monthly download on the account schedule entity, JSON file import into
 * bei_elecstatement, and the ofdtopdf conversion. BASE seeds three CNY accounts, a code rule and
 * the gateway settings. run turns trailing name/value pairs into operation variables, and
 * importFile puts the fixed json, fileurl and datasource variables in front of the caller's pairs.
 * Assertions read stored bills back through DataStore and published messages through the mq
 * journal.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.fbp.common.util.DateUtils;

class ElecStatementTest extends HostCase {

    /**
     * Computed once when the class loads, as the yyyy-MM text of the month before the current one.
     * BASE uses it as the period of account 001's second statement, and the download test expects
     * the stored bill's period to equal it.
     */
    private static final String LAST = DateUtils.formatString(DateUtils.getLastMonth(new Date(), 1), "yyyy-MM");

    /** Accounts 1..3 (CNY), a code rule; the gateway serves 001 (last month and an older one) and fails 002. */
    private static final String BASE = """
        {"records": {"bos_coderule": [{"id": 9, "bizobjectid": "bei_elecstatement", "prefix": "DZD", "seriallength": 3}],
         "bd_currency": [{"id": 5, "number": "CNY"}],
         "bd_accountbanks": [%s, %s, %s]},
         "settings": {"bankGateway": {"accounts": {"002": {"error": "bank down"},
          "001": {"statements": [{"period": "2001-01", "currency": "CNY"}, {"period": "%s", "currency": "CNY", "accountBalance": "70",
           "details": [{"transDate": "%<s-02", "transactionAmount": 100, "identificationOfCreditOrDebit": "2"},
                       {"transDate": "%<s-03", "transactionAmount": 30, "identificationOfCreditOrDebit": "1"}]}]}}}}}
        """.formatted(account(1), account(2), account(3), LAST);

    /**
     * %<d reuses the id, so id 1 gives number "001" and name "A1". A two-digit id such as 12 would
     * give "0012". Every account shares createorg 100, openorg 101, bank 7 and currency 5 (CNY).
     */
    private static String account(int id) {
        return ("{\"id\": %d, \"bankaccountnumber\": \"00%<d\", \"acctname\": \"A%<d\", \"createorg\": {\"id\": 100},"
                + " \"openorg\": {\"id\": 101}, \"bank\": {\"id\": 7}, \"currency\": [{\"fbasedataid\": {\"id\": 5, \"number\": \"CNY\"}}]}").formatted(id);
    }

    private static OperationResult run(String entity, String key, Object[] ids, String... vars) {
        OperateOption option = OperateOption.create();
        // Reads the varargs as name, value pairs. A trailing odd name is ignored because the loop
        // needs i + 1 < length, so ("month", "1") sets a single variable.
        for (int i = 0; i + 1 < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }

    private static List<DynamicObject> statements() {
        return DataStore.all("bei_elecstatement");
    }

    /** The field of each entry row, as text. */
    private static List<String> column(DynamicObject bill, String field) {
        // String.valueOf turns an unset amount into the text "null", which is how the download
        // test states that a line has no credit or no debit.
        return bill.getDynamicObjectCollection("entryentity").stream().map(e -> String.valueOf(e.get(field))).collect(Collectors.toList());
    }

    @Test
    void downloadStoresTheMonthStatementOnceAndReplacesItsLines() {
        seed(BASE);
        // The second identical run must not add a bill. Only one bill is expected afterwards, and
        // it still holds exactly two lines.
        assertTrue(run("am_acctbank_schedule", "downelecstatement", new Object[] {1L}, "month", "1").isSuccess());
        assertTrue(run("am_acctbank_schedule", "downelecstatement", new Object[] {1L}, "month", "1").isSuccess());
        List<DynamicObject> bills = statements();
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(LAST, DateUtils.formatString(bill.getDate("period"), "yyyy-MM"));
        assertEquals("bank", bill.get("datasource"));
        // The number comes from the seeded code rule: prefix DZD plus a serial padded to length 3.
        assertEquals("DZD001", bill.get("billno"));
        assertEquals("CNY", bill.getDynamicObject("currency").get("number"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("70").compareTo(bill.getBigDecimal("endacctamount")));
        // The detail with flag "2" and amount 100 lands in the credit column. The one with flag
        // "1" and amount 30 lands in the debit column.
        assertEquals(List.of("100", "null"), column(bill, "e_creditamount"));
        assertEquals(List.of("null", "30"), column(bill, "e_debitamount"));
    }

    @Test
    void lockedAccountAndGatewayErrorFailOnlyTheirAccounts() {
        // Adds a lock record in front of settings, so account 3's op_statement mutex is already
        // held before the download starts.
        seed(BASE.replace("\"settings\"", "\"locks\": [{\"entity\": \"bd_accountbanks\", \"id\": \"3\", \"operation\": \"op_statement\"}], \"settings\""));
        OperationResult result = run("am_acctbank_schedule", "downelecstatement", new Object[] {1L, 2L, 3L}, "month", "1");
        assertFalse(result.isSuccess());
        // Each error is flattened to "pk:message" so both the account and the cause can be
        // checked.
        List<String> errors = result.getAllErrorInfo().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.toList());
        assertEquals(2, errors.size());
        // Errors are expected in id order: account 2 fails with the gateway's error text, and
        // account 3 fails with the lock message.
        assertTrue(errors.get(0).startsWith("2:") && errors.get(0).contains("bank down"), errors.get(0));
        assertTrue(errors.get(1).startsWith("3:") && errors.get(1).contains("正在下载"), errors.get(1));
        // Account 1 still gets its statement although the other two accounts failed.
        assertEquals(1, statements().size());
        // Only the pre-seeded lock is still held, so the operation releases every mutex it took
        // itself.
        assertEquals(List.of("bd_accountbanks/3/op_statement"), List.copyOf(DataMutex.held()));
    }

    /**
     * A single-account statement for 001. Its year and month fields combine into the period that
     * importCreatesTheBillAndPublishesIt checks.
     */
    private static final String FILE = """
        {"accNo": "001", "currency": "CNY", "year": "2020", "month": "03", "accountBalance": "12.50", "bankBranch": "B1",
         "details": [{"transDate": "2020-03-04", "transactionAmount": 8, "identificationOfCreditOrDebit": "1"}]}""";

    private static OperationResult importFile(String... vars) {
        // The six fixed entries go first and the caller's pairs are copied after them. The empty
        // id array passed to run means the import works without selected records.
        String[] all = new String[vars.length + 6];
        System.arraycopy(new String[] {"json", FILE, "fileurl", "/f/2.ofd", "datasource", "import"}, 0, all, 0, 6);
        System.arraycopy(vars, 0, all, 6, vars.length);
        return run("bei_elecstatement", "fileimport", new Object[0], all);
    }

    @Test
    void importCreatesTheBillAndPublishesIt() {
        seed(BASE);
        assertTrue(importFile().isSuccess());
        DynamicObject bill = statements().get(0);
        // Company comes from the account's createorg (100) and accountcompany from its openorg
        // (101).
        assertEquals(100L, bill.getDynamicObject("company").getPkValue());
        assertEquals(101L, bill.getDynamicObject("accountcompany").getPkValue());
        assertEquals("001", bill.getDynamicObject("accountbank").get("bankaccountnumber"));
        assertEquals("A1", bill.get("accountbankname"));
        assertEquals("2020-03", DateUtils.formatString(bill.getDate("period"), "yyyy-MM"));
        assertEquals("B1", bill.get("bankbranchnumber"));
        // The file's only line has flag "1" and amount 8, so it is stored as a debit.
        assertEquals(List.of("8"), column(bill, "e_debitamount"));
        assertEquals("/f/2.ofd", bill.getDynamicObjectCollection("urlentry").get(0).get("e_fileservicepath"));
        // The published message is the new bill's primary key as text.
        assertEquals(String.valueOf(bill.getPkValue()), journal("mq").get(0).get("message"));
    }

    @Test
    void importOfAnUnknownAccountIsRefused() {
        // Renames account 1's number to 009, so no seeded account has the file's number 001. The
        // refusal message names that number, and no bill is stored.
        seed(BASE.replace("\"bankaccountnumber\": \"001\"", "\"bankaccountnumber\": \"009\""));
        OperationResult result = importFile();
        assertFalse(result.isSuccess());
        assertEquals("银行账号001不存在。", result.getMessage());
        assertEquals(0, statements().size());
    }

    @Test
    void importAppendsUnlessCoverIsTrue() {
        // Seeds bill 50 for account 1, currency 5 and the same period as FILE, with two lines and
        // one file entry.
        seed(BASE.replace("\"bd_currency\"", """
            "bei_elecstatement": [{"id": 50, "accountbank": {"id": 1}, "currency": {"id": 5}, "period": "2020-03-01", "datasource": "import",
             "entryentity": [{"seq": 0}, {"seq": 1}], "urlentry": [{"e_fileservicepath": "/f/1.ofd"}]}], "bd_currency\""""));
        // With iscover false, the imported line is appended as seq 2 and the second file url is
        // added.
        importFile("iscover", "false");
        DynamicObject bill = statements().get(0);
        assertEquals(1, statements().size());
        assertEquals(List.of("0", "1", "2"), column(bill, "seq"));
        assertEquals(2, bill.getDynamicObjectCollection("urlentry").size());
        importFile("iscover", "true");
        // Bill 50 is read again after the covering import. Its lines are replaced by the single
        // imported one at seq 0, and only one url is left.
        bill = DataStore.find("bei_elecstatement", 50L);
        assertEquals(List.of("0"), column(bill, "seq"));
        assertEquals(1, bill.getDynamicObjectCollection("urlentry").size());
    }

    @Test
    void cancelledImportStopsOnceAndClearsTheFlag() {
        // Sets the app cache entry importCancelP1 of app bei, which is the key the import checks
        // for pageId P1.
        seed(BASE.replace("\"settings\": {", "\"settings\": {\"appCache\": {\"bei\": {\"importCancelP1\": \"true\"}}, "));
        OperationResult result = importFile("pageId", "P1", "appId", "bei");
        assertFalse(result.isSuccess());
        assertEquals("operation cancel", result.getMessage());
        assertEquals(0, statements().size());
        // The cancelled run stores nothing and publishes nothing.
        assertEquals(0, journal("mq").size());
        // The same call now succeeds, which shows the cancel flag was consumed by the first run.
        assertTrue(importFile("pageId", "P1", "appId", "bei").isSuccess());
        assertEquals(1, statements().size());
    }

    @Test
    void converterPublishesEachStatementId() {
        // Two bare bills are seeded. The conversion is expected to publish one message per id, in
        // the order the ids were given.
        seed("{\"records\": {\"bei_elecstatement\": [{\"id\": 61}, {\"id\": 62}]}}");
        assertTrue(run("bei_elecstatement", "ofdtopdf", new Object[] {61L, 62L}).isSuccess());
        assertEquals(List.of("61", "62"), journal("mq").stream().map(e -> e.get("message")).collect(Collectors.toList()));
    }
}
