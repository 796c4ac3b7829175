/*
 * Merge state codes for claim notices; only the unmerged state "0" is defined.
 */
package kd.tmc.bei.common.enums;

/**
 * 认领通知单合并状态
 */
public enum MergeStatusEnum {
    /** 未合并 */
    UNMARGE("0");

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
