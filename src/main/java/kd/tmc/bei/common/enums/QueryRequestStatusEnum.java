/*
 * String states of a query request; QueryRequestRecordHelper treats nostart and querying as live,
 * and sets fail or cancel.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询请求状态
 */
public enum QueryRequestStatusEnum {
    /** 未开始 */
    NOSTART("nostart"),
    /** 查询中 */
    QUERYING("querying"),
    /** 失败（超时未完成） */
    FAIL("fail"),
    /** 已取消（相同请求仍在执行） */
    CANCEL("cancel");

    private final String value;

    QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
