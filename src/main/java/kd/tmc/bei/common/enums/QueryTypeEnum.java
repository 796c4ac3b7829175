/*
 * Query request kinds, balance or transaction detail, each stored as a lowercase string.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询请求类型
 */
public enum QueryTypeEnum {
    /** 余额 */
    BALANCE("balance"),
    /** 交易明细 */
    TRANSDETAIL("transdetail");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
