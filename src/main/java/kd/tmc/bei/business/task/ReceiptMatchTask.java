/*
 * Receipt matching task that tells BeiAccountTask to run receiptmatch per account on
 * am_acctbank_schedule.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 回单匹配任务
 */
public class ReceiptMatchTask extends BeiAccountTask{

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        QFilter filter = new QFilter("issetbankinterface", "=", "1");
        // Only accounts with a bank interface and iselecpayment equal to 0 are picked.
        filter.and("iselecpayment", "=", "0");
        return filter;
    }

    @Override
    protected String getOperationKey() {
        return "receiptmatch";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    public boolean isSupportReSchedule() {
        return true;
    }
}
