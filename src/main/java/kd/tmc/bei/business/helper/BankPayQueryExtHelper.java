package kd.tmc.bei.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        Set<String> fields = new LinkedHashSet<>();
        QFilter number = new QFilter("number", "=", PAY_EXT_DATA_FIELDS);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{number, enable});
        if (config != null && config.getString("configvalue") != null) {
            for (String field : config.getString("configvalue").split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }
}
