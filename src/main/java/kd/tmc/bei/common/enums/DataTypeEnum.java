/*
 * Maps stored type numbers to field data types and converts raw rule values into them. An unknown
 * number or a null value passes through unchanged.
 */
package kd.tmc.bei.common.enums;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 单据转换扩展字段的数据类型，按序号保存在配置中
 */
public enum DataTypeEnum {
    /** 文本 */
    TEXT(0),
    /** 整数 */
    INTEGER(1),
    /** 小数 */
    DECIMAL(2),
    /** 日期 */
    DATE(3),
    /** 布尔 */
    BOOLEAN(4),
    /** 基础资料 */
    BASEDATA(5);

    public final int ordinal;

    DataTypeEnum(int ordinal) {
        this.ordinal = ordinal;
    }

    public static DataTypeEnum getDataTypeByOrdinal(int ordinal) {
        for (DataTypeEnum type : values()) {
            if (type.ordinal == ordinal) {
                return type;
            }
        }
        return null;
    }

    /**
     * 将规则上的字段值转换为该类型的值
     */
    public static Object convertValue(int ordinal, Object value) {
        DataTypeEnum type = getDataTypeByOrdinal(ordinal);
        if (type == null || value == null) {
            return value;
        }
        // Base-data objects become their primary key as text, and anything else is trimmed; TEXT
        // still returns the untrimmed string.
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString().trim();
        switch (type) {
            case TEXT:
                return value.toString();
            case INTEGER:
                // INTEGER parses through BigDecimal and truncates, so "12.9" gives 12; non-numeric
                // text throws NumberFormatException.
                return new BigDecimal(text).intValue();
            case DECIMAL:
                return new BigDecimal(text);
            case DATE:
                // A Date is kept as is; text must match yyyy-MM-dd.
                return value instanceof Date ? value : DateUtils.stringToDate(text, "yyyy-MM-dd");
            case BOOLEAN:
                // Only "1" or "true" in any case give true, so "yes" gives false.
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            default:
                return value;
        }
    }
}
