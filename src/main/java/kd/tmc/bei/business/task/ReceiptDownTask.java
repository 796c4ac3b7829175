/*
 * Receipt download task that tells BeiAccountTask to work per account on am_acctbank_schedule with
 * the downreceipt operation. It keeps only accounts with a bank interface and filters account
 * status against a cutoff date set by the day parameter.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回单下载任务
 */
public class ReceiptDownTask extends BeiAccountTask{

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
        return "downreceipt";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        if (paramMap != null && !paramMap.isEmpty()) {
            // The day value is read as text, and a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            String day = paramMap.get("day") == null ? null : paramMap.get("day").toString();
            if(EmptyUtil.isNoEmpty(day)) {
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), Integer.parseInt(day));
                return AccountBankHelper.getAccountStatusFilter(startDate);
            }
        }
        // Without parameters or a day value, the cutoff is two days back, built by the same
        // helpers as the day branch.
        Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 2);
        return AccountBankHelper.getAccountStatusFilter(startDate);
    }

    public boolean isSupportReSchedule() { return true; }
}
