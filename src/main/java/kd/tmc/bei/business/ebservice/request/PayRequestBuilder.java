/*
 * Builds the gateway payment request from an IEBRequestDataSource. The batch header, account and
 * currency come from the data source, and the count and total are derived from its payment
 * details. Subclasses change the business type by overriding getBizType.
 */
package kd.tmc.bei.business.ebservice.request;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 境内付款请求：业务类型 pay，按子业务类型（如工资代发 pay_for_salary）发送
 */
public class PayRequestBuilder implements IEBRequestBuilder {

    protected final IEBRequestDataSource dataSource;

    private final String subBizType;

    private final boolean isAgentPay;

    /**
     * @param isAgentPay 是否银行代发（批量代发给个人/单位）
     */
    public PayRequestBuilder(String subBizType, IEBRequestDataSource dataSource, boolean isAgentPay) {
        this.subBizType = subBizType;
        this.dataSource = dataSource;
        this.isAgentPay = isAgentPay;
    }

    /**
     * Hook for subclasses, called once per buildRequest.
     */
    protected String getBizType() {
        return "pay";
    }

    @Override
    public JSONObject buildRequest() {
        List<PayDetail> details = dataSource.getPayDetail();
        // Each detail amount is parsed as a BigDecimal and summed. For example, "100.50" and "20"
        // give 120.50. An empty list gives 0, and a non-numeric amount throws.
        BigDecimal totalAmount = details.stream().map(d -> new BigDecimal(d.getAmount())).reduce(BigDecimal.ZERO, BigDecimal::add);
        JSONObject request = new JSONObject();
        request.put("bizType", getBizType());
        request.put("subBizType", subBizType);
        request.put("agentPay", isAgentPay);
        request.put("batchSeqID", dataSource.getBatchSeqId());
        request.put("batchBizNo", dataSource.getBatchBizNo());
        request.put("accNo", dataSource.getAcctNo());
        request.put("currency", dataSource.getCurrency());
        request.put("totalCount", details.size());
        // toPlainString keeps the total out of exponent notation.
        request.put("totalAmount", totalAmount.toPlainString());
        // The detail objects themselves are put into the request and serialized with it.
        request.put("details", details);
        return request;
    }
}
