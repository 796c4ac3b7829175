/*
 * Execution-way codes for query tasks; only scheduled runs, stored as "schedule", are defined.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询任务执行方式
 */
public enum ExecuteWayEnum {
    /** 调度执行 */
    SCHEDULE("schedule");

    private final String value;

    ExecuteWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
