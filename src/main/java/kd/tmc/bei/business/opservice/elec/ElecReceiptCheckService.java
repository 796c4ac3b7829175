/*
 * Checks electronic receipts against transaction details over a window of days, taking every input
 * from operation variables rather than from the selected rows. Accounts are selected by status, an
 * optional interface flag and an optional comma-separated account number list.
 * ElecMatchCheckHelper is then called once per day offset, oldest first, and each account message
 * it returns becomes an error entry on the operation result.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单检查操作：按调度参数选出银行账户，逐日稽核 schedule_cycle 天（未给出时为 1 天）内的电子回单与交易明细
 */
public class ElecReceiptCheckService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // A missing schedule_cycle means 1, and a non-numeric one throws NumberFormatException.
        // Cycle 3 checks offsets 3, 2 and 1.
        int cycle = Integer.parseInt(operationVariable.getOrDefault("schedule_cycle", "1"));
        Date today = DateUtils.getCurrentDate();
        // Account status is tested at the same date as the oldest day checked.
        QFilter filter = AccountBankHelper.getAccountStatusFilter(DateUtils.getLastDay(today, cycle));
        String issetbankinterface = operationVariable.get("issetbankinterface");
        if (EmptyUtil.isNoEmpty(issetbankinterface)) {
            filter.and(new QFilter("issetbankinterface", "=", issetbankinterface));
        }
        String bankNumber = operationVariable.get("bankaccountnumber");
        if (EmptyUtil.isNoEmpty(bankNumber)) {
            filter.and(new QFilter("bankaccountnumber", "in", bankNumber.split(",")));
        }
        List<Long> idList = Arrays.stream(BusinessDataServiceHelper.load("bd_accountbanks", "id", filter.toArray()))
                .map(account -> account.getLong("id")).collect(Collectors.toList());
        // With no account left, nothing is checked and no errors are added.
        if (idList.isEmpty()) {
            return;
        }
        for (int day = cycle; day > 0; day--) {
            Date bizDate = DateUtils.getLastDay(today, day);
            ElecMatchCheckHelper.processBankCheck(idList, bizDate, bankNumber).forEach((acctId, message) -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(acctId);
                errorInfo.setMessage(message);
                operationResult.addErrorInfo(errorInfo);
            });
        }
    }
}
