/*
 * HTTP-style result codes, "200" for success and "500" for error, read by BaseResult's factories.
 */
package kd.tmc.bei.common.enums;

/**
 * 结果编码
 */
public enum ResultCodeEnum {
    /** 成功 */
    SUCCESS("200"),
    /** 失败 */
    ERROR("500");

    private final String code;

    ResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
