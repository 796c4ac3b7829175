/*
 * Checks the bill status sync tasks and two check tasks. seedBills puts bills 11 to 14 on open
 * account 1 and bill 15 on closed account 2, with bill 13 already under a syncstatus_mutex lock.
 * Each sync task must launch syncstatus only for qualifying bills of open accounts, skip the
 * locked bill, and release the locks it took. The check tasks are judged by the variables they
 * make from job parameters.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.mutex.DataMutex;
import kd.tmc.bei.business.HostCase;

class SyncTaskTest extends HostCase {

    private static final String ACCOUNTS = "\"bd_accountbanks\":[{\"id\":1,\"bankaccountnumber\":\"001\",\"acctstatus\":\"normal\"},"
            + "{\"id\":2,\"bankaccountnumber\":\"002\",\"acctstatus\":\"closed\",\"closedate\":\"2001-01-01\"}]";

    /** Bills 11 to 14 of account 1 in the given states, bill 15 in flight on the closed account 2. */
    private static void seedBills(String entity, String stateField, String billStatus) {
        // Template filled with bill id, account id and state; billStatus is the same for all five
        // bills.
        String bill = "{\"id\":%d,\"accountbank\":{\"id\":%d},\"" + stateField + "\":\"%s\",\"isbitback\":\"0\",\"billstatus\":\"" + billStatus + "\"}";
        seed("{\"records\":{" + ACCOUNTS + ",\"" + entity + "\":[" + String.format(bill, 11, 1, "BP") + "," + String.format(bill, 12, 1, "TS") + ","
                + String.format(bill, 13, 1, "OS") + "," + String.format(bill, 14, 1, "NC") + "," + String.format(bill, 15, 2, "PS") + "]},"
                + "\"locks\":[{\"entity\":\"" + entity + "\",\"id\":\"13\",\"operation\":\"syncstatus_mutex\"}]}");
    }

    private static void assertSyncedInFlightBillsOfOpenAccounts(String entity) {
        Journal.Entry op = onlyOperation();
        assertEquals(entity, op.get("entity"));
        assertEquals("syncstatus", op.get("operation"));
        // Bills 11 and 14 are synced; 12 is left out by its state, 13 is locked, and 15 belongs to
        // a closed account.
        assertEquals(List.of(11L, 14L), op.get("ids"));
        // After the run only the seeded lock on bill 13 is still held.
        assertEquals(List.of(entity + "/13/syncstatus_mutex"), List.copyOf(DataMutex.held()));
        // Two unlock entries, as many as the bills synced.
        assertEquals(2, journal("unlock").size());
    }

    @Test
    void bankPayBillsSyncByBankPayState() {
        seedBills("bei_bankpaybill", "bankpaystate", "A");
        runTask(new BankPayBillSyncTask());
        assertSyncedInFlightBillsOfOpenAccounts("bei_bankpaybill");
    }

    @Test
    void agentPayBillsSyncWhenAudited() {
        seedBills("bei_bankagentpay", "paystate", "C");
        runTask(new BankAgentPayBillSyncTask());
        assertSyncedInFlightBillsOfOpenAccounts("bei_bankagentpay");
    }

    @Test
    void transUpBillsSyncWhenAudited() {
        seedBills("bei_banktransupbill", "paystate", "C");
        runTask(new BankTransUpBillSyncTask());
        assertSyncedInFlightBillsOfOpenAccounts("bei_banktransupbill");
    }

    @Test
    void transDownBillsSyncWhenAudited() {
        seedBills("bei_banktransdownbill", "paystate", "C");
        runTask(new BankTransDownBillSyncTask());
        assertSyncedInFlightBillsOfOpenAccounts("bei_banktransdownbill");
    }

    @Test
    void unauditedTransDownBillsAreLeft() {
        // With bill status B no bill is synced, and any lock journaled is on bill 13.
        seedBills("bei_banktransdownbill", "paystate", "B");
        runTask(new BankTransDownBillSyncTask());
        assertTrue(journal("operation").isEmpty());
        assertTrue(journal("lock").stream().allMatch(l -> "13".equals(l.get("id"))));
    }

    @Test
    void checkErrorGetsTheJobOptions() {
        runTask(new BalanceCheckErrorTask(), "schedule_cycle", "3", "bankaccountnumber", "001,002", "issetbankinterface", "true");
        Journal.Entry op = onlyOperation();
        assertEquals("checkerror", op.get("operation"));
        assertEquals("bei_missingreord", op.get("entity"));
        // bankaccountnumber is passed through as given, and issetbankinterface "true" becomes "1".
        assertEquals("{schedule_cycle=3, bankaccountnumber=001,002, issetbankinterface=1}", op.get("variables").toString());
        seed("{}");
        runTask(new BalanceCheckErrorTask(), "issetbankinterface", "false");
        assertEquals("{issetbankinterface=0}", onlyOperation().get("variables").toString());
    }

    @Test
    void elecCheckMapsOnlyTheExactFlagTexts() {
        // A blank account number is dropped, and "TRUE" in capitals is not mapped, so only
        // schedule_cycle is sent.
        runTask(new ElecReceiptCheckTask(), "schedule_cycle", "1", "bankaccountnumber", " ", "issetbankinterface", "TRUE");
        assertEquals("{schedule_cycle=1}", onlyOperation().get("variables").toString());
        seed("{}");
        runTask(new ElecReceiptCheckTask(), "schedule_cycle", "1", "issetbankinterface", "false");
        // Lower-case "false" maps to "0".
        assertEquals("{schedule_cycle=1, issetbankinterface=0}", onlyOperation().get("variables").toString());
    }
}
