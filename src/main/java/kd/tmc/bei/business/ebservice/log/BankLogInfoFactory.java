/*
 * Builds a BankLogInfo for a batch of bills, used to identify that batch in gateway logs.
 */
package kd.tmc.bei.business.ebservice.log;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 银企交互日志信息工厂
 */
public class BankLogInfoFactory {

    /** 由本批单据生成日志信息：单据实体、id 及编号 */
    public static BankLogInfo generateBankLogInfo(List<DynamicObject> bankBillList) {
        BankLogInfo logInfo = new BankLogInfo();
        // The entity name comes from the first bill, so the list must not be empty. The whole
        // batch is logged under that one entity.
        logInfo.setEntityName(bankBillList.get(0).getDataEntityType().getName());
        // Ids and bill numbers keep list order, so positions in the two lists refer to the same
        // bill.
        logInfo.setBillIds(bankBillList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList()));
        logInfo.setBillNos(bankBillList.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList()));
        return logInfo;
    }
}
