/*
 * Pairs each payout business type with its bank sub-business type, so getSubBizType can translate
 * a stored type code.
 */
package kd.tmc.fbp.common.enums;

/**
 * 代发业务类型及对应的银企子业务类型
 */
public enum PayBusinessTypeEnum {
    /** 工资代发 */
    SALARY("salary", "pay_for_salary"),
    /** 报销代发 */
    REIMBURSE("reimburse", "pay_for_reimburse");

    private final String value;

    private final String subBizType;

    PayBusinessTypeEnum(String value, String subBizType) {
        this.value = value;
        this.subBizType = subBizType;
    }

    /** 业务类型对应的子业务类型，未知类型为 null */
    public static String getSubBizType(String value) {
        // Scans both constants with an exact, case-sensitive match: "salary" gives
        // "pay_for_salary", while "Salary" or null gives null.
        for (PayBusinessTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.subBizType;
            }
        }
        return null;
    }
}
