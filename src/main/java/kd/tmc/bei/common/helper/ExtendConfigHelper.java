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
        QFilter number = new QFilter("number", "=", CANCEL_CLAIM_MSG);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{number, enable});
        return config == null || !"false".equalsIgnoreCase(config.getString("configvalue"));
    }
}
