/*
 * Exercises bank payment flows on the seeded host: saving bank pay bills, submitting pay state
 * updates, and paying agent bills through BankAgentPayService, whose gateway answers per payee
 * account come from the seeded settings. Each test seeds JSON built by small formatters and then
 * runs an operation or the service. It checks stored fields, attachments and journal entries, and
 * the agent tests read bill and entry states through state().
 */
package kd.tmc.bei.business.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.ebservice.service.pay.BankAgentPayService;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;

class BankPaymentTest extends HostCase {

    /**
     * Pairs vars into operation variables the same way runTask pairs its parameters, and reports
     * only whether the whole operation succeeded.
     */
    private static boolean run(String entity, String key, Object[] ids, String... vars) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i + 1 < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(key, entity, ids, option).isSuccess();
    }

    private static DynamicObject find(String entity, long id) {
        return DataStore.find(entity, id);
    }

    /** The relative urls of a bill's attachments. */
    private static List<String> files(long billId) {
        // Compares pkid as a string with the bill id, and sorts the urls so the assertions do not
        // depend on storage order.
        return DataStore.all("bos_attachment").stream().filter(a -> a.getString("pkid").equals(String.valueOf(billId)))
                .map(a -> a.getString("relativeUrl")).sorted().collect(Collectors.toList());
    }

    /**
     * Bills 1 and 3 come from cas pay bill 5000000000001, which has attachments a and b, and bill
     * 1 already holds a. Bill 2 comes from 5000000000002, which has none, and bill 3 has no
     * company. Org 100's city 11 maps to Guangdong and Shenzhen.
     */
    private static final String PAYING = """
        {"records": {"bos_org": [{"id": 100, "city": {"id": 11}}],
         "bei_citycode_mapping": [{"id": 9, "admindivision": {"id": 11}, "provinceeng": "Guangdong", "cityeng": "Shenzhen"}],
         "bei_bankpaybill": [%s, %s, %s],
         "bos_attachment": [%s, %s, %s]}}
        """.formatted(payBill(1, 1, true, 100), payBill(2, 2, false, 100), payBill(3, 1, true, 0), file(5000000000001L, "a", "cas_paybill"),
            file(5000000000001L, "b", "cas_paybill"), file(1, "a", "bei_bankpaybill"));

    /** A bank pay bill from cas pay bill 500000000000<source>; company 0 leaves it unset. */
    private static String payBill(long id, long source, boolean transPay, long company) {
        // %<d reuses the id for the bill number, so payBill(2, 2, false, 100) yields billno P2,
        // company {"id": 100} and sourcebillid 5000000000002.
        return "{\"id\": %d, \"billno\": \"P%<d\", \"company\": %s, \"srcbilltype\": \"cas_paybill\", \"sourcebillid\": %d, \"istranspay\": %b}"
                .formatted(id, company == 0 ? "null" : "{\"id\": " + company + "}", 5000000000000L + source, transPay);
    }

    private static String file(long billId, String name, String entity) {
        return "{\"formid\": \"%s\", \"pkid\": %d, \"attachkey\": \"attachmentpanel\", \"relativeUrl\": \"/f/%s\"}".formatted(entity, billId, name);
    }

    @Test
    void savedPayBillsGetCityNamesScheduleWriteBackAndMissingAttachments() {
        seed(PAYING);
        // Schedules write-back for source 5000000000001 but not for 5000000000002.
        assertTrue(run("bei_bankpaybill", "save", new Object[] {1L, 2L, 3L}, "schedulePayInfo", "{5000000000001:true,5000000000002:false}"));
        assertEquals("Shenzhen", find("bei_bankpaybill", 1).get("paycityeng"));
        assertEquals("Guangdong", find("bei_bankpaybill", 2).get("payprovinceeng"));
        // Bill 3 has no company, so no city is found and its English names stay null.
        assertNull(find("bei_bankpaybill", 3).get("paycityeng"));
        // Bill 1 gains only b beside its own a, with no duplicate; bill 2's source has no files,
        // and bill 3 receives both.
        assertEquals(List.of("/f/a", "/f/b"), files(1));
        assertEquals(List.of(), files(2));
        assertEquals(List.of("/f/a", "/f/b"), files(3));
        // Only bills 1 and 3, whose source was scheduled true, are listed by number, and the
        // source-to-bill map keeps bill 3 for the shared source 5000000000001.
        assertEquals("{eBankBillIdsToBillIds={5000000000001=3}, eBankBillIdsToNos={1=P1, 3=P3}}", journal("ec").get(1).get("params").toString());
    }

    /**
     * Parameter bei014 for org 100 lists TS and TF. Bill 11 moves its bank bill 1 from NC to TF.
     * Bill 12 moves bank bill 2 from NC to BP through its entry's e_sourcebillid and also holds a
     * TS to TS entry.
     */
    private static final String UPDATE = """
        {"context": {"userId": 7}, "records": {
         "bos_svc_sysparameter": [{"fappid": "bei", "fviewtypeid": "08", "forgid": 100, "fdata": "{\\"bei014\\": \\",TS,TF,\\"}"}],
         "bei_bankpaybill": [{"id": 1}, {"id": 2}],
         "bei_paystateupdate": [{"id": 11, "company": {"id": 100}, "sourcetype": "bei_bankpaybill", "sourcebillid": 1, "disclaimer": {"id": 55},
           "entrys": [{"paystatus": "NC", "statusnew": "TF"}]},
          {"id": 12, "company": {"id": 100}, "sourcetype": "bei_bankpaybill", "disclaimer": {"id": 55},
           "entrys": [{"paystatus": "NC", "statusnew": "BP", "e_sourcebillid": 2}, {"paystatus": "TS", "statusnew": "TS"}]}]}}
        """;

    @Test
    void submittedStateChangesAreConfirmedAndThoseNeedingNoApprovalAudited() {
        seed(UPDATE);
        assertTrue(run("bei_paystateupdate", "submit", new Object[] {11L, 12L}, "appnumber", "bei"));
        DynamicObject approval = find("bei_paystateupdate", 11);
        DynamicObject direct = find("bei_paystateupdate", 12);
        // Bill 12, which needs no approval, ends audited as C with skipproc 1, while bill 11 stays
        // at B with skipproc 0.
        assertEquals(List.of("B", "0", "C", "1"), List.of(approval.get("billstatus"), approval.get("skipproc"), direct.get("billstatus"), direct.get("skipproc")));
        // The confirming user is the context user 7.
        assertEquals(7L, direct.get("entrys.confirmuser"));
        assertEquals("已确认", approval.get("entrys.confirmcontent"));
        // Bank bill 2, named by bill 12's entry, gets isupdatingstatus set.
        assertEquals("1", find("bei_bankpaybill", 2).get("isupdatingstatus"));
        // The second journaled operation runs on bill 12 alone. It carries disclaimer 55 from the
        // bill and the app from the submit's appnumber.
        assertEquals("{isStrict=false, currbizappid=bei, disclaimer=55, isDoneConfirm=true}", journal("operation").get(1).get("variables").toString());
        assertEquals("[12]", journal("operation").get(1).get("ids").toString());
    }

    /**
     * Bill 1 is pending (OP) with payees 61 and 62. Bill 2 is pending with payee 63 and earlier
     * bill 3, and bill 3 is already OS. The gateway knows account 001 and answers failed, with a
     * bank message, for payee 62 alone.
     */
    private static final String AGENT = """
        {"records": {"bd_finorginfo": [{"id": 7, "bank_cate": {"id": 3}}], "cas_agentpaybill": [{"id": 900}],
         "bei_bankagentpay": [%s, %s, %s]},
         "settings": {"bankGateway": {"accounts": {"001": {}}, "payees": {"62": {"answer": "failed", "message": "户名不符"}}}}}
        """.formatted(agentBill(1, "OP", 0, "61", "62"), agentBill(2, "OP", 3, "63"), agentBill(3, "OS", 0, "64"));

    /**
     * Entry ids join the bill id and the payee digits, and %2$s reuses the payee, so bill 1's
     * payee 62 becomes entry 162 named N62. sourcebillid is 898 + id, so bill 2 points at
     * cas_agentpaybill 900.
     */
    private static String agentBill(long id, String payState, long lastBill, String... payees) {
        StringBuilder entries = new StringBuilder();
        for (String payee : payees) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"id\": %d%s, \"recname\": \"N%2$s\", \"recaccountbank\": \"%2$s\", \"recamount\": 10}".formatted(id, payee));
        }
        return ("{\"id\": %d, \"billno\": \"A%<d\", \"billstatus\": \"C\", \"paystate\": \"%s\", \"sourcebillid\": %d, \"lastsourcebillid\": %d,"
                + " \"accountbank\": {\"id\": 1, \"bankaccountnumber\": \"001\", \"bank\": {\"id\": 7}}, \"currency\": {\"number\": \"CNY\"}, \"entrys\": [%s]}")
                .formatted(id, payState, 898 + id, lastBill, entries);
    }

    /**
     * Loads the bills in argument order and pays them as one batch.
     */
    private static List<SyncStatusInfo> pay(boolean isBankPay, long... ids) {
        List<DynamicObject> bills = new ArrayList<>();
        for (long id : ids) {
            bills.add(find("bei_bankagentpay", id));
        }
        return new BankAgentPayService(bills, isBankPay).pay();
    }

    /** Pay state, then each entry's status and bank message. */
    private static String state(long id) {
        DynamicObject bill = find("bei_bankagentpay", id);
        // Returns "deleted" once the bill is gone; otherwise a pending bill with two untouched
        // entries reads, for example, "OP null:null null:null".
        return bill == null ? "deleted" : bill.get("paystate") + bill.getDynamicObjectCollection("entrys").stream()
                .map(e -> " " + e.get("status") + ":" + e.get("bankreturnmsg")).collect(Collectors.joining());
    }

    @Test
    void agentPayUpdatesEntriesAndBillsFromTheAnswerAndTellsRepaidSourceBills() {
        seed(AGENT);
        List<SyncStatusInfo> results = pay(true, 1, 2);
        assertEquals(2, results.size());
        // Payee 61 succeeds and 62 fails, so bill 1 becomes PS with entries TS and TF; bill 2's
        // only payee succeeds, giving TS.
        assertEquals("PS TS:null TF:null", state(1));
        assertEquals("TS TS:null", state(2));
        assertEquals("1", find("bei_bankagentpay", 2).get("serialnumber"));
        // Bill 2's source, cas_agentpaybill 900, receives the paid status, and a single
        // syncBankBillStatus call is journaled.
        assertEquals("TS", find("cas_agentpaybill", 900).get("bankpaystatus"));
        assertEquals(1, journal("service").stream().filter(s -> s.get("service").toString().contains("syncBankBillStatus")).count());
    }

    @Test
    void billNoLongerPendingRefusesTheWholeBatch() {
        seed(AGENT);
        // Bill 3 is OS rather than OP, so the batch fails before bill 1 is touched and before any
        // service call.
        assertThrows(EBSQLException.class, () -> pay(true, 1, 3));
        assertEquals("OP null:null null:null", state(1));
        assertEquals(0, journal("service").size());
    }

    @Test
    void failedBeforeProcessingRollsBackBankBillsOrRestoresTheEarlierBill() {
        // Turns payee 62's answer into prefail and keeps its message.
        String prefail = AGENT.replace("\"answer\": \"failed\"", "\"answer\": \"prefail\"");
        seed(prefail);
        EBBizNCException bankSide = assertThrows(EBBizNCException.class, () -> pay(true, 1));
        // The message maps entry id 162 to the bank's reason.
        assertEquals("处理前失败:{\"162\":\"户名不符\"}", bankSide.getMessage());
        // Bill 1 and its entries are back at OP, entry 162 keeps the bank message, and no serial
        // number is set.
        assertEquals("OP OP:null OP:户名不符", state(1));
        assertNull(find("bei_bankagentpay", 1).get("serialnumber"));

        Host.reset();
        // Reseeds with bill 2's payee account 63 switched to 62, so its entry fails too, and gives
        // bill 3 payunique 77. Paid with isBankPay false, bill 2 is deleted and its earlier bill
        // 3, named by lastsourcebillid, gets payunique -1.
        seed(prefail.replace("\"63\"", "\"62\"").replace("\"A3\",", "\"A3\", \"payunique\": 77,"));
        assertThrows(EBBizNCException.class, () -> pay(false, 2));
        assertEquals("deleted", state(2));
        assertEquals(-1L, find("bei_bankagentpay", 3).get("payunique"));
    }

    @Test
    void noAnswerLeavesBillsSubmittingWithTheMessage() {
        // Drops payee 62's answer and gives payee 63, bill 2's only payee, no answer.
        seed(AGENT.replace("\"62\": {\"answer\": \"failed\"", "\"63\": {\"answer\": \"noanswer\""));
        EBBizNCException unknown = assertThrows(EBBizNCException.class, () -> pay(true, 2));
        assertTrue(unknown.getMessage().startsWith("付款结果未知"), unknown.getMessage());
        // Bill 2 and its entry stay OS, and the entry stores the exception's message.
        assertEquals("OS OS:" + unknown.getMessage(), state(2));
    }
}
