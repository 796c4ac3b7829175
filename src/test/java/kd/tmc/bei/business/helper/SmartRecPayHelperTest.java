/*
 * Tests how SmartRecPayHelper writes the accounting state of transaction details and edits bank
 * check flags. writeDetail takes, for each detail id, a map describing the bill it was accounted
 * against. The other calls set or clear the accounting way and the rule name. dealBankcheckflag
 * removes one item from a comma-separated flag list. Results are read back through the
 * bei_transdetail_cas entity.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.tmc.bei.business.HostCase;

class SmartRecPayHelperTest extends HostCase {

    /**
     * Every info map has the same way, rule name and amount type; only the bill id, its RB number
     * and the direction vary.
     */
    private static HashMap<String, Object> recInfo(long billId, String way) {
        return new HashMap<>(Map.of("recedbillid", billId, "recedbilltype", "cas_recbill", "recedbillnumber", "RB" + billId,
                "way", way, "ruleWay", "automatch", "ruleName", "R1", "amttype", "e_actamt"));
    }

    private static DynamicObject detail(long id) {
        return DataStore.find("bei_transdetail_cas", id);
    }

    @Test
    void writeDetailMarksDetailsAccountedAgainstTheirBills() {
        // 1 and 5 are free, 2 is being confirmed, 3 is accounted against bill 99, 4's bill is gone
        seed("""
                {"records": {"cas_recbill": [{"id": 21}], "cas_paybill": [{"id": 25}], "bei_transdetail": [
                  {"id": 1, "receredtype": "0", "creditamount": 500, "unconfirmamount": 500, "recedbillentry": [{"e_recedbillid": 0}]},
                  {"id": 2, "receredtype": "4", "creditamount": 500},
                  {"id": 3, "receredtype": "1", "creditamount": 500, "recedbillentry": [{"e_recedbillid": 99}]},
                  {"id": 4, "receredtype": "0", "creditamount": 500},
                  {"id": 5, "receredtype": "0", "debitamount": 70}]}}""");
        HashMap<Long, HashMap<String, Object>> info = new HashMap<>();
        info.put(1L, recInfo(21, "rec"));
        info.put(2L, recInfo(21, "rec"));
        info.put(3L, recInfo(21, "rec"));
        // Bill 22 is not seeded.
        info.put(4L, recInfo(22, "rec"));
        // Detail 5 is a debit and points at pay bill 25.
        HashMap<String, Object> pay = recInfo(25, "pay");
        pay.put("recedbilltype", "cas_paybill");
        info.put(5L, pay);

        SmartRecPayHelper.writeDetail(info);

        DynamicObject accounted = detail(1);
        // Detail 1 becomes type 1 and takes the automatch way and rule R1 from its info.
        assertEquals(List.of("1", "automatch", "R1"), List.of(accounted.getString("receredtype"), accounted.getString("receredway"), accounted.getString("rulename")));
        // Its whole credit of 500 becomes confirmed, so nothing stays unconfirmed.
        assertEquals(0, new BigDecimal(500).compareTo(accounted.getBigDecimal("confirmamount")));
        assertEquals(0, accounted.getBigDecimal("unconfirmamount").signum());
        DynamicObject entry = accounted.getDynamicObjectCollection("recedbillentry").get(0);
        // The placeholder entry with bill id 0 is replaced rather than joined by a second entry.
        assertEquals(1, accounted.getDynamicObjectCollection("recedbillentry").size());
        assertEquals(List.of(21L, "RB21", "rec"), List.of(entry.getLong("e_recedbillid"), entry.getString("e_recedbillnumber"), entry.getString("e_direction")));
        assertEquals("pay", detail(5).getDynamicObjectCollection("recedbillentry").get(0).getString("e_direction"));
        // For a debit detail the confirmed amount is its debit, 70.
        assertEquals(0, new BigDecimal(70).compareTo(detail(5).getBigDecimal("confirmamount")));
        // Details 2, 3 and 4 keep their types: 2 is being confirmed, 3 is already accounted, and
        // 4's bill does not exist.
        assertEquals(List.of("4", "1", "0"), List.of(detail(2).getString("receredtype"), detail(3).getString("receredtype"), detail(4).getString("receredtype")));
        // Detail 3 keeps its entry for bill 99.
        assertEquals(99L, detail(3).getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
    }

    @Test
    void waysAndFlagsAreWrittenOrRemoved() {
        seed("""
                {"records": {"bei_transdetail": [{"id": 1, "receredway": "x", "rulename": "R"}, {"id": 2, "rulename": "R"}]}}""");

        // Setting a way also clears the rule name.
        SmartRecPayHelper.setReceredWay(new Object[]{1L}, "auto");
        assertEquals("auto", detail(1).getString("receredway"));
        assertNull(detail(1).getString("rulename"));

        SmartRecPayHelper.saveDetailReceredWayAndRuleNameApi(2L, "rule", "R2");
        assertEquals(List.of("rule", "R2"), List.of(detail(2).getString("receredway"), detail(2).getString("rulename")));

        // A hand link marks the detail as accounted by hand and drops its rule name too.
        SmartRecPayHelper.saveHandLinkDetail(new DynamicObject[]{detail(2)}, "B1");
        assertEquals(List.of("1", "handmatch", "true"), List.of(detail(2).getString("receredtype"), detail(2).getString("receredway"), detail(2).getString("ishandlink")));
        assertNull(detail(2).getString("rulename"));

        SmartRecPayHelper.saveDetails(new DynamicObject[]{detail(1), detail(2)});
        assertNull(detail(1).getString("receredway"));

        // Removing the only item gives null, not an empty string.
        assertNull(SmartRecPayHelper.dealBankcheckflag("a", "a"));
        assertEquals("b", SmartRecPayHelper.dealBankcheckflag("a", "a,b"));
        assertEquals("b,c", SmartRecPayHelper.dealBankcheckflag("a", "b,a,c"));
        // only whole items are removed, never part of a longer flag
        assertEquals("12", SmartRecPayHelper.dealBankcheckflag("1", "12,1"));
        // No item equals 1, so the list comes back unchanged.
        assertEquals("2,12,5", SmartRecPayHelper.dealBankcheckflag("1", "2,12,5"));
    }
}
