/*
 * Write-off state codes for details; only the initial unwritten-off state "0" is defined.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细核销状态
 */
public enum WriteOffStatusEnum {
    /** 未核销 */
    INIT("0");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
