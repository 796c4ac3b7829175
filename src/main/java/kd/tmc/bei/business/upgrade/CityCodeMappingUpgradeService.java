/*
 * Runs the city code mapping initialisation of CityCodeSyncService before the upgrade SQL and
 * reports the outcome as an upgrade result at warning level.
 */
package kd.tmc.bei.business.upgrade;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.bei.business.service.CityCodeSyncService;
import kd.tmc.bei.common.bean.BaseResult;
import kd.tmc.bei.common.enums.ResultCodeEnum;

public class CityCodeMappingUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(CityCodeMappingUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("CityCodeMappingUpgradeService init start");
        String requiresNewKey = this.getClass().getSimpleName();
        // initData runs in its own transaction, keyed by the class name. An ERROR result code
        // marks the upgrade failed with its message but lets the transaction complete. Only an
        // exception rolls it back, and then the result is failed without an error message.
        try (TXHandle requiresNew = TX.requiresNew(requiresNewKey)) {
            try {
                BaseResult<Object> initResult = new CityCodeSyncService().initData();
                if (ResultCodeEnum.ERROR.getCode().equals(initResult.getResultCode())) {
                    result.setSuccess(false);
                    result.setErrorInfo(initResult.getResultMsg());
                }
            } catch (Exception e) {
                result.setSuccess(false);
                LOGGER.error("[CityCodeMappingUpgradeService]update error", e);
                requiresNew.markRollback();
            }
        }
        result.setLog("CityCodeMappingUpgradeService init end");
        return result;
    }
}
