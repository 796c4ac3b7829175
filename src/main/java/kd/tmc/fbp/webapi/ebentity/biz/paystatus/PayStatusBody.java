/*
 * Request body for a pay status change, holding a total count and the list of detail rows, both
 * filled in only through setters.
 */
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

import java.util.List;

/**
 * 支付状态修改请求体
 */
public class PayStatusBody {

    private int totalCount;

    private List<PayStatusDetail> details;

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setDetails(List<PayStatusDetail> details) {
        this.details = details;
    }
}
