/*
 * Lists the detail states the gateway returns, as lower-case text; BeServiceHelper.transferState
 * compares against these values exactly.
 */
package kd.tmc.fbp.service.ebservice.enums;

/**
 * 银企网关返回的明细交易状态
 */
public enum BankReturnStatusEnum {
    /** 银行交易成功 */
    BANK_SUCCESS("success"),
    /** 银行交易失败 */
    BANK_FAIL("fail"),
    /** 银行处理中 */
    BANK_PROCESSING("processing");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
