/*
 * Reads application parameters for an organisation from the parameter cache and interprets boolean
 * ones.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数帮助类：按组织读取应用参数（组织视图 08）
 */
public class TmcParameterHelper {

    private static final String ORG_VIEW_TYPE = "08";

    public static Object getAppParameter(String appId, Long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setViewType(ORG_VIEW_TYPE);
        // A null organisation becomes 0L.
        appParam.setOrgId(orgId == null ? 0L : orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /** 布尔参数：Boolean 取其值，文本 "true"/"1" 为真，未配置为假 */
    public static boolean getAppBoolParameter(String appId, Long orgId, String key) {
        Object value = getAppParameter(appId, orgId, key);
        // Only exact lower-case text counts as true: "true" and "1" are true, while "TRUE", "yes"
        // and a missing value are false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }
}
