/*
 * Exercises claim notices on the seeded host: cancelling and sending them through operations on
 * transaction details, the enabled-recipient check, and message building. It also covers the
 * RecClaimHelper utilities for claim status, notice trees and rule names. Most tests seed JSON
 * with the shared PEOPLE fragment appended, then check stored records, refusals sorted by pk and
 * journaled messages.
 */
package kd.tmc.bei.business.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;

class ClaimNoticeTest extends HostCase {

    /** Users 7 (dept 110 of company 100, role 31) and 9 enabled, 8 (role 30) disabled; group 5 holds 8, group 6 holds 9. */
    private static final String PEOPLE = """
        "bos_user": [{"id": 7, "enable": "1", "entryentity": [{"dpt": {"id": 110}}]}, {"id": 8, "enable": "0"}, {"id": 9, "enable": "1"}],
        "bos_org": [{"id": 100}, {"id": 110, "company": {"id": 100}}],
        "perm_userrole": [{"user": {"id": 8}, "role": {"id": 30}}, {"user": {"id": 7}, "role": {"id": 31}}],
        "fbd_usergroup": [{"id": 5, "enable": "1", "entryentity": [{"userfield": {"id": 8}}]},
                          {"id": 6, "enable": "1", "entryentity": [{"userfield": {"id": 9}}]}]""";

    /**
     * Returns the full result so tests can read both refusals and successful pks.
     */
    private static OperationResult run(String entity, String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
    }

    /** "pk: message" per refusal, sorted. */
    private static List<String> errors(OperationResult result) {
        // Sorting makes the refusal list independent of the order in which checks report.
        return result.getAllErrorOrValidateInfo().stream().map(String::valueOf).sorted().collect(Collectors.toList());
    }

    /**
     * Returns a mutable map whose single value is a fixed-size list; callers may add keys, as the
     * message test adds usergroupids.
     */
    private static Map<String, List<Object>> targets(String key, Object... ids) {
        Map<String, List<Object>> map = new HashMap<>();
        map.put(key, Arrays.asList(ids));
        return map;
    }

    @Test
    void cancelDeletesTheNoticeAndTellsItsClaimants() {
        // Detail 101 carries notice N1. Notice 501 is unclaimed (claimstatus 1) and unmerged, and
        // it names claimants user 9 and role 31, which resolves to user 7 through PEOPLE.
        seed("""
            {"records": {"bei_transdetail": [{"id": 101, "billno": "D101", "creditamount": 100, "claimnoticebillno": "N1", "receredtype": "0"}],
             "cas_claimcenterbill": [{"id": 501, "billno": "N1", "claimstatus": "1", "mergestatus": "0", "sourceid": "101",
               "currency": {"id": 1}, "reamount": 100, "oppunit": "甲公司", "description": "货款", "tradetime": "2024-05-01",
               "tradedetailno": "D101", "entryentity1": [{"claimtype": "user", "claimtypeid": 9}, {"claimtype": "role", "claimtypeid": 31}]}],
             "bd_currency": [{"id": 1, "sign": "¥"}],
            """ + PEOPLE + "}}");
        OperationResult result = run("bei_intelrec", "cancelnoticeclaim", 101L);
        assertTrue(result.isSuccess());
        assertNull(DataStore.find("cas_claimcenterbill", 501L));
        Journal.Entry message = journal("message").get(0);
        assertEquals(1, journal("message").size());
        // User 7, reached through role 31, and user 9, named directly, share the single message.
        assertEquals(List.of(7L, 9L), message.get("recipients"));
        // The amount 100 is shown with currency 1's sign and two decimals, as ¥100.00.
        assertEquals("1笔收款（金额：¥100.00）已取消通知认领。", message.get("title"));
        assertTrue(message.get("content").toString().endsWith("收款金额：¥100.00，对方户名：甲公司，摘要：货款，交易时间：2024-05-01，交易明细编号：D101，请知悉。"));
    }

    @Test
    void cancelRefusesMissingConfirmedClaimedWaitingOrMergedNotices() {
        // Detail 201 has no notice; 202 has a valid notice N6 but receredtype 1; 203's notice N3
        // still has claim bill 603. 204's N4 has claimstatus 2, and 205's N5 is merged, so 206
        // alone meets every rule.
        seed("""
            {"records": {"bei_transdetail": [
               {"id": 201, "billno": "D201", "receredtype": "0"},
               {"id": 202, "billno": "D202", "receredtype": "1", "claimnoticebillno": "N6"},
               {"id": 203, "billno": "D203", "receredtype": "0", "claimnoticebillno": "N3"},
               {"id": 204, "billno": "D204", "receredtype": "0", "claimnoticebillno": "N4"},
               {"id": 205, "billno": "D205", "receredtype": "0", "claimnoticebillno": "N5"},
               {"id": 206, "billno": "D206", "receredtype": "0", "claimnoticebillno": "N6"}],
             "cas_claimcenterbill": [{"id": 503, "billno": "N3", "claimstatus": "1", "mergestatus": "0"},
               {"id": 504, "billno": "N4", "claimstatus": "2", "mergestatus": "0"},
               {"id": 505, "billno": "N5", "claimstatus": "1", "mergestatus": "1"},
               {"id": 506, "billno": "N6", "claimstatus": "1", "mergestatus": "0"}],
             "cas_claimbill": [{"id": 603, "claimno": "N3"}],
             "cas_extend_config": [{"id": 1, "number": "cancel_claim_msg", "enable": "1", "configvalue": "false"}]}}""");
        OperationResult result = run("bei_intelpay", "cancelnoticeclaim", 201L, 202L, 203L, 204L, 205L, 206L);
        // Each refused detail gets its own reason, so 202 fails on its confirmation state even
        // though its notice N6 is the one 206 cancels.
        assertEquals(List.of(
            "201: 交易明细编号D201取消通知认领失败。只有已发起认领通知，且处于“待认领”状态的交易明细才能取消通知认领。",
            "202: 交易明细编号D202已确认，不能取消通知认领。",
            "203: 只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领。交易明细（编号：D203）取消通知认领失败。",
            "204: 交易明细编号D204取消通知认领失败。只有已发起认领通知，且处于“待认领”状态的交易明细才能取消通知认领。",
            "205: 交易明细编号D205取消通知认领失败。只有已发起认领通知，且未合并的交易明细才能取消通知认领。"), errors(result));
        assertEquals(List.of(206L), result.getSuccessPkIds());
        // Notice 506 is deleted for the one detail that passed.
        assertNull(DataStore.find("cas_claimcenterbill", 506L));
        assertTrue(journal("message").isEmpty());
    }

    @Test
    void noticeRefusesConfirmedNoticedFlaggedWrittenOffOrRecipientless() {
        // rule of company 100: R1 (credit > 60 for goods, group 5 of a disabled user) before R2 (user 7); org-less rule R3 (group 5)
        seed("""
            {"records": {"bei_transdetail": [
               {"id": 101, "billno": "D101", "creditamount": 100, "receredtype": "0", "company": {"id": 100}, "description": "货款"},
               {"id": 102, "billno": "D102", "creditamount": 50, "receredtype": "0", "company": {"id": 100}, "kdretflag": "KD"},
               {"id": 103, "billno": "D103", "creditamount": 5, "receredtype": "0", "company": {"id": 100}, "writeoffstatus": "2"},
               {"id": 104, "billno": "D104", "creditamount": 5, "receredtype": "1", "company": {"id": 100}},
               {"id": 105, "billno": "D105", "creditamount": 5, "receredtype": "0", "company": {"id": 100}},
               {"id": 106, "billno": "D106", "creditamount": 5, "receredtype": "0", "company": {"id": 100}, "kdretflag": "KD", "skipkdflagcheck": "noticeclaim"},
               {"id": 107, "billno": "D107", "creditamount": 5, "receredtype": "0", "company": {"id": 200}}],
             "cas_claimcenterbill": [{"id": 505, "billno": "N5", "sourceid": "105"}],
             "cas_recpayrule": [
               {"id": 900, "biztype": "rec", "enable": "1", "org_entry": [{"u_org": {"id": 100}}], "entryentity": [
                 {"id": 901, "e_rulesname": "R1", "e_handlescheme": "notice", "e_datafilter_TAG": "{\\"expression\\": \\"creditamount > 60 and description like '%货款%'\\"}", "e_savenotifi_TAG": "{\\"usergroupids\\": [5]}"},
                 {"id": 902, "e_rulesname": "R2", "e_handlescheme": "notice", "e_savenotifi_TAG": "{\\"userids\\": [7]}"}]},
               {"id": 910, "biztype": "rec", "enable": "1", "entryentity": [
                 {"id": 911, "e_rulesname": "R3", "e_handlescheme": "notice", "e_savenotifi_TAG": "{\\"usergroupids\\": [5]}"}]}],
            """ + PEOPLE + "}}");
        // Detail 101 passes R1's filter (100 > 60, description 货款), so R1's group 5 is used; its
        // only member 8 is disabled, and 101 is refused though R2 follows. 102 has the KD flag,
        // 103 writeoffstatus 2 and 104 receredtype 1, while 105 already has notice 505 by
        // sourceid. 106 skips the KD check through skipkdflagcheck. 107 belongs to company 200, so
        // only the org-less R3 with group 5 applies.
        OperationResult result = run("bei_intelrec", "noticeclaim", 101L, 102L, 103L, 104L, 105L, 106L, 107L);
        assertEquals(List.of(
            "101: 选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。",
            "102: 交易明细（编号：D102）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
            "103: 交易明细（编号：D103）操作失败。只有核销状态为未核销的交易明细才允许通知认领。",
            "104: 确认状态非待确认的数据不能通知认领。",
            "105: 已被通知认领数据不能重复通知认领。",
            "107: 选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。"), errors(result));
        assertEquals(List.of(106L), result.getSuccessPkIds());
    }

    @Test
    void enabledRecipientsAreLookedUpByUsersGroupsOrgsAndRoles() {
        seed("{\"records\": {" + PEOPLE + "}}");
        Map<String, Object> data = new HashMap<>();
        // Keys accumulate in data, so each check sees every earlier put. The third check is role
        // 30 with org 100, and the fifth is org 100 with an empty role list. The sixth adds group
        // 5, whose only user 8 is disabled.
        assertFalse(RecClaimHelper.checkEnableUserExist(data));
        data.put("roleids", List.of(30));
        assertFalse(RecClaimHelper.checkEnableUserExist(data));
        data.put("orgids", List.of(100));
        assertFalse(RecClaimHelper.checkEnableUserExist(data));
        data.put("roleids", List.of(31));
        assertTrue(RecClaimHelper.checkEnableUserExist(data));
        data.put("roleids", List.of());
        assertTrue(RecClaimHelper.checkEnableUserExist(data));
        data.put("usergroupids", List.of(5));
        assertFalse(RecClaimHelper.checkEnableUserExist(data));
        // Adding user id "7", given as a string, turns the result true again.
        data.put("userids", List.of("7"));
        assertTrue(RecClaimHelper.checkEnableUserExist(data));
    }

    @Test
    void noticeMessagesGoOnePerUserListingThatUsersDetails() {
        seed("""
            {"records": {"bei_transdetail": [
               {"id": 101, "billno": "D101", "claimnoticebillno": "N1", "creditamount": 100, "bizdate": "2024-05-01", "oppunit": "甲", "currency": {"id": 1}},
               {"id": 102, "billno": "D102", "claimnoticebillno": "N2", "debitamount": 50, "bizdate": "2024-05-02", "oppunit": "乙", "currency": {"id": 1}}],
             "bd_currency": [{"id": 1, "sign": "¥"}],
            """ + PEOPLE + "}}");
        // Detail 101 targets user 7 and groups 6 and 5, and detail 102 targets user 7 alone. Group
        // 6 adds user 9, and group 5's only user 8 is disabled, so two users get messages.
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>();
        claimTypeMap.put(101L, targets("userids", 7L));
        claimTypeMap.get(101L).put("usergroupids", List.of(6L, 5L));
        claimTypeMap.put(102L, targets("userids", 7L));
        assertEquals(2, RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice").size());
        // toMap throws on a repeated recipients list, so building this map also checks that no
        // user got two messages.
        Map<Object, Journal.Entry> byUser = journal("message").stream().collect(Collectors.toMap(m -> m.get("recipients"), m -> m));
        Journal.Entry toSeven = byUser.get(List.of(7L));
        assertEquals("2笔款项需要认领，请尽快处理。", toSeven.get("title"));
        // User 7's message lists both details, one line each; the credit amount gets the receipt
        // label and the debit amount the payment label.
        assertEquals("请进入PC端“收付认领>认领公告”菜单，或点击以下链接进行处理。"
            + "\n认领通知单：N1，收款金额：¥100.00，对方户名：甲，交易时间：2024-05-01，交易明细编号：D101。"
            + "\n认领通知单：N2，付款金额：¥50.00，对方户名：乙，交易时间：2024-05-02，交易明细编号：D102。", toSeven.get("content"));
        assertEquals("casmessage", toSeven.get("type"));
        assertTrue(toSeven.get("contentUrl").toString().endsWith("/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim"));
        // User 9, reached through group 6 for detail 101 alone, gets a one-item title.
        assertEquals("1笔款项需要认领，请尽快处理。", byUser.get(List.of(9L)).get("title"));
    }

    @Test
    void rejectMessageLinksToItsBill() {
        // The reject notice is sent with nothing seeded, and it links to claim bill 601 instead of
        // a list.
        ClaimNoticeMesParam param = new ClaimNoticeMesParam();
        param.setNoticeType("reject");
        param.setPkId(601L);
        param.setUserIds(Set.of(7L));
        RecClaimHelper.sendNoticeMessage(param);
        assertTrue(journal("message").get(0).get("contentUrl").toString().endsWith("/index.html?formId=cas_claimbill&pkId=601"));
    }

    @Test
    void claimBillsNoticeTreesAndRuleNamesAreKept() {
        seed("""
            {"records": {
             "cas_claimbill": [{"id": 1, "claimno": "N1", "billno": "B1", "claimstatus": "1"}, {"id": 2, "claimno": "N1", "billno": "B2", "claimstatus": "1"},
               {"id": 3, "claimno": "N1", "billno": "B3", "claimstatus": "1"}, {"id": 4, "claimno": "N2", "billno": "B4", "claimstatus": "1"}],
             "cas_claimcenterbill": [{"id": 11, "claimstatus": "2"}, {"id": 12, "margeid": 11, "claimstatus": "3"}, {"id": 13, "margeid": 11, "claimstatus": "1"},
               {"id": 14, "margeid": 12}, {"id": 15, "margeid": 12}],
             "bei_transdetail": [{"id": 101, "billno": "D101", "rulename": "R0"}, {"id": 102, "billno": "D102"}]}}""");
        // The set names bill numbers to leave alone: N1's bills 1 and 2 become 2, B3 keeps 1, and
        // bill 4 of notice N2 is not touched.
        RecClaimHelper.updateClaimStatus("N1", Set.of("B3"), "2");
        assertEquals(List.of("2", "2", "1", "1"), DataStore.all("cas_claimbill").stream().map(b -> b.getString("claimstatus")).collect(Collectors.toList()));
        // bills already holding the status are skipped, the others still change
        RecClaimHelper.updateClaimStatus("N1", null, "2");
        assertEquals("2", DataStore.find("cas_claimbill", 3L).getString("claimstatus"));

        // Notices 12 and 13 hang under 11 through margeid, and 14 and 15 hang under 12. Parent 12
        // is not listed, only its children, giving 14, 15, then 13.
        assertEquals(List.of(14L, 15L, 13L), RecClaimHelper.getAllChildNoticeBill(11L).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Of claim statuses 2, 3 and 1, only 11's status 2 is picked; an id set with no match
        // yields null rather than an empty array.
        assertEquals(List.of(11L), ids(RecClaimHelper.getAuditNotConfirm(new Object[]{11L, 12L, 13L})));
        assertNull(RecClaimHelper.getAuditNotConfirm(new Object[]{12L}));
        // This lookup keeps statuses 2 and 1 and drops 12, which has status 3.
        assertEquals(List.of(11L, 13L), ids(RecClaimHelper.getClaimNoticeConfirm(new Object[]{11L, 12L, 13L})));

        Map<Object, String> names = new HashMap<>();
        names.put(101L, "R9");
        names.put(102L, null);
        RecClaimHelper.updateRuleName(names);
        assertEquals("R9", DataStore.find("bei_transdetail", 101L).getString("rulename"));
        // A null rule name is stored as a single space, and the detail's other fields stay as
        // seeded.
        assertEquals(" ", DataStore.find("bei_transdetail", 102L).getString("rulename"));
        assertEquals("D102", DataStore.find("bei_transdetail", 102L).getString("billno"));
    }

    /**
     * Collects pks in array order so they compare directly with expected lists.
     */
    private static List<Object> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
