/*
 * Supplies one payment batch to the request builders. PayRequestBuilder reads the batch ids, payer
 * account, currency and details from it. getUpdateBody serves the separate manual status update.
 */
package kd.tmc.bei.business.ebservice.request.datasource;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 银企请求数据源：付款批次的付款账户、币别及付款明细
 */
public interface IEBRequestDataSource {

    String getBatchSeqId();

    String getBatchBizNo();

    String getAcctNo();

    String getCurrency();

    List<PayDetail> getPayDetail();

    /** 手工修改支付状态的请求体：分录 id -> 新状态 */
    PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap);
}
