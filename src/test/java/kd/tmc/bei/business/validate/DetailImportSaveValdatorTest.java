/*
 * Checks the save validation of imported bank transaction details on the bei_betransdetail_imp
 * form. Every case seeds BASE, optionally widened through its %s slot with system parameters or
 * period data, runs the save operation and inspects the returned errors as "pk:message" strings or
 * the stored records. The seeded records 50 and 51 share detail id D50, so any new row with D50 is
 * a duplicate. A refused row does not stop the others in the same save from being stored.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;

class DetailImportSaveValdatorTest extends HostCase {

    /** Account 1 plain CNY (given by id), 2 virtual, 3 bank interface, 4 in settlement centre 9; company 100. */
    private static final String BASE = "{\"records\":{\"bd_currency\":[{\"id\":1,\"number\":\"CNY\"}],\"bd_accountbanks\":["
            + "{\"id\":1,\"bankaccountnumber\":\"A1\",\"bank\":{\"id\":7},\"company\":{\"id\":100},\"currency\":[{\"fbasedataid\":{\"id\":1}}]},"
            + "{\"id\":2,\"bankaccountnumber\":\"A2\",\"isvirtual\":true,\"bank\":{\"id\":7},\"company\":{\"id\":100},\"currency\":[{\"fbasedataid\":{\"id\":1,\"number\":\"CNY\"}}]},"
            + "{\"id\":3,\"bankaccountnumber\":\"A3\",\"issetbankinterface\":true,\"bank\":{\"id\":7},\"company\":{\"id\":100},\"currency\":[{\"fbasedataid\":{\"id\":1,\"number\":\"CNY\"}}],"
            + "\"entry\":[{\"e_enable\":\"1\",\"e_bankfunction\":\"query\",\"e_predictopendate\":\"2024-03-10\"}]},"
            + "{\"id\":4,\"bankaccountnumber\":\"A4\",\"bank\":{\"id\":9},\"company\":{\"id\":100},\"currency\":[{\"fbasedataid\":{\"id\":1,\"number\":\"CNY\"}}]}],"
            + "\"ifm_settcentersetting\":[{\"id\":1,\"settlecenter\":{\"id\":9}}],"
            + "\"ifm_inneraccountinit\":[{\"id\":1,\"isinit\":\"1\",\"inneraccount\":{\"id\":4,\"number\":\"A4\"},\"amountdate\":\"2024-03-01\"}],"
            + "\"bei_betransdetail_imp\":[{\"id\":50,\"detailid\":\"D50\",\"receredtype\":\"1\",\"claimnoticebillno\":\"N1\",\"ismatchereceipt\":true,"
            + "\"accountbank\":{\"id\":1,\"bankaccountnumber\":\"A1\"},\"currency\":{\"id\":1,\"number\":\"CNY\"},\"bizdate\":\"2024-02-01\",\"creditamount\":5},"
            + "{\"id\":51,\"detailid\":\"D50\"}]%s}}";

    /**
     * Builds an unsaved import row; the account number is "A" plus the id, matching BASE, and
     * amounts is a raw JSON fragment such as "\"creditamount\":10" spliced into the object.
     */
    private static DynamicObject row(String detailId, long account, String bizdate, String amounts) {
        return DataStore.fromJson(JSON.parseObject("{\"detailid\":\"" + detailId + "\",\"accountbank\":{\"id\":" + account + ",\"bankaccountnumber\":\"A" + account
                + "\"},\"currency\":{\"id\":1,\"number\":\"CNY\"},\"bizdate\":\"" + bizdate + "\"," + amounts + "}"), new DynamicObjectType("bei_betransdetail_imp"));
    }

    private static List<String> save(String extra, DynamicObject... rows) {
        // Resets before seeding so a test can call save more than once and each run starts from
        // BASE alone.
        kd.bos.host.Host.reset();
        seed(String.format(BASE, extra));
        OperationResult result = OperationServiceHelper.executeOperate("save", "bei_betransdetail_imp", rows, OperateOption.create());
        return result.getAllErrorOrValidateInfo().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.toList());
    }

    @Test
    void goodRowsAreSavedBesideARefusedOne() {
        // D50 collides with the seeded records and is refused; D1 (credit 10) and D2 (debit 3)
        // pass.
        List<String> errors = save("", row("D1", 1, "2024-02-01", "\"creditamount\":10"), row("D50", 1, "2024-02-01", "\"creditamount\":1"),
                row("D2", 1, "2024-02-01", "\"debitamount\":3"));
        assertEquals(1, errors.size());
        // Seeded records 50 and 51 come first, then the new rows in the order given, without the
        // refused D50.
        assertEquals(List.of("D50", "D50", "D1", "D2"), DataStore.all("bei_betransdetail_imp").stream().map(d -> d.getString("detailid")).collect(Collectors.toList()));
    }

    @Test
    void storedRowStatesAndDuplicatesRefuseTheOverwrite() {
        seed(String.format(BASE, ""));
        // Saving stored record 50 by pk runs the checks against its own state: receredtype 1,
        // claim notice N1, the matched receipt flag, and record 51 sharing its detail id D50; all
        // four must show up in the joined messages.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bei_betransdetail_imp", new Object[]{50L}, OperateOption.create());
        String messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
        assertTrue(messages.contains("已确认") && messages.contains("收款认领通知") && messages.contains("已匹配电子回单") && messages.contains("D50"), messages);
    }

    @Test
    void newRowRules() {
        // Each row breaks one rule: D50 is a duplicate, D4 has both credit and debit, D3 uses USD,
        // which account 1 does not hold, D5 is on virtual account 2, and D6 alone has a sort
        // number.
        DynamicObject usd = row("D3", 1, "2024-02-01", "\"creditamount\":1");
        usd.set("currency", DataStore.fromJson(JSON.parseObject("{\"id\":2,\"number\":\"USD\"}"), new DynamicObjectType("bd_currency")));
        DynamicObject sorted = row("D6", 1, "2024-02-01", "\"creditamount\":1,\"sortno\":1");
        List<String> errors = save("", row("D50", 1, "2024-02-01", "\"creditamount\":1"), row("D4", 1, "2024-02-01", "\"creditamount\":1,\"debitamount\":1"),
                usd, row("D5", 2, "2024-02-01", "\"creditamount\":1"), sorted);
        String all = String.join("|", errors);
        assertTrue(all.contains("相同流水号“D50”") && all.contains("收付款金额不合法") && all.contains("币种在对应银行账户中不存在")
                && all.contains("虚拟银行") && all.contains("部分填写了排序号"), all);
    }

    @Test
    void interfaceAccountsOnlyBeforeThePredictedOpenDate() {
        // Parameters bei008 and bei015 are set for company 100, the owner of interface account 3,
        // whose query entry predicts opening on 2024-03-10.
        String bei008 = ",\"bos_svc_sysparameter\":[{\"id\":1,\"fappid\":\"bei\",\"fviewtypeid\":\"08\",\"forgid\":100,\"fdata\":\"{\\\"bei008\\\":true,\\\"bei015\\\":true}\"}]";
        // With those parameters, one of the two rows, dated on that day and one day before, is
        // refused.
        assertEquals(1, save(bei008, row("D7", 3, "2024-03-10", "\"creditamount\":1"), row("D8", 3, "2024-03-09", "\"creditamount\":1")).size());
        // Without the parameters, even the row from the day before is refused with the
        // interface-opened message.
        assertTrue(save("", row("D9", 3, "2024-03-09", "\"creditamount\":1")).get(0).contains("已开通银企接口"));
    }

    @Test
    void settlementCentreAccountsOnlyBeforeTheirInitDate() {
        // Account 4 is at settlement centre bank 9 and its inner account was initialised with
        // amount date 2024-03-01; of the rows dated on that day and the day before, exactly one is
        // refused.
        assertEquals(1, save("", row("D10", 4, "2024-03-01", "\"creditamount\":1"), row("D11", 4, "2024-02-28", "\"creditamount\":1")).size());
    }

    @Test
    void closedPeriodRefusesTheRow() {
        // Company 100's cash period type 30 has period 32, February 2024, checked out with status
        // 3, so only the row dated in February is refused and the message names the period.
        String periods = ",\"cas_cashmgtinit\":[{\"id\":1,\"org\":{\"id\":100},\"periodtype\":{\"id\":30}}],"
                + "\"bd_periodoutline_tree\":[{\"id\":31,\"group\":{\"id\":30},\"outlinebegindate\":\"2024-01-01\",\"outlineenddate\":\"2024-12-31\"}],"
                + "\"bd_period\":[{\"id\":32,\"name\":\"2024-02\",\"periodoutline\":{\"id\":31},\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}],"
                + "\"cas_finalcheckout\":[{\"id\":33,\"org\":{\"id\":100},\"period\":{\"id\":32},\"checkoutstatus\":\"3\"}]";
        List<String> errors = save(periods, row("D12", 1, "2024-02-10", "\"creditamount\":1"), row("D13", 1, "2024-03-10", "\"creditamount\":1"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("【2024-02】已结账"), errors.get(0));
    }
}
