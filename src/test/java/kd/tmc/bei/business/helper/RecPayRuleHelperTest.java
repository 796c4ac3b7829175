/*
 * Tests RecPayRuleHelper.getBillNameByMatchRuleApiFill, which maps each detail id to a pair: a
 * name, and a map of values to fill. The first test walks the entries of the rec rules in order
 * for four details, and it also shows a company falling back to the rule without orgs. The second
 * covers resolving a bd_customer payer from the counterparty. A failure there is either thrown as
 * KDBizException or recorded in an OperationResult.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.business.HostCase;

class RecPayRuleHelperTest extends HostCase {

    /**
     * Always asks for the rec business type; isThrowErr decides whether a failure throws or is
     * added to result.
     */
    private static Map<Long, Pair<String, Map<String, Object>>> fill(boolean isThrowErr, OperationResult result, Object... ids) {
        return RecPayRuleHelper.getBillNameByMatchRuleApiFill(ids, "rec", isThrowErr, result);
    }

    @Test
    void firstMatchingEntryGivesTargetAndFillValues() {
        // account 6 of detail 1 is in no group; account 5 of detail 2 groups the counterparty account 88
        seed("""
                {"records": {"bei_transdetail": [
                  {"id": 1, "company": {"id": 100}, "accountbank": {"id": 6}, "oppunit": "ACME", "oppbanknumber": "88", "creditamount": 500, "description": "五月货款"},
                  {"id": 2, "company": {"id": 100}, "accountbank": {"id": 5}, "oppunit": "ACME", "oppbanknumber": "88", "creditamount": 50},
                  {"id": 3, "company": {"id": 200}, "creditamount": 50}],
                 "bd_accountbanks": [{"id": 5}, {"id": 6}, {"id": 9, "bankaccountnumber": "88"}],
                 "cas_receivingbilltype": [{"id": 61, "number": "R61"}],
                 "fca_acctgroup": [{"id": 40, "accountbank": {"id": 5}, "entrys": [{"bankacct": {"id": 9}}]}],
                 "cas_recpayrule": [
                  {"id": 7, "biztype": "rec", "enable": "1", "org_entry": [{"u_org": {"id": 100}}], "entryentity": [
                    {"e_rulesname": "big", "e_handlescheme": "rule", "e_handlebill": "recbill", "e_datafilter_TAG": "{\\"expression\\": \\"creditamount > 1000\\"}"},
                    {"e_rulesname": "up", "e_handlescheme": "rule", "e_handlebill": "upbill", "e_payertype": "other"},
                    {"e_rulesname": "mid", "e_handlescheme": "rule", "e_handlebill": "recbill", "e_datafilter_TAG": "{\\"expression\\": \\"creditamount > 100 and oppunit like 'AC%' and description like '%货款%'\\"}",
                     "e_receivingtype": {"id": 61}, "e_payertype": "other", "e_payer": "ACME", "e_remark": "auto", "e_ext": "X"}]},
                  {"id": 8, "biztype": "rec", "enable": "1", "org_entry": [], "entryentity": [
                    {"e_rulesname": "any", "e_handlescheme": "rule", "e_handlebill": "recbill", "e_payertype": "other"}]}],
                 "cas_billconvertfieldcfg": [{"id": 1, "billtype": "recbill", "datatype": 0, "extendname": "e_ext", "tarfieldname": "description", "enable": "1"}]}}""");

        // Detail 2 is passed as a String and detail 4 does not exist.
        Map<Long, Pair<String, Map<String, Object>>> bills = fill(true, null, 1L, "2", 3L, 4L);

        // Detail 1 skips big, as 500 is not above 1000, and skips up, and takes mid. Its fill
        // holds the payer fields, rule name and remark, plus e_ext's value X under description, as
        // the field config maps it.
        Map<String, Object> mid = new HashMap<>(Map.of("e_payertype", "other", "e_payer", "ACME", "e_rulesname", "mid", "e_remark", "auto", "description", "X"));
        Map<String, Object> midFill = new HashMap<>(bills.get(1L).getRight());
        // the receiving type given by id is the stored one
        assertEquals("R61", ((DynamicObject) midFill.remove("e_receivingtype")).getString("number"));
        assertEquals(Pair.of("rec", mid), Pair.of(bills.get(1L).getLeft(), midFill));
        // Detail 2 takes up, because counterparty account 9 is in group 40 of its account 5.
        assertEquals("upbill", bills.get(2L).getLeft());
        assertEquals("up", bills.get(2L).getRight().get("e_rulesname"));
        // no rule of company 200: the org-less one
        assertEquals("any", bills.get(3L).getRight().get("e_rulesname"));
        // The missing detail 4 still gets rec, with an empty fill.
        assertEquals(Pair.of("rec", Map.of()), bills.get(4L));
    }

    @Test
    void customerThatCannotBeResolvedIsThrownOrRecorded() {
        // the stored rule name picks the entry without evaluating its filter
        seed("""
                {"records": {"bei_transdetail": [{"id": 1, "billno": "D1", "company": {"id": 100}, "oppunit": "ACME", "oppbanknumber": "88", "rulename": "cust"}],
                 "cas_recpayrule": [{"id": 7, "biztype": "rec", "enable": "1", "org_entry": [{"u_org": {"id": 100}}], "entryentity": [
                    {"e_rulesname": "cust", "e_handlescheme": "rule", "e_handlebill": "recbill", "e_payertype": "bd_customer", "e_datafilter_TAG": "{\\"expression\\": \\"IsCustomer\\"}"}]}]}}""");

        // No bd_customer is seeded, so resolving the payer fails and the thrown message names bill
        // number D1.
        KDBizException thrown = assertThrows(KDBizException.class, () -> fill(true, null, 1L));
        assertEquals("交易明细（编号：D1）生单失败，“ACME”客户基础数据不存在。", thrown.getMessage());

        OperationResult result = new OperationResult();
        // Without throwing, the payer stays null and the error is recorded against detail 1.
        assertEquals(null, fill(false, result, 1L).get(1L).getRight().get("e_payer"));
        assertEquals(1L, result.getAllErrorOrValidateInfo().get(0).getPkValue());

        // The detail and rule stay stored while two enabled customers with the counterparty's name
        // are added, so the name match is not unique.
        seed("""
                {"records": {"bd_customer": [{"id": 31, "name": "ACME", "enable": "1", "status": "C"}, {"id": 32, "name": "ACME", "enable": "1", "status": "C"}]}}""");
        result = new OperationResult();
        fill(false, result, 1L);
        assertEquals("交易明细（编号：D1）生单失败，系统根据对方信息匹配到多个“ACME”客户基础资料，匹配结果不唯一。", result.getAllErrorOrValidateInfo().get(0).getMessage());

        // a single customer holding the counterparty account wins over the names
        seed("""
                {"records": {"bd_customer": [{"id": 33, "name": "ACME Co", "enable": "1", "status": "C", "entry_bank": [{"bankaccount": "88", "accountname": "ACME Co"}]}]}}""");
        // Customer 33 has another name but holds counterparty account 88, and it is chosen over
        // the two name matches.
        assertEquals(33L, fill(false, new OperationResult(), 1L).get(1L).getRight().get("e_payer"));
    }
}
