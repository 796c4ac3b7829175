package kd.tmc.bei.business.opservice.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 回单匹配操作：逐个银行账户匹配电子回单与交易明细
 */
public class ReceiptMatchService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        ElecMatchDetailService matchService = new ElecMatchDetailService();
        for (DynamicObject accountBank : dataEntities) {
            matchService.doMatchDetail(accountBank, operationResult);
        }
    }
}
