/*
 * Stand-in for the host platform's parameter service. Application parameters are records of
 * bos_svc_sysparameter (fappid, fviewtypeid, forgid, fdata: the parameters as JSON text); custom
 * parameters are records of bos_svc_appcustomparam (fappid, fdata). Seed them as records; saves
 * write the records back. A save for an organization that is not a bos_org record fails.
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SystemParamServiceHelper {

    private static final String PARAM_ENTITY = "bos_svc_sysparameter";

    private SystemParamServiceHelper() {
    }

    private static DynamicObject paramRecord(AppParam appParam, long orgId) {
        QFilter filter = new QFilter("fappid", "=", appParam.getAppId()).and("forgid", "=", orgId);
        if (appParam.getViewType() != null) {
            filter.and("fviewtypeid", "=", appParam.getViewType());
        }
        return BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, "id,fdata", filter.toArray());
    }

    private static Map<String, Object> data(DynamicObject record) {
        String data = record == null ? null : record.getString("fdata");
        return data == null || data.trim().isEmpty() ? null : JSON.parseObject(data);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Map<String, Object> data = data(paramRecord(appParam, appParam.getOrgId() == null ? 0L : appParam.getOrgId()));
        return data == null ? null : data.get(key);
    }

    /** The parameters of each organization that has them, keyed by the organization id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> data = data(paramRecord(appParam, orgId));
            if (data != null) {
                result.put(String.valueOf(orgId), data);
            }
        }
        return result;
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_svc_appcustomparam", "id,fdata",
                new QFilter[]{new QFilter("fappid", "=", param.getAppId())});
        Map<String, Object> data = data(record);
        if (data == null) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        data.forEach((k, v) -> values.put(k, v == null ? null : v.toString()));
        return values;
    }

    public static ParamOperationResult saveAppParameter(AppParam appParam, Map<String, Object> params) {
        long orgId = appParam.getOrgId() == null ? 0L : appParam.getOrgId();
        if (orgId != 0L && DataStore.find("bos_org", orgId) == null) {
            return new ParamOperationResult(false, "organization " + orgId + " does not exist");
        }
        DynamicObject record = paramRecord(appParam, orgId);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(PARAM_ENTITY);
            record.set("fappid", appParam.getAppId());
            record.set("fviewtypeid", appParam.getViewType());
            record.set("forgid", orgId);
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        Map<String, Object> stored = data(record);
        if (stored != null) {
            data.putAll(stored);
        }
        data.putAll(params);
        record.set("fdata", data.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return new ParamOperationResult(true, null);
    }
}
