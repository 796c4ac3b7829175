/*
 * Maps the accounted and confirming states of a transaction detail to their stored codes, "1" and
 * "4".
 */
package kd.tmc.fbp.common.enums;

/**
 * 交易明细入账状态
 */
public enum ReceredtypeEnum {
    /** 已入账 */
    ACCOUNTED("1"),
    /** 入账处理中 */
    CONFIRMING("4");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
