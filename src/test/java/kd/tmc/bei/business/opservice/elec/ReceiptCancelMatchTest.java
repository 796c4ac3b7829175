/*
 * Tests the cancelmatch operation of bei_elecreceipt against SEED. The seed holds a bank-sourced
 * receipt with a file, an imported receipt with an original record, and a receipt whose linked
 * detail does not exist. Assertions cover the receipts' fields and match entries, the transaction
 * details they pointed to, and the pay bill's receipt flag.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;

class ReceiptCancelMatchTest extends HostCase {

    /** 11: bank file receipt on bank detail 21; 13: imported receipt with an original, on imported detail 23 shared with 14. */
    private static final String SEED = """
        {'records':{'bei_elecreceipt':[
         {'id':11,'receiptno':'R1','ismatch':'1','matchtype':'1','datasource':'bank','fileflag':true,'uploadfilename':'r1.pdf','amount':100,
          'debitamount':100,'oppunit':'Supp','description':'pay','matchdetailentry':[{'id':501,'e_transdetailid':21}]},
         {'id':13,'receiptno':'R3','ismatch':'1','matchtype':'1','datasource':'import','fileflag':true,'uploadfilename':'r3.pdf','amount':70,
          'creditamount':70,'oppunit':'Other','matchdetailentry':[{'id':503,'e_transdetailid':23}]},
         {'id':15,'receiptno':'R5','ismatch':'1','datasource':'bank','matchdetailentry':[{'id':505,'e_transdetailid':99}]}],
         'bei_elecreceipt_original':[{'id':601,'elecreceipt':13,'amount':0,'creditamount':0,'oppunit':'','description':'orig'}],
         'bei_transdetail':[
          {'id':21,'receiptno':'R1','ismatchereceipt':'1','datasource':'bank','bankcheckflag':'F','matchreceiptentry':[{'id':701,'e_receiptno':'R1'}]},
          {'id':23,'receiptno':'R3;R6','ismatchereceipt':'1','datasource':'import',
           'matchreceiptentry':[{'id':703,'e_receiptno':'R3'},{'id':704,'e_receiptno':'R6'}]}],
         'cas_paybill':[{'id':31,'isgetreceipt':true,'bankcheckentity':[{'ebankcheckflag':'F'}]}]}}
        """.replace('\'', '"');

    private static DynamicObject find(String entity, long id) {
        return DataStore.find(entity, id);
    }

    @Test
    void cancelResetsReceiptsAndDetails() {
        seed(SEED);
        assertTrue(OperationServiceHelper.executeOperate("cancelmatch", "bei_elecreceipt", new Object[] {11L, 13L}, OperateOption.create()).isSuccess());
        DynamicObject bankFile = find("bei_elecreceipt", 11);
        // The bank-file receipt goes back to unmatched. Its match type becomes empty, amount and
        // counterparty become null, and the description is replaced by the fixed notice.
        assertEquals(Arrays.asList("0", "", null, null), Arrays.asList(bankFile.get("ismatch"), bankFile.get("matchtype"), bankFile.get("amount"), bankFile.get("oppunit")));
        assertEquals("回单文件来自银行下载，取消匹配后请重新匹配。", bankFile.get("description"));
        DynamicObject imported = find("bei_elecreceipt", 13);
        // The imported receipt takes its description, counterparty and credit amount back from
        // original 601 instead of clearing them.
        assertEquals(List.of("0", "orig", ""), List.of(imported.get("ismatch"), imported.get("description"), imported.get("oppunit")));
        assertEquals(0, BigDecimal.ZERO.compareTo(imported.getBigDecimal("creditamount")));
        assertTrue(bankFile.getDynamicObjectCollection("matchdetailentry").isEmpty());
        assertTrue(imported.getDynamicObjectCollection("matchdetailentry").isEmpty());
        DynamicObject bankDetail = find("bei_transdetail", 21);
        // Detail 21 loses its match flag and entries but keeps its receipt number R1.
        assertEquals(List.of("0", "R1"), List.of(bankDetail.get("ismatchereceipt"), bankDetail.get("receiptno")));
        assertTrue(bankDetail.getDynamicObjectCollection("matchreceiptentry").isEmpty());
        DynamicObject shared = find("bei_transdetail", 23);
        // Detail 23 stays matched because R6 still links to it. Its receipt number shrinks to R6
        // and only that entry is left.
        assertEquals(List.of("1", "R6"), List.of(shared.get("ismatchereceipt"), shared.get("receiptno")));
        assertEquals(1, shared.getDynamicObjectCollection("matchreceiptentry").size());
        // Pay bill 31 shares flag F with detail 21, so cancelling that detail's match clears the
        // bill's receipt flag.
        assertFalse(find("cas_paybill", 31).getBoolean("isgetreceipt"));
    }

    @Test
    void receiptWhoseDetailsAreGoneStaysMatched() {
        seed(SEED);
        // The result is not checked. Receipt 15 points at detail 99, which is not seeded, and the
        // receipt is expected to stay unchanged.
        OperationServiceHelper.executeOperate("cancelmatch", "bei_elecreceipt", new Object[] {15L}, OperateOption.create());
        DynamicObject receipt = find("bei_elecreceipt", 15);
        assertEquals("1", receipt.get("ismatch"));
        assertEquals(1, receipt.getDynamicObjectCollection("matchdetailentry").size());
    }
}
