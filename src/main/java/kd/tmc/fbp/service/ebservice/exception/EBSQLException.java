/*
 * Business exception for failed bill state updates, built like EBBizNCException from an ErrorCode
 * and arguments.
 */
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 银企服务更新单据状态失败（更新条数不符）
 */
public class EBSQLException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EBSQLException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
