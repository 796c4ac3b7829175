/*
 * Edits the recedbillentry rows of a transaction detail in memory only. Neither method saves the
 * detail.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交易明细入账分录（recedbillentry）的维护
 */
public class AutoMatchHelper {

    /**
     * 删除交易明细上的入账分录
     */
    public static void deleteRecedBillEntry(DynamicObject detail) {
        // Removes every row, whatever bill it refers to.
        detail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * 在交易明细上记录一条入账分录
     */
    public static void setRecedBillEntry(DynamicObject detail, String billType, String billNo, Long billId, Long billEntryId,
                                         String amtType, BigDecimal amt, String opNumber, String direction) {
        // Each call appends a new row without looking for an existing one, so repeated calls add
        // duplicate rows.
        DynamicObject entry = detail.getDynamicObjectCollection("recedbillentry").addNew();
        entry.set("e_recedbilltype", billType);
        entry.set("e_recedbillnumber", billNo);
        entry.set("e_recedbillid", billId);
        entry.set("e_recedbillentryid", billEntryId);
        entry.set("e_amttype", amtType);
        entry.set("e_recedamt", amt);
        entry.set("e_opnumber", opNumber);
        entry.set("e_direction", direction);
    }
}
