/*
 * Runs downhistorybalance over am_acctbank_schedule accounts that have a bank interface, narrowing
 * them by a start date computed from schedule_cycle before the base class's account path calls the
 * operation.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史余额查询：获取银行历史余额
 */
public class DownHistoryBalanceTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        return new QFilter("issetbankinterface", "=", "1");
    }

    @Override
    protected String getOperationKey() {
        return "downhistorybalance";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap){
        // With no parameters, or no schedule_cycle, this falls back to the base filter without a
        // start date.
        if (paramMap == null || paramMap.isEmpty()) {
            return super.getAccountQFilter(paramMap);
        }else{
            String schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            if(EmptyUtil.isNoEmpty(schedule_cycle)){
                // schedule_cycle goes to getLastDay unchanged, e.g. "3" gives 3, unlike the
                // history-balance generation task, which subtracts one; non-numeric input throws
                // NumberFormatException.
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), Integer.parseInt(schedule_cycle));
                return AccountBankHelper.getAccountStatusFilter(startDate);
            }else{
                return super.getAccountQFilter(paramMap);
            }
        }

    }
    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
