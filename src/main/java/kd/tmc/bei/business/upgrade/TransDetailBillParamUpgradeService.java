/*
 * Before the upgrade SQL runs, rewrites the bill parameter of form bei_betransdetail_imp so its
 * billuniquekeys setting becomes ,detailid, and then clears cached copies of that parameter.
 * Nothing changes when the form has no stored parameter, or when billuniquekeys is absent or not a
 * string.
 */
package kd.tmc.bei.business.upgrade;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterLocalCache;
import kd.bos.param.impl.ParameterWriterServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class TransDetailBillParamUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(TransDetailBillParamUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("state up TransDetailBillParamUpgradeService");
            String formId = "bei_betransdetail_imp";
            String sql = " SELECT FDATA FROM T_BAS_BILLPARAMETER WHERE FFORMID=? ";
            List<SqlParameter> params = new ArrayList<>(2);
            params.add(new SqlParameter("FFORMID", Types.VARCHAR, formId));
            // Only the first row's FDATA is used. It is parsed as a JSON map, so text that does
            // not parse ends up in the catch block.
            DynamicObjectCollection existData = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
            if (existData != null && !existData.isEmpty()) {
                String data = existData.get(0).getString("FDATA");
                Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                Object billUniqueKeys = dataMap.get("billuniquekeys");
                // Any string value is overwritten, including one that already equals ,detailid,;
                // every other key in the map is written back as it was read.
                if (billUniqueKeys instanceof String) {
                    dataMap.put("billuniquekeys", ",detailid,");
                    ParameterWriterServiceImpl billParamService = new ParameterWriterServiceImpl();
                    String jsonData = SerializationUtils.toJsonString(dataMap);
                    billParamService.saveBillParameter(formId, jsonData);
                    // Both the local and the shared parameter caches are cleared after saving, so
                    // cached copies of the old value are dropped.
                    ParameterLocalCache.removeBillParameter(formId);
                    ParameterCache.removeBillParamCache(formId);
                    result.setLog("end up TransDetailBillParamUpgradeService");
                }
            }

        } catch (Exception e) {
            // Errors are reported through the result as a failure carrying the message and are
            // logged, not thrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("TransDetailBillParamUpgradeService error", e);
            logger.error(result.getErrorInfo());
        }
        return result;
    }
}
