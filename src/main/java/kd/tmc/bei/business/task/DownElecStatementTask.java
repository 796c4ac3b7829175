/*
 * Runs downelecstatement over am_acctbank_schedule accounts through the base account path,
 * selecting accounts by a start date at the beginning of a month derived from the month parameter.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 下载电子对账单定时处理任务
 */
public class DownElecStatementTask extends BeiAccountTask {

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
        return "downelecstatement";
    }

    @Override
    protected String getEntityNumber() {
        // This value is not read on the account path, which operates on am_acctbank_schedule.
        return "bei_elecstatement";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap){
        // Without parameters, or without month, the start date is the first day of the current
        // month.
        if (paramMap == null || paramMap.isEmpty()) {
            return AccountBankHelper.getAccountStatusFilter(DateUtils.getFirstDayOfMonth(new Date()));
        }else{
            String month = paramMap.get("month") == null ? null : paramMap.get("month").toString();
            if(EmptyUtil.isNoEmpty(month)){
                // With month "2", the start date is the first day of the month returned by
                // getLastMonth(now, 2); execute also forwards "2" as the month option.
                Date startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(new Date(), Integer.parseInt(month)));
                return AccountBankHelper.getAccountStatusFilter(startDate);
            }else{
                return AccountBankHelper.getAccountStatusFilter(DateUtils.getFirstDayOfMonth(new Date()));
            }
        }

    }
    @Override
    public boolean isSupportReSchedule(){
        return true;
    }
}
