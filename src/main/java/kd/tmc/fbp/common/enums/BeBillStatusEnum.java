/*
 * Lists the payment states of a bank bill, each stored as its own two-letter code;
 * BeServiceHelper.transferState maps gateway detail states onto TS, TF, BP or NC.
 */
package kd.tmc.fbp.common.enums;

/**
 * 银企单据支付状态
 */
public enum BeBillStatusEnum {
    /** 待提交 */
    OP("OP"),
    /** 已提交银行 */
    OS("OS"),
    /** 银行处理中 */
    BP("BP"),
    /** 未确认 */
    NC("NC"),
    /** 部分成功 */
    PS("PS"),
    /** 交易成功 */
    TS("TS"),
    /** 交易失败 */
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
