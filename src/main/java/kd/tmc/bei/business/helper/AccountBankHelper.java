/*
 * Static helpers for bank account queries. computerByAcctBanks chains getAcctBankWithPredictDate,
 * which reads predicted opening dates from am_accountbank, into computerByIds, which wraps each
 * account in an AccountPredictDateResult. getAccountStatusFilter is separate and stands on its
 * own.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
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
            // The closed-account condition is joined with or, so accounts closed on or after
            // startDate are kept alongside all accounts that are not closed.
            filter.or(new QFilter("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue()).and("closedate", ">=", startDate));
        }
        return filter;
    }

    /**
     * 按账户银企接口功能（bankFunc）的预计开通日期，计算各账户在 beginDate 至 endDate 区间的处理方式
     */
    public static List<AccountPredictDateResult> computerByAcctBanks(String bankFunc, Collection<DynamicObject> accountBanks,
                                                                     Date beginDate, Date endDate) {
        // Makes exactly one query, for all the given accounts together.
        return computerByIds(bankFunc, beginDate, endDate, getAcctBankWithPredictDate(accountBanks, bankFunc), accountBanks);
    }

    /**
     * 同 computerByAcctBanks，预计开通日期已由 getAcctBankWithPredictDate 取得
     */
    public static List<AccountPredictDateResult> computerByIds(String bankFunc, Date beginDate, Date endDate,
                                                               Map<Long, Date> predictDates, Collection<DynamicObject> accountBanks) {
        List<AccountPredictDateResult> results = new ArrayList<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            // Produces one result per account, in input order. An account missing from the map
            // gets a null date, so both its flags are false.
            results.add(new AccountPredictDateResult(accountBank, predictDates.get(accountBank.getLong("id")), beginDate, endDate));
        }
        return results;
    }

    /**
     * 账户id -> 启用的该功能分录上的预计开通日期（取第一条有日期的）；无此功能或未填日期的账户不在其中
     */
    public static Map<Long, Date> getAcctBankWithPredictDate(Collection<DynamicObject> accountBanks, String bankFunc) {
        // The accounts need their id loaded, because both the query and the map lookup use it.
        List<Long> ids = accountBanks.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids).and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunc);
        Map<Long, Date> predictDates = new HashMap<>(ids.size());
        // The query returns one row per matching entry, so an account with several such entries
        // appears several times.
        for (DynamicObject row : QueryServiceHelper.query("am_accountbank", "id,entry.e_predictopendate", filter.toArray())) {
            Date predictDate = row.getDate("entry.e_predictopendate");
            if (predictDate != null) {
                // putIfAbsent keeps the first row that has a date, in query order. Rows without a
                // date are skipped.
                predictDates.putIfAbsent(row.getLong("id"), predictDate);
            }
        }
        return predictDates;
    }
}
