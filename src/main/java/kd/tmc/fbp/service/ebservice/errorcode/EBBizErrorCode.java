/*
 * Builds error codes for bank service failures, each with a localized message; every call creates
 * a new ErrorCode.
 */
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 银企业务错误码
 */
public class EBBizErrorCode {

    /** 网关应答的处理前失败码 */
    public static final String PRE_PROCESS_FAIL_CODE = "PRE_PROCESS_FAIL";

    /**
     * These are instance methods, so callers need an EBBizErrorCode object.
     */
    public ErrorCode UPDATE_SQL_EXCEPTION() {
        return ErrorCodeUtils.create("UPDATE_SQL_EXCEPTION", ResManager.loadKDString("单据状态已变更，请刷新后重试。", "EBBizErrorCode_1", "tmc-fbp-mservice"));
    }

    /** 处理前失败，参数为 ":" 加明细失败原因（明细号 -> 原因）的 JSON */
    public ErrorCode PRE_PROCESS_FAIL() {
        // Uses the shared constant, so callers can compare a code against PRE_PROCESS_FAIL_CODE;
        // the %s is filled from the argument given with the code.
        return ErrorCodeUtils.create(PRE_PROCESS_FAIL_CODE, ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice"));
    }

    /** 银行处理结果未知，参数为原因 */
    public ErrorCode RESULT_UNKNOWN() {
        return ErrorCodeUtils.create("RESULT_UNKNOWN", ResManager.loadKDString("付款结果未知，请勿重复付款：%s", "EBBizErrorCode_6", "tmc-fbp-mservice"));
    }
}
