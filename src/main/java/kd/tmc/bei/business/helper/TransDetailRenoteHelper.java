/*
 * Reads the isrefundsourcecheck app parameter for many organizations in one cached batch call and
 * returns a flag per organization id, defaulting to true.
 */
package kd.tmc.bei.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TransDetailRenoteHelper {

    private static final String CAS_APP_ID = "d2bb1733000000ac";
    private static final String PARAM_KEY_REFUND_SOURCE_CHECK = "isrefundsourcecheck";
    // viewtype 取 "0"
    private static final String VIEW_TYPE = "0";

    /**
     * 批量查询多组织的退款来源上查开关，未配置则默认true
     *
     * @param orgIds 组织ID列表
     * @return Map<orgId, 是否开启退款来源上查校验>
     */
    public static Map<Long,Boolean> batchGetIsRefundSourceCheck(List<Long> orgIds){
        // Result keys are the string keys returned by the batch load, parsed back to Long, so an
        // organization missing from that map is missing from the result.
        Map<Long,Boolean> result = new HashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        // 批量按组织从缓存读取应用参数
        AppParam appParam = new AppParam(
                CAS_APP_ID,
                VIEW_TYPE,
                null,
                0L);
        Map<String, Map<String, Object>> allParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        // 逐组织提取参数值：有值(true/false)用该值，null→默认true
        for (Map.Entry<String, Map<String, Object>> entry : allParams.entrySet()) {
            Map<String, Object> paramData = entry.getValue();
            Object value = paramData == null ? null : paramData.get(PARAM_KEY_REFUND_SOURCE_CHECK);
            if (value == null) {
                result.put(Long.parseLong(entry.getKey()), true);
            } else {
                // A Boolean is used as is; any other value is true only when it equals the string
                // "true", so "false" or "1" give false. A null value or null parameter map gives
                // true.
                result.put(Long.parseLong(entry.getKey()), value instanceof Boolean ? (Boolean) value : "true".equals(value));
            }
        }
        return result;
    }
}
