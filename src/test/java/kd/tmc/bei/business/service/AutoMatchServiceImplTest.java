/*
 * Tests AutoMatchServiceImpl.execute and cancel, which run a distributed transaction across
 * detail, bill and bank journal TCC branch services. The host journals each transaction step under
 * "dtx" with its action, service, ids, params and branches, and the tests assert that sequence.
 * ROWS pairs a receipt detail with a cas receipt bill and a payment detail with an entry of an fca
 * bill.
 */
package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mutex.DataMutex;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.service.factory.impl.AutoMatchServiceImpl;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

class AutoMatchServiceImplTest extends HostCase {

    /**
     * A null entry id means the row matches the bill as a whole rather than one of its entries.
     */
    private static AutoMatchInfoParam row(long detailId, String source, String billType, long billId, Long entryId) {
        AutoMatchInfoParam param = new AutoMatchInfoParam();
        param.setTransDetailId(detailId);
        param.setSourceEntity(source);
        param.setRecedBillType(billType);
        param.setRecedBillId(billId);
        param.setRecedBillEntryId(entryId);
        return param;
    }

    /** Receipt 11 against receipt bill 21, payment 12 against entry 221 of transfer-down bill 22. */
    private static final List<AutoMatchInfoParam> ROWS = List.of(row(11, "bei_intelrec", "cas_recbill", 21, null),
            row(12, "bei_intelpay", "fca_transdownbill", 22, 221L));

    /**
     * Renders each dtx step as action:value of the given key. A step without that key shows
     * "null".
     */
    private static List<String> dtx(String key) {
        return journal("dtx").stream().map(e -> e.get("action") + ":" + e.get(key)).collect(Collectors.toList());
    }

    @Test
    void executeLocksAndTriesTheBranchesThenCommits() {
        AutoMatchServiceImpl.getInstance().execute(ROWS, "automatch", Map.of(11L, "R1"), true, null);

        // Execute tries the detail branch first, then two bill branches, then the bank journal,
        // and commits.
        assertEquals(List.of("begin:null", "lock:null", "try:AutoMatchDetailTCCService", "try:AutoMatchBillTCCService",
                "try:AutoMatchBillTCCService", "try:AutoMatchBankJournalTCCService", "commit:null"), dtx("service"));
        // The row with an entry id locks entry 221 instead of bill 22. The detail ids follow the
        // bill ids.
        assertEquals(List.of("21", "221", "11", "12"), journal("dtx").get(1).get("ids"));
        Map<?, ?> tmc = (Map<?, ?>) journal("dtx").get(3).get("params");
        Map<?, ?> fi = (Map<?, ?>) journal("dtx").get(4).get("params");
        String tmcRows = tmc.get("AutoMatchInfoList").toString();
        String fiRows = fi.get("AutoMatchInfoList").toString();
        // Rows are split by bill prefix: the first bill branch gets only the fca row and the
        // second only the cas row.
        assertEquals(List.of(true, false, false, true), List.of(tmcRows.contains("fca_"), tmcRows.contains("cas_"), fiRows.contains("fca_"), fiRows.contains("cas_")));
        Map<?, ?> all = (Map<?, ?>) journal("dtx").get(2).get("params");
        // Only receipt detail 11, the bei_intelrec row, is listed as mutex-locked. The rule name
        // map is passed through unchanged.
        assertEquals(List.of("11"), all.get("mutexLockedRecIds"));
        assertEquals(Map.of(11L, "R1"), all.get("rulename"));
        // All branches of one transaction share a single version value.
        assertEquals(all.get("version"), fi.get("version"));
        // the detail mutexes handed to the branches end with the transaction, so the match can be cancelled
        assertTrue(DataMutex.held().isEmpty());
        AutoMatchServiceImpl.getInstance().cancel(ROWS, false);
        // Cancelling right after execute also commits.
        assertEquals("commit", journal("dtx").get(journal("dtx").size() - 1).get("action"));
    }

    @Test
    void cancelTriesBillsFirstAndRollsBackWhenABranchFails() {
        // Makes the bank journal branch fail when it is tried.
        seed("{\"settings\": {\"dtxFailBranches\": [\"AutoMatchBankJournalTCCService\"]}}");

        assertThrows(KDBizException.class, () -> AutoMatchServiceImpl.getInstance().cancel(ROWS, false));

        // Cancel skips the detail branch, tries both bill branches before the bank journal, and
        // rolls back after the failure.
        assertEquals(List.of("begin:null", "lock:null", "try:AutoMatchBillTCCService", "try:AutoMatchBillTCCService",
                "try:AutoMatchBankJournalTCCService", "rollback:null"), dtx("service"));
        // The rollback step names only the two bill branches that were tried successfully.
        assertEquals(List.of("AutoMatchBillTCCService/matchbill", "AutoMatchBillTCCService/matchbill"), journal("dtx").get(5).get("branches"));
        // The params tell the branches this is a cancel, not an execute.
        assertEquals(false, ((Map<?, ?>) journal("dtx").get(2).get("params")).get("DoExecute"));
    }

    @Test
    void lockedDetailsOrBillsAreRefused() {
        // Each pre-held lock is paired with the refusal it must cause: a kdtx lock on detail 12, a
        // kdtx lock on bill entry 221, or a batchWork_bench lock on payment detail 12.
        Map<String, String> lockAndMessage = Map.of("{\"entity\": \"kdtx\", \"id\": \"12\", \"operation\": \"automatch\"}", "该批次交易明细已经在匹配业务单据中，请稍后重试。",
                "{\"entity\": \"kdtx\", \"id\": \"221\", \"operation\": \"automatch\"}", "该批次业务单据已经在匹配入账处理中，请稍后重试。",
                "{\"entity\": \"bei_intelpay\", \"id\": \"12\", \"operation\": \"batchWork_bench\"}", "该批次交易明细已经在匹配入账处理中，请稍后重试。");
        lockAndMessage.forEach((lock, message) -> {
            // Resets the host so each case starts with only its own lock.
            Host.reset();
            seed("{\"locks\": [" + lock + "]}");
            KDBizException refused = assertThrows(KDBizException.class, () -> AutoMatchServiceImpl.getInstance().execute(ROWS, null, null, true, null));
            assertEquals(message, refused.getMessage());
            // nothing stays locked but what was locked before; the receipt detail's mutex is let go
            assertEquals(1, DataMutex.held().size());
            // The refusal happens before any transaction begins, so no dtx step is journaled.
            assertTrue(journal("dtx").isEmpty());
        });
    }
}
