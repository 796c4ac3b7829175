/*
 * Supports receipt and payment claim notices. It loads claim bills by status and resolves
 * recipients from users, user groups, organizations and roles. It sends message-center messages,
 * updates claim bill statuses, walks merged notice bills down to their leaf bills, lets extension
 * plugins replace notice targets, and writes matched rule names back onto transaction details. All
 * members are static and share no mutable state besides the logger. Recipient resolution feeds
 * sendClaimNoticeMessage, which in notice mode groups details per user and passes each user's
 * message to sendNoticeMessage, where the notice type picks the links and message type.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.tmc.bei.extpoint.claim.INoticeClaimSchemeInterface;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless static helper: every method queries or saves through the platform service helpers on
 * each call, with nothing cached between calls.
 */
public class RecClaimHelper {

    private static final Log logger = LogFactory.getLog(RecClaimHelper.class);

    /**
     * Loads only id and billno of the cas_claimcenterbill rows among the given ids whose
     * claimstatus is CLAIMED. Returns null rather than an empty array when none match, so callers
     * must null-check.
     */
    public static DynamicObject[] getAuditNotConfirm(Object[] ids) {
        QFilter filter = new QFilter("id", "in", ids).and("claimstatus", "=", ClaimStatusEnum.CLAIMED.getValue());
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno", new QFilter[]{filter});
        if (!EmptyUtil.isEmpty(claimNoticeBills)) {
            return claimNoticeBills;
        }
        return null;
    }

    /**
     * Same pattern as getAuditNotConfirm, but keeps bills whose status is anything other than SURE
     * and loads id and claimstatus. Returns null when no id matches or every matching bill is
     * already SURE.
     */
    public static DynamicObject[] getClaimNoticeConfirm(Object[] ids) {
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("claimstatus", "!=", ClaimStatusEnum.SURE.getValue()));
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus", new QFilter[]{filter});
        if (!EmptyUtil.isEmpty(claimNoticeBills)) {
            return claimNoticeBills;
        }
        return null;
    }

    /**
     * 检查认领通知对象中是否存在有效的用户
     *
     * @param noticeData 通知对象数据
     * @return 是否存在有效用户
     */
    public static boolean checkEnableUserExist (Map<String,Object> noticeData){
        // The lists are read as raw objects and each entry is turned into a Long through toString,
        // so entries may be Long or numeric String; a non-numeric entry throws
        // NumberFormatException.
        List<Object> userIds = (List<Object>) noticeData.get("userids");
        List<Object> groupIds = (List<Object>) noticeData.get("usergroupids");
        List<Object> orgIds = (List<Object>) noticeData.get("orgids");
        List<Object> roleIds = (List<Object>) noticeData.get("roleids");
        // The branches are exclusive and checked in priority order: explicit users, then user
        // groups, then organizations with roles, then organizations alone, then roles alone. Only
        // the first present source is examined, so with userids [3] and usergroupids [5] the group
        // is never queried. The result is true as soon as isUserEnable reports any id as enabled.
        if (EmptyUtil.isNoEmpty(userIds)) {
            Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(userIds.stream().map(user-> Long.valueOf(user.toString())).collect(Collectors.toList()));
            return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
        } else if (EmptyUtil.isNoEmpty(groupIds)) {
            // Only groups with enable = 1 contribute, and each returned row is one entry of a
            // group's user table, so a group with three members yields three user ids.
            DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup",
                    "entryentity.userfield", new QFilter[]{new QFilter("id", "in", groupIds).and("enable", "=", "1")}, null);
            List<Long> groupUserIds = userGroups.stream().map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList());
            Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(groupUserIds);
            return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
        } else if (EmptyUtil.isNoEmpty(orgIds) && EmptyUtil.isNoEmpty(roleIds)) {
            // Users of the organizations, plus their administrative organizations, are intersected
            // with the users holding any listed role. For example, org users {1,2,3} and role
            // users [2,4,2] leave [2,2]. Duplicates are harmless because isUserEnable returns a
            // map keyed by id.
            Set<Long> orgUserIds = getOrgAndAdminOrgUsers(orgIds);
            List<Long> roleUserIds = new ArrayList<>();
            for (Object roleId : roleIds) {
                roleUserIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleId)));
            }
            roleUserIds = roleUserIds.stream().filter(orgUserIds::contains).collect(Collectors.toCollection(ArrayList::new));
            Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(roleUserIds);
            return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
        } else if (EmptyUtil.isNoEmpty(orgIds) && EmptyUtil.isEmpty(roleIds)) {
            Set<Long> orgUserIds = getOrgAndAdminOrgUsers(orgIds);
            Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(new ArrayList<>(orgUserIds));
            return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
        } else if(EmptyUtil.isNoEmpty(roleIds) && EmptyUtil.isEmpty(orgIds)){
            List<Long> roleUserIds = new ArrayList<>();
            for (Object roleId : roleIds) {
                roleUserIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleId)));
            }
            Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(new ArrayList<>(roleUserIds));
            return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
        }
        // Reached only when usergroupids, orgids, roleids and userids are all missing or empty, so
        // there is no recipient source to check.
        return false;
    }

    /**
     * Adds the ids that OrgUnitServiceHelper.getAdminOrgRelation returns for the given
     * organizations, and merges everything into one set so an organization reached both ways is
     * passed only once. It then returns all users of that combined list.
     */
    private static Set<Long> getOrgAndAdminOrgUsers(List<Object> orgIds) {
        List<Long> orgIdLongs = orgIds.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList());
        Set<Long> allOrgIds = new HashSet<>(orgIdLongs);
        List<Long> adminOrgIds = OrgUnitServiceHelper.getAdminOrgRelation(orgIdLongs, true);
        if (EmptyUtil.isNoEmpty(adminOrgIds)) {
            allOrgIds.addAll(adminOrgIds);
        }
        return UserServiceHelper.getAllUsersOfOrg(0, new ArrayList<>(allOrgIds), true, false);
    }

    /**
     * Resolves recipients per claim rule and sends messages. claimTypeMap is keyed by transaction
     * detail id; each value holds lists under usergroupids, orgids, roleids and userids, and in
     * cancel mode also title and content. Returns the ids of the sent messages. The list is empty
     * when the map is empty or when noticeType is neither cancel nor notice.
     */
    @SdkDeprecated
    public static List<Long> sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String noticeType) {
        List<Long> messIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(claimTypeMap)) {
            Map<String, List<Object>> typeValue = null;
            // 用map存储明细ID和对应的用户ID集合
            Map<Object, Set<Long>> ruleUserIdsMap = new HashMap<>(claimTypeMap.size());
            // Union of every rule's recipients; in notice mode it decides which users are
            // considered for a message.
            Set<Long> allUserId = new HashSet<>();
            for (Map.Entry<Object, Map<String, List<Object>>> rule : claimTypeMap.entrySet()) {
                typeValue = rule.getValue();
                List<Object> userGroupids = typeValue.get("usergroupids");
                List<Object> orgids = typeValue.get("orgids");
                List<Object> roleids = typeValue.get("roleids");
                List<Object> userids = typeValue.get("userids");
                Set<Long> userIds = new HashSet<>();
                // Blank entries are dropped before parsing, and getGroupUserIds keeps only the
                // enabled members of enabled groups.
                if (!EmptyUtil.isEmpty(userGroupids)) {
                    List<Long> userGroupIdList = userGroupids.stream()
                            .filter(EmptyUtil::isNoEmpty).map(userGroupid -> Long.valueOf(userGroupid.toString()))
                            .collect(Collectors.toList());
                    Set<Long> groupUserIds = getGroupUserIds(userGroupIdList);
                    // 用户组
                    userIds.addAll(groupUserIds);
                }
                // 组织和角色
                if (!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)) {
                    Set<Long> orguserids = UserServiceHelper.getAllUsersOfOrg(0,
                            orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()),
                            true, false);
                    List<Long> roleuserids = new ArrayList<>();
                    for (int i = 0; i < roleids.size(); i++) {
                        roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                    }
                    roleuserids = roleuserids.stream().filter(l -> orguserids.contains(l)).collect(Collectors.toCollection(ArrayList::new));
                    userIds.addAll(roleuserids);
                } else if (!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)) {
                    userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0,
                            orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()),
                            true, false));
                } else if (!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)) {
                    // In the role-only case each role's users pass through isUserEnable, and only
                    // ids mapped to true are kept.
                    for (int i = 0; i < roleids.size(); i++) {
                        List<Long> roleUserIds = PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i)));
                        // 过滤无效的用户
                        Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(roleUserIds);
                        List<Long> enableIds = enableMap.entrySet().stream()
                                .filter(Map.Entry::getValue)
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList());
                        userIds.addAll(enableIds);
                    }
                }
                // Explicit user ids are added without any enable check.
                if (!EmptyUtil.isEmpty(userids)) {
                    userIds.addAll(userids.stream()
                            .filter(EmptyUtil::isNoEmpty)
                            .map(u -> Long.valueOf(u.toString()))
                            .collect(Collectors.toList()));
                }
                // A set per detail id removes duplicates across sources, so a user found both in a
                // group and in userids is listed once for that detail.
                ruleUserIdsMap.put(rule.getKey(), userIds);
                allUserId.addAll(userIds);
            }

            // Cancel mode sends one message per rule. Each is built directly as a MessageInfo of
            // type message, addressed to that rule's resolved users.
            if (StringUtils.equals("cancel", noticeType)) {
                ClaimNoticeMesParam param = null;
                Map<String, List<Object>> claimType = null;
                List<Object> noticeMes = null;
                for (Map.Entry<Object, Set<Long>> cancelnotice : ruleUserIdsMap.entrySet()) {
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.setTag(ResManager.loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin"));
                    claimType = claimTypeMap.get(cancelnotice.getKey());
                    // Only the first element of the title list and of the content list is used,
                    // cast to String; a missing or empty list leaves that field unset.
                    noticeMes = claimType.get("title");
                    if (!EmptyUtil.isEmpty(noticeMes)) {
                        messageInfo.setTitle((String) noticeMes.get(0));
                    }
                    noticeMes = claimType.get("content");
                    if (!EmptyUtil.isEmpty(noticeMes)) {
                        messageInfo.setContent((String) noticeMes.get(0));
                    }
                    messageInfo.setUserIds(new ArrayList<>(cancelnotice.getValue()));
                    messageInfo.setType("message");
                    // Message ids are collected in the iteration order of ruleUserIdsMap, which is a
                    // HashMap, so the order is not tied to the input order.
                    messIds.add(MessageCenterServiceHelper.sendMessage(messageInfo));
                }
            } else if (StringUtils.equals("notice", noticeType)) {
                // Notice mode: the rule keys must parse as Long detail ids. Their transaction
                // details are fetched in one query with just the fields the message lines need.
                List<Long> detailList = ruleUserIdsMap.keySet().stream().map(e -> Long.valueOf(e.toString())).collect(Collectors.toList());
                DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas",
                        "id,claimnoticebillno,creditamount,debitamount,bizdate,oppunit,billno,currency.sign currencysign",
                        new QFilter("id", "in", detailList).toArray());
                // 每个人要显示的收款通知
                Map<Long, Set<Long>> userIdWithDetailsMap = new HashMap<>(ruleUserIdsMap.size());
                // 循环ruleUserIdsMap
                for (Map.Entry<Object, Set<Long>> mapEntry : ruleUserIdsMap.entrySet()) {
                    // Inverts rule-to-users into user-to-detail-ids. For example, detail 101 with
                    // users {7,8} and detail 102 with users {7} give 7 -> {101,102} and 8 ->
                    // {101}. Each user's ids stay in insertion order.
                    for (Long userId : mapEntry.getValue()) {
                        Set<Long> detailIds = userIdWithDetailsMap.computeIfAbsent(userId, k -> new LinkedHashSet<>(10));
                        detailIds.add(Long.valueOf(mapEntry.getKey().toString()));
                    }
                }
                // 循环发消息
                ClaimNoticeMesParam param;
                StringBuilder msgContent;
                // One message per user lists all of that user's details. A user whose details were
                // not returned by the query is skipped.
                for (Long userId : allUserId) {
                    Set<Long> detailIds = userIdWithDetailsMap.get(userId);
                    if (EmptyUtil.isNoEmpty(detailIds)) {
                        // Filtering the queried rows keeps the query's row order, not the order of
                        // detailIds.
                        Set<DynamicObject> currentUserdetailSet = details.stream()
                                .filter(d -> detailIds.contains(d.getLong("id")))
                                .collect(Collectors.toCollection(LinkedHashSet::new));
                        if (currentUserdetailSet.isEmpty()) {
                            continue;
                        }
                        msgContent = new StringBuilder();
                        msgContent.append(ResManager.loadKDString("请进入PC端“收付认领>认领公告”菜单，或点击以下链接进行处理。", "RecClaimHelper_0", "tmc-bei-business"));
                        for(DynamicObject detail : currentUserdetailSet){
                            msgContent.append("\n");
                            BigDecimal recAmount = detail.getBigDecimal("creditamount");
                            BigDecimal payAmount = detail.getBigDecimal("debitamount");
                            String claimBillNo = detail.getString("claimnoticebillno");
                            // A non-zero credit amount marks the line as a receipt and shows that
                            // amount; otherwise it is a payment and shows the debit amount. For
                            // example, credit 0 and debit 50.00 give a payment line for 50.00.
                            String bizType = recAmount.compareTo(BigDecimal.ZERO) != 0 ? ResManager.loadKDString("收款", "RecClaimHelper_1", "tmc-bei-business") : ResManager.loadKDString("付款", "RecClaimHelper_2", "tmc-bei-business");
                            BigDecimal amount = recAmount.compareTo(BigDecimal.ZERO) != 0 ? recAmount : payAmount;
                            String amountStr = BeiHelper.formatDecimal(amount, 2);
                            // The localized template takes seven positional arguments: claim bill
                            // number, receipt or payment label, currency sign, formatted amount,
                            // counterparty name, business date as yyyy-MM-dd, and detail number.
                            String msg = String.format(
                                    ResManager.loadKDString("认领通知单：%1$s，%2$s金额：%3$s%4$s，对方户名：%5$s，交易时间：%6$s，交易明细编号：%7$s。",
                                            "RecClaimHelper_3", "tmc-bei-business"),
                                    claimBillNo, bizType, detail.get("currencysign"), amountStr, detail.getString("oppunit"),
                                    DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"),
                                    detail.getString("billno"));
                            msgContent.append(msg);
                        }
                        param = new ClaimNoticeMesParam();
                        param.setTag(ResManager.loadKDString("收付认领","RecClaimHelper_4","tmc-bei-business"));
                        // The title carries the number of this user's details, so a user with
                        // details 101 and 102 sees 2.
                        param.setTitle(ResManager.loadKDString("%s笔款项需要认领，请尽快处理。", "RecClaimHelper_5", "tmc-bei-business", currentUserdetailSet.size()));
                        param.setContent(msgContent.toString());
                        // Each message targets exactly one user and passes the notice type
                        // through, so sendNoticeMessage attaches the claim announcement links.
                        param.setUserIds(Stream.of(userId).collect(Collectors.toSet()));
                        param.setNoticeType(noticeType);
                        messIds.add(sendNoticeMessage(param));
                    }
                }
            }
        }
        return messIds;
    }

    /**
     * Returns the enabled users of those groups among userGroupIds that are enabled. Null or empty
     * input returns an empty set without querying, and duplicates in the input or across groups
     * collapse into sets.
     */
    public static Set<Long> getGroupUserIds(List<Long> userGroupIds) {
        if (EmptyUtil.isEmpty(userGroupIds)) {
            return new HashSet<>(0);
        }
        DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup",
                "entryentity.userfield",
                new QFilter[]{new QFilter("id", "in", new HashSet<>(userGroupIds)).and("enable", "=","1")});
        Set<Long> groupUserIds = userGroups.stream().map(g -> g.getLong("entryentity.userfield"))
                .collect(Collectors.toSet());
        // 过滤无效的用户
        Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(new ArrayList<>(groupUserIds));
        return enableMap.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }


    /**
     * 发送认领通知/认领撤销通知
     *
     * @param param 消息参数
     * @return messageid
     */
    public static Long sendNoticeMessage(ClaimNoticeMesParam param) {
        // Tag, title, content and recipients are copied from param as given; the notice type only
        // decides the PC and mobile links and the message type.
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());
        message.setTitle(param.getTitle());
        message.setContent(param.getContent());
        // reject and chargeback link to a single bill by param's pkId and use type casmessage. pay
        // and agentpay link to a bill by pkId with type message, and payInfoChg links to a list
        // with type message. Any other value, including cancel, sends with no links or type set
        // here.
        if (StringUtils.equals("reject", param.getNoticeType())) {
            // 待我处理 pc端点击跳转
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimbill&pkId=" + param.getPkId());
            // 待我处理 移动端点击跳转
            message.setMobContentUrl(UrlService.getDomainContextUrl() + "/mobile.html?form=cas_claimbill_m&app=rpc&pkId=" + param.getPkId());
            // 消息类型 收款认领消息
            message.setType("casmessage");
        } else if (StringUtils.equals("notice", param.getNoticeType())) {
            // 认领通知单 pc端
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim");
            // notice links to the claim announcement list rather than one bill, so pkId is unused.
            // The mobile link carries the current request's account id instead.
            message.setEntityNumber("cas_claimannounce");
            // 认领通知单 移动端
            // accountid
            String accountId = RequestContext.get().getAccountId();
            String url = String.format("%s/mobile.html?form=cas_claimnotice_m&app=rpc&accountId=%s",
                    UrlService.getDomainContextUrl(), accountId);
            message.setMobContentUrl(url);
            // 消息类型 收款认领消息
            message.setType("casmessage");
        } else if (StringUtils.equals("pay", param.getNoticeType())) {
            // 待我处理 pc端点击跳转
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId=" + param.getPkId());
            message.setType("message");
        } else if (StringUtils.equals("agentpay", param.getNoticeType())) {
            // 待我处理 pc端点击跳转
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId=" + param.getPkId());
            message.setType("message");
        } else if (StringUtils.equals("chargeback", param.getNoticeType())) {
            // 相关收款认领单被拒绝 跳转我处理
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimcenterbill&pkId=" + param.getPkId());
            // 消息类型 收款认领消息
            message.setType("casmessage");
        } else if (StringUtils.equals("payInfoChg", param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_paychgbill&type=list&list_formId=bos_list");
            message.setType("message");
        }

        // getUserIds must return a non-null collection, because its contents are copied into a new
        // list for the message.
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        StringBuilder notifyType = new StringBuilder();
        message.setNotifyType(notifyType.toString());
        // Returns the id the message center assigns to the sent message.
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * 修改认领单状态
     *
     * @param claimNo    认领公告单号
     * @param noUpdateBillNos 不更新的认领单号
     * @param updateStatus 修改的状态
     */
    public static void updateClaimStatus(String claimNo, Set<String> noUpdateBillNos, String updateStatus) {
        // Does nothing unless both claimNo and updateStatus are non-empty. It targets every
        // cas_claimbill with that claimno, excluding those whose billno is in noUpdateBillNos when
        // that set is non-empty.
        if (EmptyUtil.isNoEmpty(claimNo) && EmptyUtil.isNoEmpty(updateStatus)) {
            QFilter qFilter = new QFilter("claimno", "=", claimNo);
            if (EmptyUtil.isNoEmpty(noUpdateBillNos)) {
                qFilter.and(new QFilter("billno", "not in", noUpdateBillNos));
            }
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus", new QFilter[] {qFilter});
            if (EmptyUtil.isNoEmpty(colls)) {
                // dys collects the bills whose status changes, and they are saved with the new
                // status in a single call.
                List<DynamicObject> dys = new ArrayList<>(colls.length);
                DynamicObject dynamicObject = null;
                for (int i = 0; i < colls.length; i++) {
                    dynamicObject = colls[i];
                    // 旧状态与待更新状态相同 跳过
                    if (StringUtils.equals(updateStatus, dynamicObject.getString("claimstatus"))) {
                        continue;
                    }
                    dynamicObject.set("claimstatus", updateStatus);
                    dys.add(dynamicObject);
                }
                SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * 查找子单(如果是子单，返回的集合内只有当前这条对象)
     *
     * @param noticePk 认领通知单PK
     * @return 末级子单
     */
    public static List<DynamicObject> getAllChildNoticeBill(Object noticePk) {
        // Recursively follows margeid links down from the given notice bill and collects, in load
        // order, the bills that have no children. For example, if A merges B and C, and B merges D
        // and E, the result is [D, E, C]. A bill with no children returns a list holding only
        // itself, and an empty pk returns an empty list.
        List<DynamicObject> childNoticeSet = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(noticePk)) {
            // Each level reloads the bill by pk, so leaves come back as full cas_claimcenterbill
            // objects even though getChildNoticeBill loads only their id.
            DynamicObject noticeBill = BusinessDataServiceHelper.loadSingle(noticePk, "cas_claimcenterbill");
            DynamicObject[] childNotices = getChildNoticeBill(noticeBill.getPkValue());
            if (EmptyUtil.isNoEmpty(childNotices)) {
                for (DynamicObject dynamicObject : childNotices) {
                    childNoticeSet.addAll(getAllChildNoticeBill(dynamicObject.getPkValue()));
                }
            } else {
                childNoticeSet.add(noticeBill);
            }
        }
        return childNoticeSet;
    }

    /**
     * @param noticePk 合并单PK
     * @return 子单
     */
    public static DynamicObject[] getChildNoticeBill(Object noticePk) {
        // Children are the cas_claimcenterbill rows whose margeid equals the given pk. Only their
        // id is loaded, which is all the recursive walk needs.
        QFilter margeid = new QFilter("margeid", "=", noticePk);
        return BusinessDataServiceHelper.load("cas_claimcenterbill", "id",
                new QFilter[]{margeid});
    }

    /**
     * isneednotice is set to true on the caller's own map before any plugin runs. bizType claim
     * calls noticeObjectExtByRule, and any other value calls cancelNoticeObjectExt. Only the first
     * plugin result is used; when there is none, or it is empty, the same input map is returned.
     */
    public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data, String bizType) {
        data.put("isneednotice", true);
        PluginProxy<INoticeClaimSchemeInterface> pluginProxy = PluginProxy.create(INoticeClaimSchemeInterface.class,
                "kd.sdk.tmc.bei.extpoint.claim.INoticeClaimSchemeInterface");
        List<Map<String, Object>> resultList;
        if (bizType.equals("claim")) {
            resultList = pluginProxy.callReplace((scheme) -> scheme.noticeObjectExtByRule(data));
        } else {
            resultList = pluginProxy.callReplace((scheme) -> scheme.cancelNoticeObjectExt(data));
        }
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("NoticeClaimService.getNoticeObjectExt:" + resultList.get(0));
            return resultList.get(0);
        }
        logger.info("INoticeClaimSchemeInterface.noticeObjectExt result is empty");
        return data;
    }

    public static void updateRuleName(Map<Object, String> transIdAndRuleNameMap) {
        if (EmptyUtil.isEmpty(transIdAndRuleNameMap)) {
            return;
        }

        try {
            logger.info("update transdetail rulename start");

            // Each entry becomes a fresh bei_transdetail_cas object that carries only the id and
            // rulename, and all of them go to one update call.
            DynamicObject[] transDetails = transIdAndRuleNameMap.entrySet().stream().map(idAndRuleName -> {
                DynamicObject trans = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_cas");
                trans.set("id", idAndRuleName.getKey());
                String ruleName = idAndRuleName.getValue();
                // A null or empty rule name is written as a single space instead.
                if (EmptyUtil.isEmpty(ruleName)) {
                    ruleName = " ";
                }
                trans.set("rulename", ruleName);
                return trans;
            }).toArray(DynamicObject[]::new);

            SaveServiceHelper.update(transDetails);
        } catch (Exception e) {
            logger.error("update transdetail rulename error", e);
        }
    }
}
