/*
 * Reuses PayRequestBuilder's request building and changes only the business type. The sub business
 * type is always null for this builder.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 境外（跨境）付款请求：业务类型 oversea_pay，无子业务类型
 */
public class OverseaPayRequestBuilder extends PayRequestBuilder {

    public OverseaPayRequestBuilder(IEBRequestDataSource dataSource, boolean isAgentPay) {
        super(null, dataSource, isAgentPay);
    }

    @Override
    protected String getBizType() {
        return "oversea_pay";
    }
}
