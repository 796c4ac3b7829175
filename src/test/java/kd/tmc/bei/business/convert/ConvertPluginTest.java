/*
 * Exercises the conversions from bank transaction details to receiving, paying and transfer bills.
 * Two tests run the launcher's convert form on a JSON data file and read the saved targets back
 * from DataStore. One test pushes loaded details through BeiBotpHelper with the rule id of the
 * pushandsave operation. The last calls TransDetail2BillConvertPlugin.afterConvert by hand on a
 * bill built in the test. All but the last share the three bank accounts from detail: 11 and 12
 * differ in iselecpayment, and 21 carries number 8001, which the transfer test uses as a
 * counterparty.
 */
package kd.tmc.bei.business.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.host.DataStore;
import kd.bos.host.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.common.helper.BeiBotpHelper;

class ConvertPluginTest extends HostCase {

    /**
     * JUnit gives each test its own temporary directory, so the data file written by convert does
     * not carry over from one test to the next.
     */
    @TempDir
    Path dir;

    /** Seeds the data and runs the launcher's convert form; answers the saved targets. */
    private List<DynamicObject> convert(String data, String source, String target, String ids) throws Exception {
        Path file = dir.resolve("data.json");
        // The entity arrays are wrapped in a records object, so data must be a comma-separated
        // list of quoted entity names with their arrays, as detail and its callers build.
        Files.writeString(file, "{\"records\":{" + data + "}}");
        // ids is passed on as given: the merge test uses all, and the transfer test a comma list
        // of detail ids.
        Launcher.main(new String[]{file.toString(), "convert", source, target, ids});
        // The tests index this list, so they rely on the order in which DataStore answers the
        // stored targets.
        return DataStore.all(target);
    }

    private static String detail(String entity, String rows) {
        // Account 11 has electronic payment off and account 12 has it on; account 21 has no such
        // flag and is the only one with an 8001 number.
        return "\"bd_accountbanks\":[{\"id\":11,\"bankaccountnumber\":\"6001\",\"iselecpayment\":\"0\"},"
                + "{\"id\":12,\"bankaccountnumber\":\"6002\",\"iselecpayment\":\"1\"},{\"id\":21,\"bankaccountnumber\":\"8001\"}],"
                + "\"" + entity + "\":[" + rows + "]";
    }

    @Test
    void mergedBillCarriesSourceFlagsAndOneCheckRowPerNewFlag() throws Exception {
        // The reused %1$d ties bill number, credit amount and day to the id, so row 3 becomes bill
        // D3 with credit 3 on the third of the month; only the counterparty number and the check
        // flag vary.
        String row = "{\"id\":%d,\"billno\":\"D%1$d\",\"accountbank\":{\"id\":11},\"oppbanknumber\":\"%s\",\"creditamount\":%1$d,"
                + "\"bizdate\":\"2024-03-0%1$d\",\"bankcheckflag\":\"%s\"}";
        // Rows 1 to 4 share account 11 and counterparty 7001, while row 5 has 7009; row 2 has an
        // empty flag, and rows 3 and 4 carry b and B, which differ only in case.
        List<DynamicObject> bills = convert(detail("bei_transdetail", String.format(row, 1, "7001", "A") + "," + String.format(row, 2, "7001", "")
                + "," + String.format(row, 3, "7001", "b") + "," + String.format(row, 4, "7001", "B") + "," + String.format(row, 5, "7009", "C")),
                "bei_transdetail", "cas_recbill", "all");
        // The four rows with counterparty 7001 merge into one bill, and row 5 makes a second one.
        assertEquals(2, bills.size());
        DynamicObject merged = bills.get(0);
        // The merged flags are joined with commas in row order; the empty flag of row 2 is
        // dropped, and b and B are both kept.
        assertEquals("A,b,B", merged.getString("bankcheckflag"));
        assertEquals("A,b,B", merged.getString("bankcheckflag_tag"));
        List<DynamicObject> checkRows = merged.getDynamicObjectCollection("bankcheckentity");
        // Check rows are expected only for A and b, so B, which matches b apart from case, gets no
        // row of its own.
        assertEquals(List.of("A", "b"), checkRows.stream().map(r -> r.getString("ebankcheckflag")).collect(Collectors.toList()));
        // The second check row copies detail 3: its id, bill number, business day and credit
        // amount.
        assertEquals(3L, checkRows.get(1).getLong("edetailid"));
        assertEquals("D3", checkRows.get(1).getString("ebillno"));
        assertEquals("2024-03-03", new java.text.SimpleDateFormat("yyyy-MM-dd").format(checkRows.get(1).getDate("ebizdate")));
        assertEquals(3, checkRows.get(1).getInt("ecreditamount"));
        // The merged bill still holds one entry for each of the four source details, including the
        // one without a flag.
        assertEquals(4, merged.getDynamicObjectCollection("entry").size());
        assertEquals("C", bills.get(1).getString("bankcheckflag"));
    }

    @Test
    void pushedPayBillGetsDigitalSettleTypeOnlyForElectronicPaymentAccounts() {
        // Pay details carry a debit of 5, and %1$d again ties the day to the id.
        String row = "{\"id\":%d,\"accountbank\":{\"id\":%d},\"oppbanknumber\":\"%s\",\"debitamount\":5,\"bizdate\":\"2024-03-0%1$d\"}";
        // Detail 1 books on account 12, which has electronic payment on. Details 2 and 3 book on
        // account 11, which has it off, and detail 2's counterparty 6002 is account 12's number.
        // Settlement type 501 is disabled, 502 is enabled with type 15, and 503 has another type.
        seed("{\"records\":{" + detail("bei_intelpay", String.format(row, 1, 12, "7001") + "," + String.format(row, 2, 11, "6002")
                + "," + String.format(row, 3, 11, "7003")) + ",\"bd_settlementtype\":[{\"id\":501,\"settlementtype\":\"15\",\"enable\":\"0\"},"
                + "{\"id\":502,\"settlementtype\":\"15\",\"enable\":\"1\"},{\"id\":503,\"settlementtype\":\"1\",\"enable\":\"1\"}]}}");
        DynamicObject[] details = BusinessDataServiceHelper.load(new Object[]{1L, 2L, 3L}, EntityMetadataCache.getDataEntityType("bei_intelpay"));
        // The rule id is read from the parameter map of the pushandsave operation in the
        // bei_intelpay metadata, so the push follows whatever rule that operation names.
        DynamicObject[] bills = BeiBotpHelper.push(details, "cas_paybill", (String) ((Map<?, ?>) EntityMetadataCache.getDataEntityOperate("bei_intelpay", "pushandsave").get("parameter")).get("ruleid"));
        assertEquals(3, bills.length);
        // The disabled type 501 is passed over for the enabled 502.
        assertEquals(502L, bills[0].getDynamicObject("settletype").getPkValue());
        // Detail 2's own account has the flag off, yet the bill still gets 502, so a counterparty
        // that is the electronic-payment account 12 is enough.
        assertEquals(502L, bills[1].getDynamicObject("settletype").getPkValue());
        // Detail 3 has neither its own account nor a known counterparty with the flag on, so it
        // gets no settlement type.
        assertNull(bills[2].get("settletype"));
        // The bill's book date is taken from the detail's business date.
        assertEquals(details[2].getDate("bizdate"), bills[2].getDate("bookdate"));
        // The push answers the bills without saving them, so no cas_paybill record is stored.
        assertEquals(0, DataStore.all("cas_paybill").size());
    }

    @Test
    void transferBillGetsPayFlagAndCounterpartyAsSubAccount() throws Exception {
        String row = "{\"id\":%d,\"accountbank\":{\"id\":11},\"oppbanknumber\":\"%s\",\"creditamount\":5}";
        // Detail 1's counterparty 8001 is account 21's number, and 9999 matches no account;
        // payment identifies 601 and 602 are both enabled, with types 2 and 1.
        List<DynamicObject> bills = convert(detail("bei_intelrec", String.format(row, 1, "8001") + "," + String.format(row, 2, "9999"))
                + ",\"cas_paymentidentify\":[{\"id\":601,\"type\":\"2\",\"enable\":\"1\"},{\"id\":602,\"type\":\"1\",\"enable\":\"1\"}]",
                "bei_intelrec", "fca_transupbill", "1,2");
        // The pay flag is the identify with type 1, which is 602.
        assertEquals(602L, bills.get(0).getDynamicObject("payflag").getPkValue());
        // The counterparty number 8001 is resolved to account 21 and set as the sub-account of the
        // first entry.
        assertEquals(21L, bills.get(0).getDynamicObjectCollection("entrys").get(0).getDynamicObject("subacct").getPkValue());
        assertNull(bills.get(1).getDynamicObjectCollection("entrys").get(0).get("subacct"));
        // The tracker links the converted bill back to its single source detail, id 1.
        Map<String, ? extends Set<Long>> sources = BFTrackerServiceHelper.findSourceBills("fca_transupbill", new Long[]{(Long) bills.get(0).getPkValue()});
        assertEquals(Map.of("bei_intelrec", Set.of(1L)), sources);
    }

    @Test
    void billOfDetailDeletedSinceIsLeftAsConverted() {
        // Only the pay identify and account 21 are seeded, so no bei_intelrec record exists for
        // the bill's source id 1.
        seed("{\"records\":{\"cas_paymentidentify\":[{\"id\":602,\"type\":\"1\",\"enable\":\"1\"}],"
                + "\"bd_accountbanks\":[{\"id\":21,\"bankaccountnumber\":\"8001\"}]}}");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fca_transupbill");
        bill.set("sourcebillid", 1L);
        bill.getDynamicObjectCollection("entrys").addNew();
        // afterConvert runs here without a convert, so the target set and the target type are
        // supplied by hand.
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add("fca_transupbill", new ExtendedDataEntity(bill));
        TransDetail2BillConvertPlugin plugin = new TransDetail2BillConvertPlugin();
        plugin.setTgtMainType(EntityMetadataCache.getDataEntityType("fca_transupbill"));
        plugin.afterConvert(new AfterConvertEventArgs(set, Map.of()));
        // With the source detail absent, neither the pay flag nor the sub-account is filled,
        // although 602 and account 21 both exist.
        assertNull(bill.get("payflag"));
        assertNull(bill.getDynamicObjectCollection("entrys").get(0).get("subacct"));
    }
}
