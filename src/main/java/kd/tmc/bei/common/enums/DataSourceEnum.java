/*
 * Data origin codes: "bank" for interface download and "import" for file import.
 */
package kd.tmc.bei.common.enums;

/**
 * 数据来源
 */
public enum DataSourceEnum {
    /** 银企接口下载 */
    FROMBANK("bank"),
    /** 文件导入 */
    IMPORT("import");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
