/*
 * Audit outcome codes pairing the value written to correcttype with a result flag. Only
 * ELEC_COMPLETE has result "0", and every other constant has "1". getName localizes the label on
 * each call, and ELEC_LOST is served by the default branch.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账稽核结果类型：value 记入 correcttype，result 为稽核结果（0 正常，1 异常）
 */
public enum DetailCorrectTypeEnum {
    /** 上日余额缺失 */
    LOST_LST_BALANCE("1", "1"),
    /** 电子回单与交易明细一致 */
    ELEC_COMPLETE("2", "0"),
    /** 明细均已匹配但金额不一致：交易明细缺失 */
    DETAIL_LOST("3", "1"),
    /** 金额一致但有明细未匹配回单 */
    DETAIL_NOT_MATCH("4", "1"),
    /** 有明细未匹配且金额不一致：电子回单缺失 */
    ELEC_LOST("5", "1");

    /**
     * Codes run "1" to "5" in declaration order.
     */
    private final String value;

    private final String result;

    DetailCorrectTypeEnum(String value, String result) {
        this.value = value;
        this.result = result;
    }

    public String getValue() {
        return value;
    }

    public String getResult() {
        return result;
    }

    public String getName() {
        switch (this) {
            case LOST_LST_BALANCE:
                return ResManager.loadKDString("上日余额缺失", "DetailCorrectTypeEnum_0", "tmc-bei-common");
            case ELEC_COMPLETE:
                return ResManager.loadKDString("电子回单完整", "DetailCorrectTypeEnum_1", "tmc-bei-common");
            case DETAIL_LOST:
                return ResManager.loadKDString("交易明细缺失", "DetailCorrectTypeEnum_2", "tmc-bei-common");
            case DETAIL_NOT_MATCH:
                return ResManager.loadKDString("交易明细未匹配电子回单", "DetailCorrectTypeEnum_3", "tmc-bei-common");
            default:
                return ResManager.loadKDString("电子回单缺失", "DetailCorrectTypeEnum_4", "tmc-bei-common");
        }
    }
}
