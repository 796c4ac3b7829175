/*
 * Matches receipts to transaction details for each selected bank account in turn, folding every
 * account's errors into the operation's result.
 */
package kd.tmc.bei.business.opservice.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 回单匹配操作：逐个银行账户匹配电子回单与交易明细
 */
public class ReceiptMatchService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // One service instance is reused for all accounts.
        ElecMatchDetailService matchService = new ElecMatchDetailService();
        for (DynamicObject accountBank : dataEntities) {
            // each account its own result, whose messages the operation's result gathers
            OperationResult accountResult = new OperationResult();
            matchService.doMatchDetail(accountBank, accountResult);
            operationResult.getAllErrorInfo().addAll(accountResult.getAllErrorInfo());
        }
    }
}
