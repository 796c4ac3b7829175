/*
 * Supplies the application id "bei", which BeiParameterHelper uses to read that app's parameters.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金云应用
 */
public enum TmcAppEnum {
    /** 银企互联 */
    BEI("bei");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
