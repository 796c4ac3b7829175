/*
 * Claim workflow status codes, stored as strings "1" to "3" in the order waiting, claimed,
 * confirmed.
 */
package kd.tmc.bei.common.enums;

/**
 * 认领状态
 */
public enum ClaimStatusEnum {
    /** 待认领 */
    WAIT("1"),
    /** 已认领（待确认） */
    CLAIMED("2"),
    /** 已确认 */
    SURE("3");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
