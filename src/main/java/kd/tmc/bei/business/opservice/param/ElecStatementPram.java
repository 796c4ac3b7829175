/*
 * Immutable input for a statement download: the bank account object plus the period start and end.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子对账单下载参数：银行账户及对账期间
 */
public class ElecStatementPram {

    /**
     * The fields are final, but the DynamicObject and Dates are mutable objects shared with the
     * caller.
     */
    private final DynamicObject accountBank;

    private final Date startDate;

    private final Date endDate;

    public ElecStatementPram(DynamicObject accountBank, Date startDate, Date endDate) {
        this.accountBank = accountBank;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
