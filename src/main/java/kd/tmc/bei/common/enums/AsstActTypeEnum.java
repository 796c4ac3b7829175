/*
 * Each counterpart type carries the base-data entity number as its value; OTHER carries a plain
 * marker instead.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来户类型：值为往来户的基础资料实体
 */
public enum AsstActTypeEnum {
    /** 客户 */
    CUSTOMER("bd_customer"),
    /** 供应商 */
    SUPPLIER("bd_supplier"),
    /** 其他 */
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Names are loaded localized on each call, and the default branch serves OTHER.
     */
    public String getName() {
        switch (this) {
            case CUSTOMER:
                return ResManager.loadKDString("客户", "AsstActTypeEnum_0", "tmc-bei-common");
            case SUPPLIER:
                return ResManager.loadKDString("供应商", "AsstActTypeEnum_1", "tmc-bei-common");
            default:
                return ResManager.loadKDString("其他", "AsstActTypeEnum_2", "tmc-bei-common");
        }
    }
}
