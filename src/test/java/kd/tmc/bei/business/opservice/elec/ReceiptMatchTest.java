/*
 * Tests matching of electronic receipts to bank transaction details in three ways: through
 * ReceiptMatchTask, through the receiptmatch operation on the account schedule, and by calling
 * ElecMatchDetailService.doMatchDetail directly. seedOf builds one account with unmatched bank
 * receipts and details from compact row specs, so each test states only id, number, amounts,
 * counterparty and day. Tests assert match flags, match types, the ids linked both ways, and the
 * pay bill's receipt flag.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.task.ReceiptMatchTask;

class ReceiptMatchTest extends HostCase {

    /** Account 1; receipt/detail rows: id, receiptno, debit, credit, oppunit, day. */
    private static String seedOf(String receipts, String details) {
        // Pay bill 31's entry flag F equals the bank check flag given to every detail, so a
        // successful match can set its receipt flag.
        return ("{'records':{'bd_accountbanks':[{'id':1,'acctstatus':'normal','issetbankinterface':'1','iselecpayment':'0'}],"
                + "'bei_elecreceipt':[" + rows(receipts, "'ismatch':'0','datasource':'bank'") + "],"
                + "'bei_transdetail':[" + rows(details, "'ismatchereceipt':'0','isnoreceipt':'0','bankcheckflag':'F'") + "],"
                + "'cas_paybill':[{'id':31,'bankcheckentity':[{'ebankcheckflag':'F'}]}]}}").replace('\'', '"');
    }

    private static String rows(String spec, String common) {
        StringBuilder json = new StringBuilder();
        // Rows are split on ';' and fields on ','. An inner empty field such as ",," yields an
        // empty counterparty.
        for (String row : spec.split(";")) {
            String[] v = row.split(",");
            // v[5] is appended to a fixed year-month prefix ending in "-0", so only days 1 to 9
            // give a valid date. Rows after the first are preceded by a comma.
            json.append(json.length() > 0 ? "," : "").append(String.format("{'id':%s,'receiptno':'%s','debitamount':%s,'creditamount':%s,"
                    + "'oppunit':'%s','bizdate':'2024-05-0%s','accountbank':{'id':1},'company':{'id':100},%s}", v[0], v[1], v[2], v[3], v[4], v[5], common));
        }
        return json.toString();
    }

    private static DynamicObject find(String entity, long id) {
        return DataStore.find(entity, id);
    }

    @Test
    void taskMatchesByReceiptNumberThenByRule() {
        // Receipt 11 and detail 21 share number R1. Receipt 12's number R2 matches no detail, so
        // it can only pair with detail 22 by credit 50, counterparty Cust and the same day.
        seed(seedOf("11,R1,100,0,,6;12,R2,0,50,Cust,6", "21,R1,100,0,Supp,6;22,X9,0,50,Cust,6"));
        runTask(new ReceiptMatchTask());
        DynamicObject exact = find("bei_elecreceipt", 11);
        DynamicObject byRule = find("bei_elecreceipt", 12);
        // Match type "1" marks the number match and "2" the rule match. creditdebitflag is "1" for
        // the debit receipt and "2" for the credit one. Receipt 11's empty counterparty is filled
        // from detail 21's "Supp".
        assertEquals(List.of("1", "1", "Supp", "1"), List.of(exact.get("ismatch"), exact.get("matchtype"), exact.get("oppunit"), exact.get("creditdebitflag")));
        assertEquals(21L, exact.getDynamicObjectCollection("matchdetailentry").get(0).get("e_transdetailid"));
        assertEquals(List.of("1", "2", "2"), List.of(byRule.get("ismatch"), byRule.get("matchtype"), byRule.get("creditdebitflag")));
        DynamicObject detail = find("bei_transdetail", 22);
        // The rule-matched detail takes the receipt's number R2 and links back to receipt 12.
        assertEquals(List.of("R2", "1"), List.of(detail.get("receiptno"), detail.get("ismatchereceipt")));
        assertEquals(12L, detail.getDynamicObjectCollection("matchreceiptentry").get(0).get("e_receiptid"));
        assertTrue(find("cas_paybill", 31).getBoolean("isgetreceipt"));
    }

    @Test
    void eachAccountOfTheOperationKeepsItsMessage() {
        // The second seed adds accounts 2 and 4 with no receipts. Only account 1 can succeed, and
        // the error ids keep the order of the operation's ids.
        seed(seedOf("11,R1,100,0,,6", "21,R1,100,0,,6"));
        seed("{'records':{'bd_accountbanks':[{'id':2,'acctstatus':'normal','issetbankinterface':'1','iselecpayment':'0'},{'id':4,'acctstatus':'normal','issetbankinterface':'1','iselecpayment':'0'}]}}".replace('\'', '"'));
        OperationResult result = OperationServiceHelper.executeOperate("receiptmatch", "am_acctbank_schedule", new Object[]{2L, 4L, 1L}, OperateOption.create());
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of(2L, 4L), result.getAllErrorInfo().stream().map(e -> e.getPkValue()).collect(Collectors.toList()));
        // the task takes the same message of several accounts as no error
        runTask(new ReceiptMatchTask());
    }

    @Test
    void exactNumberWinsAndRuleNeedsSameDirectionDayAndCounterparty() {
        // 11 carries 22's number although 21 fits its amount; 12 fits only 26 (23 opposite direction, 24 other day, 25 other
        // payer); 13 fits none and widens the rule's date range to 24's day
        seed(seedOf("11,R1,100,0,,6;12,R2,0,50,Cust,7;13,R3,9,0,,6", "21,X1,100,0,,6;22,R1,0,7,,6;23,X3,50,0,Cust,7;24,X4,0,50,Cust,6;25,X5,0,50,Other,7;26,X6,0,50,Cust,7"));
        new ElecMatchDetailService().doMatchDetail(find("bd_accountbanks", 1), new OperationResult());
        // Detail 22 wins by number although it is a credit of 7 while receipt 11 is a debit of
        // 100, so the number match ignores amount and direction.
        assertEquals(22L, find("bei_elecreceipt", 11).getDynamicObjectCollection("matchdetailentry").get(0).get("e_transdetailid"));
        assertEquals(26L, find("bei_elecreceipt", 12).getDynamicObjectCollection("matchdetailentry").get(0).get("e_transdetailid"));
        // Details not chosen by any receipt stay unmatched.
        for (long id : new long[] {21, 23, 24, 25}) {
            assertEquals("0", find("bei_transdetail", id).get("ismatchereceipt"));
        }
    }

    @Test
    void moreThanTwoHundredReceiptsAreMatchedDayByDay() {
        // Builds 201 receipt/detail pairs, ids 100 to 300, where each detail id is the receipt id
        // plus 1000 and shares its number. Ids below 250 fall on day 6 (150 pairs) and the rest on
        // day 7 (51 pairs).
        StringBuilder receipts = new StringBuilder("100,R100,1,0,,6");
        StringBuilder details = new StringBuilder("1100,R100,1,0,,6");
        for (int i = 101; i <= 300; i++) {
            receipts.append(';').append(i).append(",R").append(i).append(",1,0,,").append(i < 250 ? 6 : 7);
            details.append(';').append(i + 1000).append(",R").append(i).append(",1,0,,").append(i < 250 ? 6 : 7);
        }
        seed(seedOf(receipts.toString(), details.toString()));
        new ElecMatchDetailService().doMatchDetail(find("bd_accountbanks", 1), new OperationResult());
        // Every one of the 201 details must end up matched.
        assertTrue(DataStore.all("bei_transdetail").stream().allMatch(d -> "1".equals(d.get("ismatchereceipt"))));
    }

    @Test
    void accountWithoutUnmatchedReceiptGivesTheMessageAndTheTaskEndsQuietly() {
        // Marks the only receipt as already matched, so the account has nothing left to match.
        seed(seedOf("11,R1,100,0,,6", "21,R9,100,0,,6").replace("\"ismatch\":\"0\"", "\"ismatch\":\"1\""));
        OperationResult result = new OperationResult();
        new ElecMatchDetailService().doMatchDetail(find("bd_accountbanks", 1), result);
        // The result stays successful and shows no message, yet it still carries the message as
        // error info.
        assertTrue(result.isSuccess());
        assertFalse(result.isShowMessage());
        assertEquals("没有未匹配的电子回单。", result.getAllErrorInfo().get(0).getMessage());
        runTask(new ReceiptMatchTask());
        // The task finishes and detail 21 is left unmatched.
        assertEquals("0", find("bei_transdetail", 21).get("ismatchereceipt"));
    }
}
