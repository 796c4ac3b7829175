/*
 * Immutable result pair built only through success(), which carries the success code and a null
 * message, or error(msg), which carries the error code. The private constructor limits creation to
 * these two factories.
 */
package kd.tmc.bei.common.bean;

import kd.tmc.bei.common.enums.ResultCodeEnum;

/**
 * 服务处理结果：结果编码与结果信息
 */
public class BaseResult<T> {

    private final String resultCode;

    private final String resultMsg;

    private BaseResult(String resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public static <T> BaseResult<T> success() {
        return new BaseResult<>(ResultCodeEnum.SUCCESS.getCode(), null);
    }

    public static <T> BaseResult<T> error(String resultMsg) {
        return new BaseResult<>(ResultCodeEnum.ERROR.getCode(), resultMsg);
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
