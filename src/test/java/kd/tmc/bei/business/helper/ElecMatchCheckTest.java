/*
 * Checks how ElecMatchCheckHelper compares one day's electronic receipts with its transaction
 * details for each account and currency, and how ElecReceiptCheckTask chooses the accounts it
 * checks. The helper tests seed SEED, pass every stored bei_missingreord row to processDataEntity,
 * and read the E rows of each account back. The task tests seed a smaller set dated yesterday and
 * read which accounts got rows. Receipts keep their match state in ismatch and details in
 * ismatchereceipt, and each row's debit and credit feed the counts, totals and balances asserted.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.task.ElecReceiptCheckTask;
import kd.tmc.fbp.common.util.DateUtils;

class ElecMatchCheckTest extends HostCase {

    /**
     * Accounts 1..5 (CNY 5): 1 has a receipt only, 2 and 3 details only (3 opens its receipt function after the day), 4 nothing,
     * 5 two receipts against three details; one check row per account (E or B).
     */
    private static final String SEED = """
        {'records':{'bd_accountbanks':[%s,%s,%s,%s,%s],
         'bei_elecreceipt':[%s,%s,%s],
         'bei_transdetail':[%s,%s,%s,%s,%s,%s],
         'bei_missingreord':[{'id':41,'accountbank':{'id':1},'currency':{'id':5},'bizdate':'2024-05-06','checktype':'E','entryentity':[{'id':1}]},
          {'id':42,'accountbank':{'id':2},'currency':{'id':5},'bizdate':'2024-05-06','checktype':'B'},
          {'id':43,'accountbank':{'id':3},'currency':{'id':5},'bizdate':'2024-05-06','checktype':'E'},
          {'id':44,'accountbank':{'id':4},'currency':{'id':5},'bizdate':'2024-05-06','checktype':'B'},
          {'id':45,'accountbank':{'id':5},'currency':{'id':5},'bizdate':'2024-05-06','checktype':'B'}]}}
        """.formatted(acct(1), acct(2), acct(3).replace("}]", "}],'entry':[{'e_enable':'1','e_bankfunction':'receipt','e_predictopendate':'2024-06-01'}]"), acct(4), acct(5),
            row(1, "ismatch", 1, 100, 0), row(5, "ismatch", 0, 100, 0), row(5, "ismatch", 0, 0, 50),
            row(2, "ismatchereceipt", 0, 0, 30), row(2, "ismatchereceipt", 0, 0, 20), row(3, "ismatchereceipt", 0, 0, 10),
            row(5, "ismatchereceipt", 0, 100, 0), row(5, "ismatchereceipt", 0, 0, 40), row(5, "ismatchereceipt", 0, 0, 30)).replace('\'', '"');

    /**
     * Every account has company 100, bank 70 and currency 5, the same values that the check rows,
     * receipts and details use.
     */
    private static String acct(int id) {
        return "{'id':%d,'company':{'id':100},'bank':{'id':70},'currency':[{'fbasedataid':{'id':5}}]}".formatted(id);
    }

    /**
     * flag names the match field, ismatch for receipts and ismatchereceipt for details, and match
     * is its value; every row falls on the same day.
     */
    private static String row(int acct, String flag, int match, int debit, int credit) {
        return "{'accountbank':{'id':%d},'company':{'id':100},'currency':{'id':5},'bizdate':'2024-05-06','%s':'%d','debitamount':%d,'creditamount':%d}"
                .formatted(acct, flag, match, debit, credit);
    }

    /**
     * Only check type E rows of the given account are kept; B rows are left out.
     */
    private static List<DynamicObject> checkRows(long acct) {
        return DataStore.all("bei_missingreord").stream()
                .filter(r -> r.getLong("accountbank.id") == acct && "E".equals(r.get("checktype"))).collect(Collectors.toList());
    }

    private static void check() {
        seed(SEED);
        // Every stored check row, of either type, is handed to the helper.
        ElecMatchCheckHelper.processDataEntity(DataStore.all("bei_missingreord").toArray(new DynamicObject[0]));
    }

    @Test
    void checkRefreshesStoredRowsAndCreatesRowsForGaps() {
        check();
        // Account 1 has one matched receipt debiting 100 and no details, so its stored row reads
        // one receipt, one match and a debit balance of -100.
        DynamicObject stored = checkRows(1).get(0);
        assertEquals(List.of("1", "3", "1", "1", "-100"), List.of(stored.getString("checkresult"), stored.getString("correcttype"),
                stored.getString("eleccount"), stored.getString("elecmatchcount"), stored.getBigDecimal("debitbalance").toPlainString()));
        // The stored row was seeded with one entry and now holds two.
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
        // Account 2 had only a B row, so its single E row is created by the check.
        List<DynamicObject> created = checkRows(2);
        assertEquals(1, created.size());
        DynamicObject gap = created.get(0);
        // Two unmatched details crediting 30 and 20 give a detail count of 2, a credit total of 50
        // and a credit balance of 50.
        assertEquals(List.of("1", "5", "2", "0", "50", "50"), List.of(gap.getString("checkresult"), gap.getString("correcttype"),
                gap.getString("detailcount"), gap.getString("detailmatchcount"), gap.getBigDecimal("detailcredittotal").toPlainString(),
                gap.getBigDecimal("creditbalance").toPlainString()));
        assertEquals(1, gap.getDynamicObjectCollection("entryentity").size());
        // receipts and details of one day are compared with each other
        DynamicObject both = checkRows(5).get(0);
        // Account 5's receipts debit 100 and credit 50, and its details debit 100 and credit 40
        // and 30; the debits cancel to 0, and the credits leave 70 - 50 = 20.
        assertEquals(List.of("5", "2", "3", "0", "20"), List.of(both.getString("correcttype"), both.getString("eleccount"),
                both.getString("detailcount"), both.getBigDecimal("debitbalance").toPlainString(), both.getBigDecimal("creditbalance").toPlainString()));
    }

    /** Yesterday: interface accounts 1 (a receipt) and 2 (a detail), 3 without interface, 4 opening its receipt function later. */
    private static void checkFromTheTask(String... options) {
        // The host is reset before each seed, so a second call in one test finds only its own
        // check rows.
        Host.reset();
        // The reused %1$d puts the id into the account number, so account 2 is A2; the last slot
        // appends further fields.
        String acct = "{'id':%d,'bankaccountnumber':'A%1$d','acctstatus':'normal','issetbankinterface':'%s','company':{'id':100},'currency':[{'fbasedataid':{'id':5}}]%s}";
        seed(("{'records':{'bd_accountbanks':[" + acct.formatted(1, "1", "") + "," + acct.formatted(2, "1", "") + "," + acct.formatted(3, "0", "") + ","
                + acct.formatted(4, "1", ",'entry':[{'e_enable':'1','e_bankfunction':'receipt','e_predictopendate':'2999-01-01'}]")
                + "],'bei_elecreceipt':[" + row(1, "ismatch", 0, 100, 0) + "],'bei_transdetail':[" + row(2, "ismatchereceipt", 0, 0, 30) + ","
                + row(3, "ismatchereceipt", 0, 0, 30) + "," + row(4, "ismatchereceipt", 0, 0, 30) + "]}}")
                .replace("2024-05-06", DateUtils.formatString(DateUtils.getLastDay(DateUtils.getCurrentDate(), 1), "yyyy-MM-dd")).replace('\'', '"'));
        // Options are given as alternating names and values.
        runTask(new ElecReceiptCheckTask(), options);
    }

    @Test
    void taskChecksTheNamedInterfaceAccountsOfItsWindow() {
        // Account 3 has no interface and account 4 opens its receipt function far ahead, so only
        // accounts 1 and 2 get rows.
        checkFromTheTask("schedule_cycle", "2", "issetbankinterface", "true");
        assertEquals(List.of(1L, 2L), DataStore.all("bei_missingreord").stream().map(r -> r.getLong("accountbank.id")).collect(Collectors.toList()));
        // Naming account number A2 narrows the check to account 2.
        checkFromTheTask("schedule_cycle", "2", "issetbankinterface", "true", "bankaccountnumber", "A2");
        assertEquals(List.of(2L), DataStore.all("bei_missingreord").stream().map(r -> r.getLong("accountbank.id")).collect(Collectors.toList()));
        // a job without a cycle checks yesterday
        checkFromTheTask("issetbankinterface", "true");
        assertEquals(List.of(1L, 2L), DataStore.all("bei_missingreord").stream().map(r -> r.getLong("accountbank.id")).collect(Collectors.toList()));
    }

    @Test
    void accountsBeforeTheirPredictedDateAndCompleteOnesWithoutRowAreLeftAlone() {
        check();
        // Account 3's E row is handed in but gets no result, as its receipt function opens after
        // the checked day.
        assertNull(checkRows(3).get(0).get("checkresult"));
        // Account 4 has neither receipts nor details and only a B row, so no E row is made for it.
        assertTrue(checkRows(4).isEmpty());
    }
}
