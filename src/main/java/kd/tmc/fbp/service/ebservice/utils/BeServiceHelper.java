/*
 * Translates gateway detail states into bank bill payment states.
 */
package kd.tmc.fbp.service.ebservice.utils;

import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;

/**
 * 银企服务帮助类
 */
public class BeServiceHelper {

    /**
     * 银企网关明细状态转换为单据支付状态：成功 TS，失败 TF，处理中 BP，其余（含未知）为未确认 NC
     */
    public static BeBillStatusEnum transferState(String ebStatus) {
        if (BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(ebStatus)) {
            return BeBillStatusEnum.TS;
        }
        if (BankReturnStatusEnum.BANK_FAIL.getValue().equals(ebStatus)) {
            return BeBillStatusEnum.TF;
        }
        if (BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)) {
            return BeBillStatusEnum.BP;
        }
        // Matching is exact and case-sensitive, so null, "SUCCESS" or any other state text ends up
        // here.
        return BeBillStatusEnum.NC;
    }
}
