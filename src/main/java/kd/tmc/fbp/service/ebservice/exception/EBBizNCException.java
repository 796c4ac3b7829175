/*
 * Business exception raised with an ErrorCode and message arguments, which go unchanged to
 * KDBizException.
 */
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 银企服务业务异常
 */
public class EBBizNCException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EBBizNCException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
