/*
 * Runs downhistorydetail over am_acctbank_schedule accounts with issetbankinterface "1"; for this
 * key the base class also forwards downloadFromBank, which defaults to "false". Accounts are
 * narrowed by a start date taken from schedule_cycle.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史明细查询：获取银行历史交易明细
 */
public class DownHistoryDetailTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        QFilter filter = new QFilter("issetbankinterface", "=", "1");
        return filter;
    }

    @Override
    protected String getOperationKey() {
        return "downhistorydetail";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap){
        // Empty parameters or an empty schedule_cycle keep the base filter with no start date.
        if (paramMap == null || paramMap.isEmpty()) {
            return super.getAccountQFilter(paramMap);
        }else{
            String schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            if(EmptyUtil.isNoEmpty(schedule_cycle)){
                // The date rule is the same as in the history balance task: schedule_cycle "7"
                // passes 7 to getLastDay, and Integer.parseInt throws NumberFormatException on
                // non-numeric input.
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), Integer.parseInt(schedule_cycle));
                return AccountBankHelper.getAccountStatusFilter(startDate);
            }else{
                return super.getAccountQFilter(paramMap);
            }
        }

    }

    @Override
    public boolean isSupportReSchedule(){
        return true;
    }

}
