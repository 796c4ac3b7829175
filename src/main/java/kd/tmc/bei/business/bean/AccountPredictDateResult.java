/*
 * Computes, per bank account, how a query range relates to the predicted opening date of a bank
 * function. The constructor derives both flags once, and the getters only read them.
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行账户按银企接口功能预计开通日期计算的结果（按天比较）：
 * 无预计开通日期或不晚于开始日期，区间全部走接口；开始日期之后且不晚于结束日期，变更(change)为从预计开通日期起；
 * 晚于结束日期，区间全部在开通前，允许(permit)手工处理，不走接口
 */
public class AccountPredictDateResult {

    private final DynamicObject accountBank;

    private final Date predictDate;

    private final boolean change;

    private final boolean permit;

    public AccountPredictDateResult(DynamicObject accountBank, Date predictDate, Date beginDate, Date endDate) {
        this.accountBank = accountBank;
        // The predicted date, begin date and end date all pass through the same getDataFormat(…,
        // true) call, so they are compared in the same form.
        this.predictDate = predictDate == null ? null : DateUtils.getDataFormat(predictDate, true);
        // A null predicted date, or one on or before the begin date, leaves both flags false. For
        // a range running from the 1st to the 31st, a predicted date of the 10th gives change, and
        // one falling in the next month gives permit.
        boolean afterBegin = this.predictDate != null && this.predictDate.after(DateUtils.getDataFormat(beginDate, true));
        this.permit = afterBegin && this.predictDate.after(DateUtils.getDataFormat(endDate, true));
        // change and permit are never both true.
        this.change = afterBegin && !permit;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public Long getAccountId() {
        return accountBank.getLong("id");
    }

    public Date getPredictDate() {
        return predictDate;
    }

    /** 查询区间需改为从预计开通日期开始 */
    public boolean isChange() {
        return change;
    }

    /** 查询区间整体早于预计开通日期 */
    public boolean isPermit() {
        return permit;
    }
}
