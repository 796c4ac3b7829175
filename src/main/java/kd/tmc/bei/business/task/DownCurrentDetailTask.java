/*
 * Runs downcurrentdetail in one call over all matching am_acctbank_schedule accounts, using the
 * base class's account path with the default account filter.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 当日明细查询：获取银行当日交易明细
 */
public class DownCurrentDetailTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        // Accounts with an issetbankinterface value other than "1" are left out.
        QFilter filter = new QFilter("issetbankinterface", "=", "1");
        return filter;
    }

    @Override
    protected String getOperationKey() {
        return "downcurrentdetail";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }
    @Override
    public boolean isSupportReSchedule(){
        return true;
    }
}
