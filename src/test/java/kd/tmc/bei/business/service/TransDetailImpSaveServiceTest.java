/*
 * Checks that importing manual bank statements with TransDetailImpSaveService turns each statement
 * entry into a bei_transdetail record and then calls two summary services, and that a failed save
 * leaves nothing behind. The statement helper builds one statement with a credit entry and a debit
 * entry. Each test then reads the data store and the service journal that HostCase keeps.
 */
package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.tmc.bei.business.HostCase;

class TransDetailImpSaveServiceTest extends HostCase {

    /**
     * Builds a cas_bankstatement for org 100 and currency 1 with two entries: a 500 credit with a
     * voucher number, and a 20 debit without one. The account text is spliced in front of the
     * entry list, so it must be empty or a JSON member ending in a comma.
     */
    private static DynamicObject statement(String account) {
        return DataStore.fromJson(JSON.parseObject("{\"org\":{\"id\":100},\"currency\":{\"id\":1}," + account + "\"entryentity\":["
                + "{\"bizdate\":\"2024-05-06\",\"creditamount\":500,\"bankvouvherno\":\"V1\",\"oppunitname\":\"Acme\",\"description\":\"货款\"},"
                + "{\"bizdate\":\"2024-05-06\",\"debitamount\":20,\"bankcheckflag\":\"F2\"}]}"), new DynamicObjectType("cas_bankstatement"));
    }

    @Test
    void manualStatementBecomesRuleNamedDetailsAndIsSummarised() {
        // Seeds a code rule for bei_transdetail (prefix JY, three digits) and one enabled receipt
        // rule whose filter is creditamount > 100. Only the 500 credit entry should carry that
        // rule's name.
        seed("{\"records\":{\"bos_coderule\":[{\"id\":1,\"bizobjectid\":\"bei_transdetail\",\"prefix\":\"JY\",\"seriallength\":3}],\"cas_recpayrule\":[{\"id\":60,\"biztype\":\"rec\",\"enable\":\"1\","
                + "\"entryentity\":[{\"id\":61,\"e_rulesname\":\"大额收款\",\"e_handlescheme\":\"rule\",\"e_datafilter_TAG\":\"{\\\"expression\\\":\\\"creditamount > 100\\\"}\"}]}]}}");
        new TransDetailImpSaveService().buildTransactionFlowFromBankStatementManua(new DynamicObject[]{statement("\"accountbank\":{\"id\":1,\"bank\":{\"id\":7}},")});
        List<DynamicObject> details = DataStore.all("bei_transdetail");
        assertEquals(2, details.size());
        DynamicObject credit = details.get(0);
        assertEquals("V1", credit.getString("detailid"));
        assertEquals("大额收款", credit.getString("rulename"));
        // The detail's bank is the bank of the statement's account, id 7.
        assertEquals(7L, credit.getDynamicObject("bank").getPkValue());
        assertEquals("import", credit.getString("datasource"));
        // The debit entry has no voucher number, and its detail id equals its own id.
        assertEquals(details.get(1).getString("id"), details.get(1).getString("detailid"));
        assertEquals(null, details.get(1).get("rulename"));
        // The summary services are expected in this order, detail summary before big-amount
        // summary.
        assertEquals(List.of("tmc/tda/transDetailSummaryService.batchSummary", "tmc/tda/bigAmountSummaryService.batchBigAmount"),
                journal("service").stream().map(e -> e.get("service")).collect(Collectors.toList()));
        // the save numbers the details from the code rule, and the summary is told those numbers
        assertEquals(List.of(List.of("JY001", "JY002")), journal("service").get(1).get("args"));
    }

    @Test
    void failedSaveRollsTheWholeImportBack() {
        // Without an accountbank the save throws. The required-field message appears twice, as
        // many times as the statement has entries.
        KDBizException e = assertThrows(KDBizException.class, () -> new TransDetailImpSaveService()
                .buildTransactionFlowFromBankStatementManua(new DynamicObject[]{statement("")}));
        assertEquals("“accountbank”为必录项。“accountbank”为必录项。", e.getMessage());
        // No detail is kept and no summary service is called, so one failure undoes the whole
        // import.
        assertTrue(DataStore.all("bei_transdetail").isEmpty());
        assertTrue(journal("service").isEmpty());
    }
}
