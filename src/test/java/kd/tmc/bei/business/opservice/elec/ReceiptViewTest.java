/*
 * Tests the receipt viewing and archiving services against seeded receipts, print templates and
 * business bills, checking the JSON they return. Each view entry has an openType and, for type 2,
 * a msg, otherwise a url; shown flattens entries to that pair. NewViewReceiptService.getElec works
 * on receipt ids, and ViewReceiptNewService.getResultRpcList reaches receipts through a bill's
 * bank check flag. ElecBillArchiveService.getBizBillTicketList returns archive JSON per bill id,
 * for statements or for the receipts of business bills.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Links;
import kd.tmc.bei.business.HostCase;

class ReceiptViewTest extends HostCase {

    /**
     * Prefix of every expected link.
     */
    private static final String HOST = "http://127.0.0.1:8080/ierp";

    /** 11 pdf file, 12 image file, 13 template 501, 14 no template, 15 file flag without a file. */
    private static final String RECEIPTS = """
            "bei_elecreceipt": [{"id": 11, "fileflag": true, "uploadfilename": "r/a.pdf", "matchdetailentry": [{"e_bankcheckflag": "F1"}]},
              {"id": 12, "fileflag": true, "uploadfilename": "r/b.jpg"}, {"id": 13, "amount": 5}, {"id": 14, "amount": 6},
              {"id": 15, "fileflag": true, "matchdetailentry": [{"e_bankcheckflag": "F5"}]}],
            "bos_printtemplate": [{"id": 501, "number": "tpl_a", "formid": "bei_elecreceipt", "filter": "amount = 5"}]""";

    private static void seedRecords(String records) {
        // A comma always follows RECEIPTS, so callers must pass at least one entry. Tests that
        // need none pass "x": [].
        seed("{\"records\": {" + RECEIPTS + "," + records + "}}");
    }

    /** Each entry as "openType url" or "2 msg". */
    private static List<String> shown(List<String> entries) {
        // An entry with openType 2 is reduced to its message, and any other entry to its url.
        return entries.stream().map(JSON::parseObject)
                .map(o -> o.getIntValue("openType") + " " + (o.getIntValue("openType") == 2 ? o.getString("msg") : o.getString("url")))
                .collect(Collectors.toList());
    }

    @Test
    void getElecLinksFilesAndPreviewsTemplates() {
        seedRecords("\"x\": []");
        // Four ids yield three entries, because unknown id 99 adds nothing here. The pdf opens as
        // type 1, the image as type 0 with a preview form, and receipt 13 as type 0 with a print
        // url built from the template number and the receipt id.
        List<String> entries = new NewViewReceiptService().getElec("p1", new Object[]{11L, 12L, 13L, 99L});
        assertEquals(List.of("1 " + HOST + "/attachment/download.do?path=r/a.pdf", "0 " + HOST + "/attachment/download.do?path=r/b.jpg",
                "0 " + HOST + "/print.do?pageId=p1&formId=bei_elecreceipt&tplId=tpl_a&pkIds=13"), shown(entries));
        // spStr is itself JSON text and is parsed a second time.
        JSONObject form = JSON.parseObject(JSON.parseObject(entries.get(1)).getString("spStr"));
        assertEquals("bos_printpreview", form.getString("formId"));
        assertEquals(HOST + "/attachment/download.do?path=r/b.jpg", form.getJSONObject("customParams").getString("src"));
    }

    @Test
    void getElecReportsNoDataNoTemplateAndNoFile() {
        seedRecords("\"x\": []");
        // Called alone, unknown id 99 yields the file-address failure message.
        assertEquals(List.of("2 获取电子回单文件地址失败。"), shown(new NewViewReceiptService().getElec("p1", new Object[]{99L})));
        // Receipt 14 matches no template filter, and receipt 15 is flagged as having a file but
        // has no file name. Their messages follow the order of the ids.
        assertEquals(List.of("2 未找到可用的电子回单打印模板。", "2 获取电子回单文件地址失败。"),
                shown(new NewViewReceiptService().getElec("p1", new Object[]{14L, 15L})));
    }

    @Test
    void resultRpcListShowsTheReceiptsOfTheBillsFlags() {
        // Bill 21's flag F1 equals receipt 11's entry flag, so that receipt's pdf link is
        // returned.
        seedRecords("\"cas_paybill\": [{\"id\": 21, \"bankcheckflag\": \"F1\"}]");
        assertEquals(List.of("1 " + HOST + "/attachment/download.do?path=r/a.pdf"),
                shown(new ViewReceiptNewService().getResultRpcList("p1", "cas_paybill", new Object[]{21L})));
    }

    @Test
    void resultRpcListPutsNoFlagAndNoReceiptMessagesFirst() {
        seedRecords("\"cas_paybill\": [{\"id\": 21, \"bankcheckflag\": \"F1\"}, {\"id\": 22}, {\"id\": 23, \"bankcheckflag\": \"F9\"}]");
        ViewReceiptNewService service = new ViewReceiptNewService();
        assertEquals(List.of("2 没有对应的数据"), shown(service.getResultRpcList("p1", "cas_paybill", new Object[]{99L})));
        // Bill 22 has no flag and bill 23's flag F9 matches no receipt. Both messages come before
        // bill 21's link, even though 21 was given first.
        assertEquals(List.of("2 对应的数据电子对账标识码为空。", "2 暂无关联的电子回单", "1 " + HOST + "/attachment/download.do?path=r/a.pdf"),
                shown(service.getResultRpcList("p1", "cas_paybill", new Object[]{21L, 22L, 23L})));
    }

    @Test
    void archiveOfAStatement() {
        seed("""
                {"records": {"bei_elecstatement": [{"id": 1, "period": "2024-05-01", "currency": {"id": 7, "number": "CNY"},
                  "endacctamount": 1000.50, "urlentry": [{"e_fileservicepath": "a.pdf"}, {"e_fileservicepath": "b.pdf"}],
                  "entryentity": [{"e_debitamount": 0, "e_creditamount": 250.00, "e_booktime": "2024-05-03 10:11:12"}]}]}}""");
        // Id 2 has no record and is not needed by the assertion; entry 0 of id 1 is the
        // statement's archive JSON.
        JSONObject json = new ElecBillArchiveService().getBizBillTicketList("bei_elecstatement", Set.of(1L, 2L)).get(1L).get(0);
        // The month comes out without a leading zero, the balance keeps its scale, and the two
        // file paths are joined by ';'.
        assertEquals("2024 5 CNY 1000.50 a.pdf;b.pdf", json.getString("YearOfBankReconciliationStatement") + " "
                + json.get("MonthOfBankReconciliationStatement") + " " + json.get("Currency") + " "
                + json.get("AccountBalanceAtTheEndOfReconciliationCycleAmount") + " " + json.get("url"));
        JSONObject line = json.getJSONArray("InformationOfReconcileDetailsTuple").getJSONObject(0);
        // The line's debit is 0, so its credit 250.00 is the transaction amount. The book time
        // shows only the time of day, with dashes.
        assertEquals("250.00 10-11-12", line.get("TransactionAmount") + " " + line.get("TimeOfBookkeeping"));
    }

    /** Bill 41 reaches receipts 13 and 14 through its linked detail, bill 42 receipts 11 and 12 by its two flags. */
    @Test
    void archiveOfReceiptsByLinkedDetailsThenByFlags() {
        seed("""
                {"records": {"bei_elecreceipt": [{"id": 11, "fileflag": true, "uploadfilename": "r/a.pdf", "matchdetailentry": [{"e_bankcheckflag": "F1"}]},
                  {"id": 12, "matchdetailentry": [{"e_bankcheckflag": "F3"}]},
                  {"id": 13, "receiptno": "R13", "validcode": "V13", "amount": 5, "currency": {"id": 1}}, {"id": 14, "receiptno": "R14", "amount": 6}],
                "bd_currency": [{"id": 1, "number": "CNY"}],
                "bos_printtemplate": [{"id": 501, "number": "tpl_a", "formid": "bei_elecreceipt", "filter": "amount = 5"},
                  {"id": 502, "number": "tpl_n", "formid": "bei_elecreceipt", "newprint": true, "filter": "amount = 6"}],
                "bei_transdetail": [{"id": 31, "matchreceiptentry": [{"e_receiptno": "R13"}, {"e_receiptno": "R14"}]}],
                "cas_recbill": [{"id": 41, "entry": [{"e_receivableamt": 10, "contractnumber": "K1"}, {"e_receivableamt": 20.5, "contractnumber": "K2"}]},
                  {"id": 42, "bankcheckentity": [{"ebankcheckflag": "F1"}, {"ebankcheckflag": "F3"}]}],
                "cas_bankjournal": [{"id": 51, "sourcebilltype": "cas_recbill", "sourcebillid": 41, "ischeck": true}]}}""");
        // Links detail 31 to bill 41, which is how bill 41 reaches receipts R13 and R14.
        Links.record("bei_transdetail", 31L, "cas_recbill", 41L);
        // The form id carries the page id after "_pageId=", and p9 reappears in the generated
        // print urls.
        var result = new ElecBillArchiveService().getBizBillTicketList("cas_recbill_pageId=p9", Set.of(41L, 42L));
        List<String> bill41 = result.get(41L).stream().map(j -> j.getString("receiptId") + " " + j.get("url")).collect(Collectors.toList());
        // Receipt 13 uses template tpl_a and gets a download.do url. Receipt 14 uses template 502,
        // marked newprint, and gets an attachment path under print/p9 named from entity, template
        // id and receipt id.
        assertEquals(List.of("13 " + HOST + "/download.do?pageId=p9&formId=bei_elecreceipt&tplId=tpl_a&pkIds=13",
                "14 " + HOST + "/attachment/download.do?path=print/p9/bei_elecreceipt_502_14.pdf"), bill41);
        JSONObject first = result.get(41L).get(0);
        // seqNo comes from validcode and ContractNumber joins the entries' contract numbers with
        // ','. The payable amount sums the entries, 10 + 20.5 = 30.5. The receipt counts as
        // reconciled because journal 51 has ischeck true for source bill 41.
        assertEquals("V13 K1,K2 30.5 5 CNY true", first.get("seqNo") + " " + first.get("ContractNumber") + " " + first.get("AmountPayableAndReceivable")
                + " " + first.get("TransactionAmountInFigures") + " " + first.get("Currency") + " " + first.get("WhetherReceiptHasBeenReconciled"));
        // Bill 42's flags F1 and F3 find receipts 11 and 12 in flag order. With no journal for
        // bill 42, they count as not reconciled.
        assertEquals(List.of("11", "12"), result.get(42L).stream().map(j -> j.getString("receiptId")).collect(Collectors.toList()));
        JSONObject bill42 = result.get(42L).get(0);
        assertEquals("11 " + HOST + "/attachment/download.do?path=r/a.pdf false", bill42.get("receiptId") + " " + bill42.get("url") + " "
                + bill42.get("WhetherReceiptHasBeenReconciled"));
    }

    @Test
    void archiveSkipsTransferApplicationsAndUnknownTypes() {
        seedRecords("\"cas_exchangebill\": [{\"id\": 61, \"buybankcheckflag\": \"X\", \"feebankcheckflag\": \"F5\"}]");
        ElecBillArchiveService service = new ElecBillArchiveService();
        // Both the transfer application form and a plain cas_paybill yield null, not an empty map.
        assertNull(service.getBizBillTicketList("cas_transferapply_pageId=p1", Set.of(1L)));
        assertNull(service.getBizBillTicketList("cas_paybill", Set.of(1L)));
        // exchange bills merge their buy, sell and fee flags; receipt 15 has no file, so no url
        assertEquals("15 ", service.getBizBillTicketList("cas_exchangebill_pageId=p1", Set.of(61L)).get(61L).stream()
                .map(j -> j.get("receiptId") + " " + j.get("url")).collect(Collectors.joining()));
    }
}
