/*
 * Static factory that pairs an error code with its message; the private constructor prevents
 * instances.
 */
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 银企服务错误码
 */
public class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
