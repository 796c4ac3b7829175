/*
 * Checks the validators of two operations, renote on bank transaction details and enable on
 * cross-border transaction types, by running each operation on a batch of seeded records. Each
 * case compares the ids that succeeded with the sorted "pk:message" list of refusals, so every
 * record in the batch is accounted for.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;

class TransDetailValidatorsTest extends HostCase {

    private static List<String> refused(OperationResult result) {
        // Sorting makes the comparison independent of the order in which validators report.
        return result.getAllErrorOrValidateInfo().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).sorted().collect(Collectors.toList());
    }

    @Test
    void renoteNeedsAPendingDetailWithARefundBill() {
        // Only detail 1 is pending, names an existing pay bill and is unused. 2 is not pending, 3
        // has no refund source, 5 is claimed by notice N5 and 6 names the unknown bill PAY-7.
        // Detail 4 also lacks a source, but its company 200 has isrefundsourcecheck false, so it
        // gets the missing source bill message instead of the empty-source one.
        seed("{\"records\":{\"cas_paybill\":[{\"id\":9,\"billno\":\"PAY-9\"}],"
                + "\"bos_svc_sysparameter\":[{\"id\":8,\"fappid\":\"d2bb1733000000ac\",\"fviewtypeid\":\"0\",\"forgid\":200,\"fdata\":\"{\\\"isrefundsourcecheck\\\":false}\"}],"
                + "\"bei_transdetail\":["
                + "{\"id\":1,\"receredtype\":\"0\",\"company\":{\"id\":100},\"refundsource\":\"PAY-9\"},"
                + "{\"id\":2,\"receredtype\":\"1\",\"company\":{\"id\":100},\"refundsource\":\"PAY-9\"},"
                + "{\"id\":3,\"receredtype\":\"0\",\"company\":{\"id\":100},\"creditamount\":5},"
                + "{\"id\":4,\"receredtype\":\"0\",\"company\":{\"id\":200},\"creditamount\":5},"
                + "{\"id\":5,\"receredtype\":\"0\",\"company\":{\"id\":100},\"refundsource\":\"PAY-9\",\"claimnoticebillno\":\"N5\"},"
                + "{\"id\":6,\"receredtype\":\"0\",\"company\":{\"id\":100},\"refundsource\":\"PAY-7\"}]}}");
        OperationResult result = OperationServiceHelper.executeOperate("renote", "bei_transdetail", new Object[]{1L, 2L, 3L, 4L, 5L, 6L}, OperateOption.create());
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("2:请选择待确认的流水进行退票处理。", "3:不可选择退票来源为空的流水进行退票处理。",
                "4:您选择的退票流水找不到对应的退票源单，确认退票失败。", "5:当前所选流水已被通知认领使用，不能进行退票处理。",
                "6:您选择的退票流水找不到对应的退票源单，确认退票失败。"), refused(result));
    }

    @Test
    void crossTranTypeMayNotBeEnabledTwice() {
        // 1 is enabled and 2 repeats its name, bank category and country; 3 and 4 repeat each
        // other with no country; 5 differs only in bank category.
        seed("{\"records\":{\"bei_crosstrantype\":["
                + "{\"id\":1,\"number\":\"CT01\",\"name\":\"Wire\",\"bankcate\":{\"id\":5},\"bdcountry\":{\"id\":86},\"enable\":\"1\"},"
                + "{\"id\":2,\"number\":\"CT02\",\"name\":\"Wire\",\"bankcate\":{\"id\":5},\"bdcountry\":{\"id\":86}},"
                + "{\"id\":3,\"number\":\"CT03\",\"name\":\"Fee\",\"bankcate\":{\"id\":5}},"
                + "{\"id\":4,\"number\":\"CT04\",\"name\":\"Fee\",\"bankcate\":{\"id\":5}},"
                + "{\"id\":5,\"number\":\"CT05\",\"name\":\"Wire\",\"bankcate\":{\"id\":6},\"bdcountry\":{\"id\":86}}]}}");
        OperationResult result = OperationServiceHelper.executeOperate("enable", "bei_crosstrantype", new Object[]{1L, 2L, 3L, 4L, 5L}, OperateOption.create());
        // 1 counts as a success although it was already enabled; of 3 and 4, enabled together, the
        // first one wins.
        assertEquals(List.of(1L, 3L, 5L), result.getSuccessPkIds());
        assertEquals(List.of("2:启用失败，存在相同的跨境交易类型数据（名称+银行类别+国家地区），编码为CT02，请检查。",
                "4:启用失败，存在相同的跨境交易类型数据（名称+银行类别+国家地区），编码为CT04，请检查。"), refused(result));
        // the enable is kept, so 3 now stands against 4 alone
        assertEquals("1", DataStore.find("bei_crosstrantype", 3L).getString("enable"));
        result = OperationServiceHelper.executeOperate("enable", "bei_crosstrantype", new Object[]{4L}, OperateOption.create());
        assertEquals(List.of(), result.getSuccessPkIds());
    }
}
