/*
 * Before the upgrade SQL runs, sets the BEI application parameter bei014 to ,TS,TF, for every
 * organisation whose stored system parameter data already mentions bei014 under view type 08.
 */
package kd.tmc.bei.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SysParamBei014UpgradeService  implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(SysParamBei014UpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("state up SysParamBei014UpgradeService");
            // The like filter matches bei014 anywhere in the stored parameter text, so an
            // organisation matches whatever its current value is.
            QFilter qFilter = new QFilter("fdata", "like", "%bei014%");
            qFilter.and("fviewtypeid", "=", "08");
            DynamicObjectCollection sysParams = QueryServiceHelper.query("bos_svc_sysparameter", "forgid", qFilter.toArray());
            // With no matching rows nothing is written, and the upgrade still reports success.
            if (EmptyUtil.isNoEmpty(sysParams)) {
                Map<String, Object> paramMap = new HashMap<>(6);
                paramMap.put("bei014",",TS,TF,");
                for (DynamicObject sysParam : sysParams){
                    long orgId = sysParam.getLong("forgid");
                    //保存系统参数
                    AppParam appParam = new AppParam(null, TmcAppEnum.BEI.getId(),"08", orgId,0L,0L);
                    ParamOperationResult paramOperationResult = SystemParamServiceHelper.saveAppParameter(appParam, paramMap);
                    if(!paramOperationResult.isSuccess()){
                        throw new KDBizException(paramOperationResult.getMesseage());
                    }
                }
            }
            result.setLog("end up SysParamBei014UpgradeService");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }

        return result;
    }
}
