/*
 * Gives each bank interface function its stored text code, "query" or "receipt", which getValue
 * returns.
 */
package kd.tmc.fbp.common.enums;

/**
 * 银企接口功能
 */
public enum BankFuncEnum {
    /** 余额及交易明细查询 */
    QUERY("query"),
    /** 电子回单 */
    RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
