/*
 * Receipt matching mode codes: "1" matches on receipt number, and "2" applies matching rules.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单匹配方式
 */
public enum ReceiptMatchTypeEnum {
    /** 按回单号精确匹配 */
    ACCURATE("1"),
    /** 按匹配规则匹配 */
    PARSE("2");

    private final String value;

    ReceiptMatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
