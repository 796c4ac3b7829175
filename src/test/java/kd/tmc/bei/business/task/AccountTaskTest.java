/*
 * Checks the scheduled bank account tasks. Each task selects bd_accountbanks records by status,
 * interface flag, close date and job parameters, then launches one operation carrying those ids
 * and forwarded variables. seedAccounts loads four accounts, with account 3's close date set
 * relative to the current day so the outcome does not depend on the run date. Each test reads back
 * the operation the task journaled and, for statements, the saved bills.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.tmc.bei.business.HostCase;
import kd.tmc.fbp.common.util.DateUtils;

class AccountTaskTest extends HostCase {

    /** 1: interface, open; 2: no interface; 3: interface, closed yesterday; 4: interface, closed long ago, e-payment. */
    private static final String ACCOUNTS = "{\"records\":{\"bd_accountbanks\":["
            + "{\"id\":1,\"bankaccountnumber\":\"001\",\"acctstatus\":\"normal\",\"issetbankinterface\":\"1\",\"iselecpayment\":\"0\","
            + "\"createorg\":{\"id\":100},\"currency\":[{\"fbasedataid\":{\"id\":5,\"number\":\"CNY\"}}]},"
            + "{\"id\":2,\"bankaccountnumber\":\"002\",\"acctstatus\":\"normal\",\"issetbankinterface\":\"0\",\"iselecpayment\":\"0\"},"
            + "{\"id\":3,\"bankaccountnumber\":\"003\",\"acctstatus\":\"closed\",\"closedate\":\"%s\",\"issetbankinterface\":\"1\",\"iselecpayment\":\"0\"},"
            + "{\"id\":4,\"bankaccountnumber\":\"004\",\"acctstatus\":\"closed\",\"closedate\":\"2001-01-01\",\"issetbankinterface\":\"1\",\"iselecpayment\":\"1\"}]}}";

    private static void seedAccounts() {
        // Account 3's close date is always one day before today; a cycle of three days reaches it,
        // while DetailsGenHistoryBlanceTask with cycle 1 does not.
        seed(String.format(ACCOUNTS, DateUtils.formatString(DateUtils.getLastDay(DateUtils.getCurrentDate(), 1), "yyyy-MM-dd")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> variables(Journal.Entry op) {
        return (Map<String, Object>) op.get("variables");
    }

    @Test
    void currentBalanceRunsOnOpenInterfaceAccounts() {
        seedAccounts();
        // Only account 1 both has an interface and is open: 2 has no interface, and 3 and 4 are
        // closed.
        runTask(new DownCurrentBalanceTask(), "schedule_cycle", "1");
        Journal.Entry op = onlyOperation();
        assertEquals("downcurrentbalance", op.get("operation"));
        assertEquals("am_acctbank_schedule", op.get("entity"));
        assertEquals(List.of(1L), op.get("ids"));
        assertEquals("1", variables(op).get("schedule_cycle"));
    }

    @Test
    void currentDetailNarrowsToTheListedNumbers() {
        seedAccounts();
        // None of 002, 003 or 004 qualifies, so no operation is launched. The second run shows
        // that "001, 002" still matches 001, so the space after the comma is tolerated.
        runTask(new DownCurrentDetailTask(), "bankaccountnumber", "002,003,004");
        assertEquals(0, journal("operation").size());
        runTask(new DownCurrentDetailTask(), "bankaccountnumber", "001, 002");
        assertEquals(List.of(1L), onlyOperation().get("ids"));
    }

    @Test
    void historyBalanceKeepsAccountsClosedInsideTheCycle() {
        seedAccounts();
        // Account 3, closed yesterday, lies inside a three-day cycle and is kept. Account 4,
        // closed in 2001, is not.
        runTask(new DownHistoryBalanceTask(), "schedule_cycle", "3");
        assertEquals(List.of(1L, 3L), onlyOperation().get("ids"));
    }

    @Test
    void historyDetailForwardsDownloadFromBank() {
        seedAccounts();
        runTask(new DownHistoryDetailTask(), "schedule_cycle", "3", "downloadFromBank", "true", "download_day", "2");
        Map<String, Object> vars = variables(onlyOperation());
        assertEquals("true", vars.get("downloadFromBank"));
        assertEquals("2", vars.get("download_day"));
    }

    @Test
    void historyDetailWithoutTheFlagSendsFalse() {
        seedAccounts();
        // With no parameters, downloadFromBank is still sent, as the string false.
        runTask(new DownHistoryDetailTask());
        assertEquals("false", variables(onlyOperation()).get("downloadFromBank"));
    }

    @Test
    void elecStatementDefaultsToOneMonth() {
        seedAccounts();
        // the gateway serves 003 and has statements of 001 for the last two months
        seed(String.format("{\"settings\":{\"bankGateway\":{\"accounts\":{\"003\":{},\"001\":{\"statements\":["
                + "{\"period\":\"%s\",\"currency\":\"CNY\"},{\"period\":\"%s\",\"currency\":\"CNY\"}]}}}}}", month(1), month(2)));
        // No month parameter is given; the task sends month 1, and only last month's statement of
        // 001 is saved, not the one from two months back.
        runTask(new DownElecStatementTask());
        Journal.Entry op = onlyOperation();
        assertEquals("downelecstatement", op.get("operation"));
        assertEquals("1", variables(op).get("month"));
        List<DynamicObject> bills = DataStore.all("bei_elecstatement");
        assertEquals(1, bills.size());
        assertEquals(month(1), DateUtils.formatString(bills.get(0).getDate("period"), "yyyy-MM"));
    }

    /**
     * Formats the month that lies back months before now as yyyy-MM.
     */
    private static String month(int back) {
        return DateUtils.formatString(DateUtils.getLastMonth(new Date(), back), "yyyy-MM");
    }

    @Test
    void receiptDownPassesTheDayWindow() {
        seedAccounts();
        // Picks the same accounts as the history balance task, 1 and 3, and passes day through as
        // a string.
        runTask(new ReceiptDownTask(), "day", "5");
        Journal.Entry op = onlyOperation();
        assertEquals(List.of(1L, 3L), op.get("ids"));
        assertEquals("5", variables(op).get("day"));
    }

    @Test
    void receiptMatchSkipsElectronicPaymentAccounts() {
        seedAccounts();
        // Only account 1 is matched; accounts 3 and 4 are left out.
        runTask(new ReceiptMatchTask());
        Journal.Entry op = onlyOperation();
        assertEquals("receiptmatch", op.get("operation"));
        assertEquals(List.of(1L), op.get("ids"));
    }

    @Test
    void historyBalanceGenerationTakesOneDayLessThanTheCycle() {
        seedAccounts();
        // Cycle 2 still covers account 3's close yesterday, and account 2 is included although it
        // has no interface. Cycle 1 drops account 3.
        runTask(new DetailsGenHistoryBlanceTask(), "schedule_cycle", "2");
        assertEquals(List.of(1L, 2L, 3L), onlyOperation().get("ids"));
        seed("{}");
        runTask(new DetailsGenHistoryBlanceTask(), "schedule_cycle", "1");
        assertEquals(List.of(1L, 2L), onlyOperation().get("ids"));
    }
}
