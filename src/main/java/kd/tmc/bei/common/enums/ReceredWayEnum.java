/*
 * Posting-way codes for details; only manual linking, "handmatch", is defined.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细入账方式
 */
public enum ReceredWayEnum {
    /** 手工关联 */
    HANDMATCH("handmatch");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
