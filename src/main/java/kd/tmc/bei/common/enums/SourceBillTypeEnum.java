/*
 * Business bill kinds mapped to their entity numbers. Most carry the cas_ prefix, while the
 * transfer-up and transfer-down bills are ifm_ entities.
 */
package kd.tmc.bei.common.enums;

/**
 * 业务单据类型
 */
public enum SourceBillTypeEnum {
    /** 付款单 */
    PAYBILL("cas_paybill"),
    /** 代发单 */
    AGENTPAYBILL("cas_agentpaybill"),
    /** 收款单 */
    RECBILL("cas_recbill"),
    /** 资金调拨单 */
    TRANSFERBILL("cas_transferbill"),
    /** 上划单 */
    TRANSUPBILL("ifm_transupbill"),
    /** 下拨单 */
    TRANSDOWNBILL("ifm_transdownbill"),
    /** 外币兑换单 */
    EXCHANGEBILL("cas_exchangebill");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
