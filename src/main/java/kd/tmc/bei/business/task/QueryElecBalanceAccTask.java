/*
 * Builds one bei_queryelecbalance_acc object that lists every bank account that is not closed and
 * has a bank interface, optionally narrowed to given account numbers. It sets a month window on
 * that object and runs the queryelecbalance operation on it once. Nothing runs when no account
 * matches.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查询电子余额条线-批量生成查询记录任务
 */
public class QueryElecBalanceAccTask extends AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        QFilter filter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        filter.and("issetbankinterface", "=", "1");
        // Default window of one month, kept when paramMap is null, empty or lacks monthcycle.
        int monthCycle = 1;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            if(EmptyUtil.isNoEmpty(bankaccountnumber)) {
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber","in", number));
            }

            // monthcycle is cast to String, so any other stored type throws ClassCastException,
            // and non-numeric text throws NumberFormatException.
            String cycle = (String) paramMap.get("monthcycle");
            if (EmptyUtil.isNotBlank(cycle)) {
                monthCycle = Integer.parseInt(cycle);
            }
        }

        // Loaded from cache keyed by id, so each account appears once in the values iterated
        // below.
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,bank,bankaccountnumber,currency", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(accountBanks)) {
            return;
        }

        DynamicObject param = TmcDataServiceHelper.newDynamicObject("bei_queryelecbalance_acc");
        DynamicObjectCollection accountBankEntries = param.getDynamicObjectCollection("accountbank");

        for (DynamicObject account : accountBanks.values()) {
            // Each entry row is built from the collection's own row type and points at the loaded
            // account through fbasedataId.
            DynamicObject newBankAccount = new DynamicObject(accountBankEntries.getDynamicObjectType());
            newBankAccount.set("fbasedataId", account);

            accountBankEntries.add(newBankAccount);
        }
        param.set("accountbank", accountBankEntries);
        // Both bounds come from the same helper with offsets -monthCycle and -1, so with the
        // default cycle of 1 they are equal, and with 3 the window runs from offset -3 to offset
        // -1.
        param.set("startmonth", DateUtils.getFirstDateOfAnyMonth(new Date(), -monthCycle));
        param.set("endmonth", DateUtils.getFirstDateOfAnyMonth(new Date(), -1));

        TmcOperateServiceHelper.execOperate("queryelecbalance", "bei_queryelecbalance_acc", new DynamicObject[]{param}, OperateOption.create());
    }

    public boolean isSupportReSchedule() { return true; }
}
