/*
 * Confirmation state codes of a transaction detail, "0" to "3": pending, confirmed, partly
 * confirmed, not required.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细确认状态
 */
public enum ReceredTypeEnum {
    /** 待确认 */
    UNRECERED("0"),
    /** 已确认 */
    RECERED("1"),
    /** 部分确认 */
    PARTCONFIRM("2"),
    /** 无需确认 */
    NONEEDCONFIRM("3");

    private final String value;

    ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
