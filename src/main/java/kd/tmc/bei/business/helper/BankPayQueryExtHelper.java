/*
 * Reads one extension configuration value and splits it into a list of field names.
 */
package kd.tmc.bei.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.bei.common.helper.ExtendConfigHelper;

/**
 * 银行付款查询扩展帮助类
 */
public class BankPayQueryExtHelper {

    /** 付款扩展数据字段的扩展配置（cas_extend_config）编码，配置值为逗号分隔的单据字段 */
    private static final String PAY_EXT_DATA_FIELDS = "bei_pay_extdata_fields";

    /**
     * 付款请求扩展数据（extData）要带上的单据字段；未配置或未启用时为空
     */
    public static Set<String> getPayExtDataExtFields() {
        // LinkedHashSet keeps the configured order and drops repeated names. For example, "a,
        // b,,a" gives a and b.
        Set<String> fields = new LinkedHashSet<>();
        String configValue = ExtendConfigHelper.getConfigValue(PAY_EXT_DATA_FIELDS);
        // A null value gives an empty set.
        if (configValue != null) {
            for (String field : configValue.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }
}
