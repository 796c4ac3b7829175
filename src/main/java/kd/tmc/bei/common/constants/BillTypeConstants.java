package kd.tmc.bei.common.constants;

/**
 * 预置单据类型（bos_billtype）的id
 */
public class BillTypeConstants {

    /** 付款单：采购付款 */
    public static final Long PAYBILL_PUR = 100001L;

    /** 付款单：其他付款 */
    public static final Long PAYBILL_OTR = 100002L;
}
