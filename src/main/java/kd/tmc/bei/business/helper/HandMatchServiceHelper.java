/*
 * Appends one receipt row to the detail's matchreceiptentry in memory. Repeated calls add more
 * rows, and nothing is saved here.
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子回单与交易明细匹配帮助类
 */
public class HandMatchServiceHelper {

    /** 交易明细的匹配回单分录记下匹配的电子回单 */
    public static void setMatchReceiptEntry(DynamicObject detail, long receiptId, String receiptNo) {
        DynamicObject entry = detail.getDynamicObjectCollection("matchreceiptentry").addNew();
        entry.set("e_receiptid", receiptId);
        entry.set("e_receiptno", receiptNo);
    }
}
