/*
 * Reads switch values from the cas_extend_config entity, counting only enabled rows. It turns the
 * cancel-claim message switch into a boolean that defaults to sending.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扩展配置（cas_extend_config）开关
 */
public class ExtendConfigHelper {

    /** 取消通知认领是否发送消息的配置编码 */
    private static final String CANCEL_CLAIM_MSG = "cancel_claim_msg";

    /**
     * 取消通知认领是否给认领人发消息：默认发送，启用的配置值为 false 时不发
     */
    public static boolean shouldSendCancelClaimMsg() {
        // A missing or disabled config gives null, and equalsIgnoreCase(null) is false, so the
        // result is true. Only "false" in any letter case, such as "FALSE", turns sending off.
        return !"false".equalsIgnoreCase(getConfigValue(CANCEL_CLAIM_MSG));
    }

    /**
     * 启用的扩展配置的配置值；未配置或未启用时为 null
     */
    public static String getConfigValue(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{numberFilter, enable});
        return config == null ? null : config.getString("configvalue");
    }
}
