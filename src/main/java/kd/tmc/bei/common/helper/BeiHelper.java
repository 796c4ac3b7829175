/*
 * Small shared helpers for receipt origin checks and amount formatting.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.common.enums.DataSourceEnum;

/**
 * 银企通用帮助类
 */
public class BeiHelper {

    /** 回单文件是否来自银企接口下载 */
    public static boolean isReceiptFileFromBank(DynamicObject receipt) {
        // True only when fileflag is set and the datasource is bank; imported receipts give false.
        return receipt.getBoolean("fileflag") && DataSourceEnum.FROMBANK.getValue().equals(receipt.getString("datasource"));
    }

    /** 金额按千分位及指定小数位格式化，如 12345.6 保留 2 位为 "12,345.60" */
    public static String formatDecimal(BigDecimal amount, int scale) {
        if (amount == null) {
            return "";
        }
        // Scale 0 omits the decimal point, so 1234.5 gives "1,235" after HALF_UP rounding.
        DecimalFormat format = new DecimalFormat(scale > 0 ? "#,##0." + "0".repeat(scale) : "#,##0");
        return format.format(amount.setScale(scale, RoundingMode.HALF_UP));
    }
}
