/*
 * Sends a named service request to the bank gateway through a dispatched business service, logs
 * both the request and the response, and checks the response code.
 */
package kd.tmc.fbp.service.ebservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 银企网关客户端：按服务名向银行网关发送 JSON 请求，返回 JSON 应答。
 * 应答格式 {"code": "0" 成功或错误码, "message": 错误信息, "data": 业务数据}
 */
public class EBGatewayClient {

    private static final Log logger = LogFactory.getLog(EBGatewayClient.class);

    public static final String SUCCESS = "0";

    public static JSONObject send(String service, JSONObject request) {
        logger.info("bank gateway request {}: {}", service, request);
        // The request travels as JSON text, and the reply is turned into text with String.valueOf
        // and parsed back.
        Object response = DispatchServiceHelper.invokeBizService("tmc", "ebg", "bankGatewayService", "send",
                service, request.toJSONString());
        logger.info("bank gateway response {}: {}", service, response);
        return JSON.parseObject(String.valueOf(response));
    }

    public static boolean isSuccess(JSONObject response) {
        // Null-safe; getString renders a numeric 0 as "0", so a numeric code matches too.
        return response != null && SUCCESS.equals(response.getString("code"));
    }
}
