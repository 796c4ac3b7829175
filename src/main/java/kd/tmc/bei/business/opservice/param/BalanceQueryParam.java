/*
 * Immutable holder of a balance query's account number, date range and currency.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

/**
 * 余额查询参数
 */
public class BalanceQueryParam {

    private final String accNo;

    private final Date beginDate;

    private final Date endDate;

    private final String currency;

    /**
     * There are no checks, so null or reversed dates are stored as given.
     */
    public BalanceQueryParam(String accNo, Date beginDate, Date endDate, String currency) {
        this.accNo = accNo;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.currency = currency;
    }

    public String getAccNo() {
        return accNo;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getCurrency() {
        return currency;
    }
}
