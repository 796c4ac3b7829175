/*
 * Schedules the detailsgenhistorybalance operation over am_acctbank_schedule accounts through the
 * base class's account path, and narrows the accounts by a start date derived from schedule_cycle.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 收付款明细生成历史余额数据定时调度
 */
public class DetailsGenHistoryBlanceTask extends BeiAccountTask {
    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        return null;
    }

    @Override
    protected String getOperationKey() {
        return "detailsgenhistorybalance";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap){
        if (paramMap == null || paramMap.isEmpty()) {
            // With no parameters, or without schedule_cycle, the base filter without a start date
            // applies.
            return super.getAccountQFilter(paramMap);
        }else{
            String schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            if(EmptyUtil.isNoEmpty(schedule_cycle)){
                // Passes schedule_cycle minus one to getLastDay, e.g. "3" gives 2, whereas the
                // history download tasks pass it unchanged; a non-numeric value throws
                // NumberFormatException.
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), Integer.parseInt(schedule_cycle) - 1);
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
