/*
 * Runs downcurrentbalance once per schedule run over am_acctbank_schedule accounts, through the
 * base class's account path.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 当日余额查询：获取银行当前余额
 */
public class DownCurrentBalanceTask extends BeiAccountTask{

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        // Only accounts whose issetbankinterface is "1" are passed to the operation.
        return new QFilter("issetbankinterface", "=", "1");
    }

    @Override
    protected String getOperationKey() {
        return "downcurrentbalance";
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
