/*
 * Debit/credit direction codes; only debit is defined, stored as string "1".
 */
package kd.tmc.bei.common.enums;

/**
 * 借贷方向
 */
public enum BalanceDirectionEnum {
    /** 借 */
    DEBIT("1");

    private final String value;

    BalanceDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
