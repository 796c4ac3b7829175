package kd.tmc.bei.business.helper;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

/**
 * 银行账户帮助类
 */
public class AccountBankHelper {

    /**
     * 账户状态过滤：未销户的账户；给出开始日期时，另含在该日期及之后才销户的账户
     */
    public static QFilter getAccountStatusFilter(Date startDate) {
        QFilter filter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        if (startDate != null) {
            filter.or(new QFilter("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue()).and("closedate", ">=", startDate));
        }
        return filter;
    }
}
