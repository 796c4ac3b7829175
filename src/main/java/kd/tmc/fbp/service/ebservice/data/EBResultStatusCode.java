package kd.tmc.fbp.service.ebservice.data;

/**
 * 银企请求结果状态
 */
public enum EBResultStatusCode {
    /** 银行已受理并返回明细结果 */
    SUCCESS
}
