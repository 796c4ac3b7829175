/*
 * Checks WorkBenchServiceImpl.execute, which turns bei_intelrec transaction details into target
 * bills, either by matching receipt rules ("rule") or for a chosen bill type ("hand"). seedDetails
 * sets up three details, two companies of which only 100 has a cash management init record, a rule
 * with a filtered "big" entry and an unfiltered "small" entry, and a field map for recbill. Tests
 * read back saved bills, success and error pks in the OperationResult, option variables, tracked
 * links, metrics and held mutex locks. In these tests execute returns false when every detail
 * succeeds and true when any detail is refused.
 */
package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.helper.WorkBenchFillBill;
import kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl;

class WorkBenchServiceImplTest extends HostCase {

    /**
     * The refusal a detail gets when it is already held elsewhere; it is also thrown when no
     * detail of the batch can go on.
     */
    private static final String BUSY = "该批次交易明细已经在匹配入账处理中，请稍后重试。";

    /** Company 100 is initialised, 200 not; the rule sends big receipts to a receipt bill, the grouped account's to a transfer-up bill. */
    private static void seedDetails(String extra) {
        // The extra text is placed before "records" as top-level members, so it must be empty or
        // end in a comma; the lock test passes a "locks" array this way.
        seed("""
                {"settings": {"metricsEnabled": true}, %s "records": {"bei_intelrec": [
                  {"id": 1, "billno": "D1", "company": {"id": 100}, "accountbank": {"id": 5}, "creditamount": 500},
                  {"id": 2, "billno": "D2", "company": {"id": 100}, "accountbank": {"id": 5}, "creditamount": 50, "oppbanknumber": "88"},
                  {"id": 3, "billno": "D3", "company": {"id": 200}, "accountbank": {"id": 5}, "creditamount": 700}],
                 "bd_accountbanks": [{"id": 5}, {"id": 6, "bankaccountnumber": "88"}],
                 "fca_acctgroup": [{"id": 40, "accountbank": {"id": 5}, "entrys": [{"bankacct": {"id": 6}}]}],
                 "cas_cashmgtinit": [{"id": 9, "org": 100, "exratetable": {"id": 4}}],
                 "cas_recpayrule": [{"id": 7, "biztype": "rec", "enable": "1", "org_entry": [], "entryentity": [
                    {"e_rulesname": "big", "e_handlescheme": "rule", "e_handlebill": "recbill", "e_datafilter_TAG": "{\\"expression\\": \\"creditamount > 100\\"}",
                     "e_receivingtype": {"id": 61}, "e_payertype": "other", "e_payer": "ACME", "e_remark": "auto", "e_ext": "X"},
                    {"e_rulesname": "small", "e_handlescheme": "rule", "e_handlebill": "upbill", "e_remark": "up"}]}],
                 "cas_receivingbilltype": [{"id": 61, "number": "R61", "ispartreceivable": true}],
                 "cas_billconvertfieldcfg": [{"id": 1, "billtype": "recbill", "datatype": 0, "extendname": "e_ext", "tarfieldname": "payername", "enable": "1"}]}}"""
                .formatted(extra));
    }

    /**
     * The target null leaves the bill type to the rule; way selects the rule or hand path.
     */
    private static boolean execute(OperationResult result, String target, String way, Object... ids) {
        return WorkBenchServiceImpl.getInstance().execute(ids, "bei_intelrec", result, OperateOption.create(), target, way);
    }

    /**
     * Keeps the order in which errors were recorded, with each pk as a string.
     */
    private static List<Object> errorPks(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(e -> e.getPkValue().toString()).collect(Collectors.toList());
    }

    @Test
    void ruleBillsAreFilledSavedAndReportedByDetail() {
        seedDetails("");
        OperationResult result = new OperationResult();
        OperateOption option = OperateOption.create();

        // Detail 1 (credit 500) passes the > 100 filter and gets the big entry's receipt bill.
        // Detail 2 (credit 50) falls to the small entry and gets a transfer-up bill.
        assertFalse(WorkBenchServiceImpl.getInstance().execute(new Object[]{1L, 2L}, "bei_intelrec", result, option, null, "rule"));

        assertEquals(Set.of(1L, 2L), Set.copyOf(result.getSuccessPkIds()));
        DynamicObject rec = DataStore.all("cas_recbill").get(0);
        assertEquals(1L, rec.getLong("sourcebillid"));
        // rule values by WorkBenchFillBill, then the configured field map over them
        assertEquals(List.of("other", "auto", "X"), List.of(rec.get("payertype"), rec.get("txt_description"), rec.get("payername")));
        // the receiving type given by id is partly receivable: a sales receipt open for its whole amount
        assertEquals(List.of("SalesRec", 500L), List.of(rec.get("biztype"), rec.getDynamicObjectCollection("entry").get(0).getLong("e_unsettledamt")));
        DynamicObject up = DataStore.all("fca_transupbill").get(0).getDynamicObjectCollection("entrys").get(0);
        assertEquals(List.of("up", "small"), List.of(up.get("remark"), up.get("e_rule_name")));
        // ruleNameMap is written into the option, mapping each detail id to the rule entry it
        // matched.
        assertEquals("{1:\"big\",2:\"small\"}", option.getVariableValue("ruleNameMap"));
        // The bill is linked back to detail 1, so the tracker finds it as a target of that detail.
        assertEquals(Set.of(rec.getLong("id")), BFTrackerServiceHelper.findTargetBills("bei_intelrec", new Long[]{1L}).get("cas_recbill"));
        // The metric label counts the two details in the batch.
        assertEquals("2", ((java.util.Map<?, ?>) journal("metric").get(0).get("labels")).get("dataCount"));
        // Every lock the run took is released by the end.
        assertTrue(DataMutex.held().isEmpty());
    }

    @Test
    void ruleWithoutPayeeOrPayerTypeSetsNone() {
        // Both types are null; each bill gets one entry row first so the fill methods have a row
        // to work on.
        Map<String, Object> rule = new HashMap<>();
        rule.put("e_payeetype", null);
        rule.put("e_payertype", null);
        DynamicObject pay = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        pay.getDynamicObjectCollection("entry").addNew();
        WorkBenchFillBill.setPayValueByRule(rule, pay);
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        rec.getDynamicObjectCollection("entry").addNew();
        WorkBenchFillBill.setRecValueByRule(rule, rec);
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(pay.get("payeetype"), pay.get("payeeformid"), rec.get("payertype"), rec.get("payerformid")));
    }

    @Test
    void handPathSkipsTheRuleAndTheInitialisationCheck() {
        seedDetails("");
        OperationResult ruled = new OperationResult();
        // On the rule path, D3's company 200 has no cash management init record, so D3 is refused
        // and no receipt bill is made.
        assertTrue(execute(ruled, null, "rule", 3L));
        assertEquals("单据“D3”上的资金组织没有结束初始化。", ruled.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(List.of("3"), errorPks(ruled));
        assertTrue(DataStore.all("cas_recbill").isEmpty());

        OperationResult hand = new OperationResult();
        // The hand path with target recbill makes a receipt bill for both details, D3 included,
        // and applies no rule values, so payer type stays unset.
        execute(hand, "recbill", "hand", 2L, 3L);
        assertEquals(List.of(2L, 3L), hand.getSuccessPkIds());
        assertEquals(2, DataStore.all("cas_recbill").size());
        assertNull(DataStore.all("cas_recbill").get(0).get("payertype"));
    }

    @Test
    void lockedOrOverLimitDetailsAreRefusedAndLocksReleased() {
        seedDetails("");
        // The app parameter workBench = 1 caps a batch at one detail, so two ids throw before any
        // bill is made; the metric is still journaled once.
        seed("{\"records\": {\"bos_svc_appcustomparam\": [{\"id\": 1, \"fappid\": \"bei\", \"fdata\": \"{\\\"workBench\\\": 1}\"}]}}");
        KDBizException over = assertThrows(KDBizException.class, () -> execute(new OperationResult(), null, "rule", 1L, 2L));
        assertEquals("本批次交易明细生单数据量超过1，请分批操作。", over.getMessage());
        assertEquals(1, journal("metric").size());

        // 3 in a running transaction, 2 held by another work bench run: only 1 goes on
        Host.reset();
        String locks = "\"locks\": [{\"entity\": \"kdtx\", \"id\": \"3\", \"operation\": \"automatch\"},"
                + " {\"entity\": \"bei_intelrec\", \"id\": \"2\", \"operation\": \"batchWork_bench\"}],";
        seedDetails(locks);
        // Snapshot of the locks seeded before the run; the run must leave exactly these held.
        Set<String> before = Set.copyOf(DataMutex.held());
        OperationResult result = new OperationResult();
        assertTrue(execute(result, null, "rule", 1L, 2L, 3L));
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("2", "3"), errorPks(result));
        // The second error belongs to detail 3, which is held by a running automatch transaction.
        assertEquals(BUSY, result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals(before, DataMutex.held());

        // When the only requested detail is locked, nothing remains to process, and execute throws
        // the busy message instead of recording it.
        KDBizException busy = assertThrows(KDBizException.class, () -> execute(new OperationResult(), null, "rule", 3L));
        assertEquals(BUSY, busy.getMessage());
        assertEquals(before, DataMutex.held());
    }
}
