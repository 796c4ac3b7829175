/*
 * Contract for turning a request's data into a gateway JSON message.
 */
package kd.tmc.fbp.service.ebservice.request;

import com.alibaba.fastjson.JSONObject;

/**
 * 银企请求构建器：把请求数据源转换为银企网关的请求报文
 */
public interface IEBRequestBuilder {

    JSONObject buildRequest();
}
