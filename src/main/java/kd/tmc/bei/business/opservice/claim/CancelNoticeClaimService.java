/*
 * Cancels notice-based claims for the selected records, each of which carries a claim notice bill
 * number. It loads the matching cas_claimcenterbill notices and deletes them in a new transaction.
 * Any delete failure is traced back to the selected records and stored in errorInfoList. Notices
 * whose delete did not fail, when ExtendConfigHelper allows it, get a cancellation message that
 * genMessage and genNoticeObjects build and RecClaimHelper sends. onReturnOperation has to run
 * after process, because it copies the collected errors into the operation result.
 */
package kd.tmc.bei.business.opservice.claim;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.enums.ClaimAuthorityEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ExtendConfigHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 取消认领通知中心单据对应的认领单，取消通知认领
 */
public class CancelNoticeClaimService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(CancelNoticeClaimService.class);
    /**
     * Resource project key passed to every ResManager.loadKDString call for the localized message
     * texts.
     */
    private static final String TMC_BEI_BUSINESS = "tmc-bei-business";
    private static final String CLAIM_NO = "claimno";

    /**
     * Errors gathered during process, each keyed by the id of a selected record, then added to the
     * operation result in onReturnOperation; process only ever appends to it.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>(10);

    @Override
    public List<String> getSelector() {
        // Only id and claimnoticebillno are read from the selected records, so only these fields
        // are requested.
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("claimnoticebillno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // An empty selection loads, deletes and sends nothing.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        // The entity name of the first record decides the wording and the amount field in
        // genMessage for the whole batch.
        String billType = dataEntities[0].getDataEntityType().getName();

        // Several records may share one notice number; the set collapses duplicates so each notice
        // is loaded once.
        Set<String> claimNoticeNoSet = Arrays.stream(dataEntities)
                .map(data -> data.getString("claimnoticebillno")).collect(Collectors.toSet());
        // These are the fields that genMessage and genNoticeObjects read, including the claimant
        // entry rows.
        String claimCenterSelect = "id,billno,claimstatus,sourceid,currency,mergestatus,reamount,payamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid";
        DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                claimCenterSelect, new QFilter[]{ new QFilter("billno", "in", claimNoticeNoSet) });

        // If no notice bill matches, nothing is deleted and no message is sent.
        if (EmptyUtil.isNoEmpty(noticeBills)) {
            // 需要发送消息集合
            Set<Long> needMsgNoticeIdSet = Arrays.stream(noticeBills).map(notice -> notice.getLong("id")).collect(Collectors.toSet());
            // 需要删除通知中心集合
            Set<Long> needDeleteNoticeIdSet = Arrays.stream(noticeBills).map(notice -> notice.getLong("id")).collect(Collectors.toSet());

            // Maps a notice id to its bill, so delete errors, which carry the notice id, can be
            // traced to the notice's bill number.
            Map<Long, DynamicObject> billIdAndNoticeMap = Arrays.stream(noticeBills)
                    .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

            // Built from the same loaded bills, so it is non-empty whenever noticeBills is.
            if (EmptyUtil.isNoEmpty(needDeleteNoticeIdSet)) {
                OperationResult execOperate;
                // The delete runs in its own new transaction; an exception marks that transaction
                // for rollback and is rethrown to the caller.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete",
                                "cas_claimcenterbill", needDeleteNoticeIdSet.toArray(), OperateOption.create());
                    } catch (Exception e) {
                        LOGGER.error(e);
                        tx.markRollback();
                        throw e;
                    }
                }

                // On full success nothing is mapped and every notice stays in needMsgNoticeIdSet.
                if (!execOperate.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfoList = execOperate.getAllErrorOrValidateInfo();
                    int successCnt = EmptyUtil.isNoEmpty(execOperate.getSuccessPkIds()) ? execOperate.getSuccessPkIds().size() : 0;
                    // Zero means the result failed yet lists neither errors nor successes, so the
                    // failure can't be tied to one notice. Example: 3 selected records, message
                    // "X", no error infos and no success ids give 3 error infos with message "X",
                    // and no message is sent.
                    int size = allErrorOrValidateInfoList.size() + successCnt;
                    if (size == 0) {
                        String errorMsg = execOperate.getMessage();
                        Arrays.stream(dataEntities).forEach(data -> {
                            OperateErrorInfo info = new OperateErrorInfo();
                            info.setLevel(ErrorLevel.Error);
                            info.setPkValue(data.getLong("id"));
                            info.setMessage(errorMsg);
                            errorInfoList.add(info);
                        });
                        // Clearing the set suppresses every cancellation message.
                        needMsgNoticeIdSet.clear();
                    } else {
                        // Each error names a notice id. The error is copied onto every selected
                        // record with that notice's bill number, and the notice is dropped from
                        // messaging. Example: notice 7 (bill N1) fails and records 101 and 102
                        // hold N1, giving errors for 101 and 102 and no message for notice 7.
                        for (IOperateInfo errorInfo : allErrorOrValidateInfoList) {
                            Object pkValue = errorInfo.getPkValue();
                            // The pk is parsed from its string form, because getPkValue returns a
                            // plain Object.
                            DynamicObject notice = billIdAndNoticeMap.get(Long.parseLong(pkValue.toString()));
                            // Errors whose id is not among the loaded notices are skipped.
                            if (EmptyUtil.isEmpty(notice)) {
                                continue;
                            }
                            String noticeNo = notice.getString("billno");

                            // 从所有单据中找到当前错误的通知中心单据BILLNO的来源明细ID
                            Set<Long> errorDetailIdSet = Arrays.stream(dataEntities)
                                    .filter(d -> noticeNo.equals(d.getString("claimnoticebillno")))
                                    .map(d -> d.getLong("id")).collect(Collectors.toSet());

                            // If no selected record holds this bill number, the notice stays in
                            // needMsgNoticeIdSet.
                            if (EmptyUtil.isNoEmpty(errorDetailIdSet)) {
                                errorDetailIdSet.forEach(detailId -> {
                                    OperateErrorInfo info = new OperateErrorInfo();
                                    info.setLevel(ErrorLevel.Error);
                                    info.setPkValue(detailId);
                                    info.setMessage(errorInfo.getMessage());
                                    errorInfoList.add(info);
                                    needMsgNoticeIdSet.remove(notice.getLong("id"));
                                });
                            }
                        }
                    }
                }
            }

            // 发送消息
            if (EmptyUtil.isNoEmpty(needMsgNoticeIdSet) && ExtendConfigHelper.shouldSendCancelClaimMsg()) {
                // Keyed by notice pk; each value is one message built by genMessage.
                Map<Object, Map<String, List<Object>>> messageMap = new HashMap<>(needMsgNoticeIdSet.size());

                // A single formatter is shared by every genMessage call in this loop to render
                // trade dates.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                for (DynamicObject noticeBill : noticeBills) {
                    if (needMsgNoticeIdSet.contains(noticeBill.getLong("id"))) {
                        Map<String, List<Object>> message = genMessage(noticeBill, sdf, billType);
                        // genMessage returns null when notification is off for cancelclaim, and
                        // that notice is then skipped.
                        if (EmptyUtil.isNoEmpty(message)) {
                            messageMap.put(noticeBill.getPkValue(), message);
                        }
                    }
                }
                // 发送消息给认领人
                RecClaimHelper.sendClaimNoticeMessage(messageMap, "cancel");
            }
        }
    }

    @Override
    public void onReturnOperation(IOperationResult operationResult) throws KDException {
        // Errors are added to this service's own operation result, not to the operationResult
        // parameter.
        if (EmptyUtil.isNoEmpty(errorInfoList)) {
            errorInfoList.forEach(errorInfo -> {
                this.getOperationResult().addErrorInfo(errorInfo);
            });
        }
    }

    /**
     * Builds one message map: recipient lists from genNoticeObjects plus title, content and
     * billtype, each stored as a single-element list. It returns null only when genNoticeObjects
     * gives an empty map.
     */
    private Map<String, List<Object>> genMessage(DynamicObject noticeBill, SimpleDateFormat sdf, String billType) {
        DynamicObjectCollection entryColl = noticeBill.getDynamicObjectCollection("entryentity1");

        Map<String, Object> data = new HashMap<>(16);
        // The source detail id is passed as billid to RecClaimHelper.getNoticeObjectExt.
        data.put("billid", noticeBill.getLong("sourceid"));
        Map<String, List<Object>> noticeMap = genNoticeObjects(entryColl, data);
        if (EmptyUtil.isEmpty(noticeMap)) {
            return null;
        }
        Map<String, List<Object>> message = new HashMap<>();
        message.putAll(noticeMap);

        // bei_intelrec uses reamount and other types use payamount; the amount is then formatted
        // to 2 decimals.
        BigDecimal amount = "bei_intelrec".equals(billType) ? noticeBill.getBigDecimal("reamount") : noticeBill.getBigDecimal("payamount");
        String amountStr = BeiHelper.formatDecimal(amount, 2);
        // The currency is dereferenced directly, so the notice must have one.
        String curSign = noticeBill.getDynamicObject("currency").getString("sign");

        String bizType = "bei_intelrec".equals(billType) ?
                ResManager.loadKDString("收款", "CancelNoticeClaimService_3", TMC_BEI_BUSINESS) :
                ResManager.loadKDString("付款", "CancelNoticeClaimService_4", TMC_BEI_BUSINESS);
        // “1笔%1$s（金额：%2$s%3$s）已取消通知认领。”
        String title = String.format(ResManager.loadKDString("1笔%1$s（金额：%2$s%3$s）已取消通知认领。", "CancelNoticeClaimService_5", TMC_BEI_BUSINESS),
                bizType, curSign, amountStr);
        message.put("title", Collections.singletonList(title));

        // The date stays an empty string when the trade time is missing.
        String dateStr = "";
        if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
            dateStr = sdf.format(noticeBill.getDate("tradetime"));
        }

        StringBuilder msgContent = new StringBuilder();
        // bizType fills both placeholders of the heading line.
        msgContent.append(String.format(ResManager.loadKDString("以下%1$s取消通知认领，请进入%2$s入账中心查看详情：", "CancelNoticeClaimService_6", TMC_BEI_BUSINESS),
                bizType, bizType)).append("\n");

        // %1$s金额：%2$s%3$s，对方户名：%4$s，摘要：%5$s，交易时间：%6$s，交易明细编号：%7$s，请知悉。
        String content = String.format(ResManager.loadKDString("%1$s金额：%2$s%3$s，对方户名：%4$s，摘要：%5$s，交易时间：%6$s，交易明细编号：%7$s，请知悉。", "CancelNoticeClaimService_7", TMC_BEI_BUSINESS),
                bizType, curSign, amountStr, noticeBill.getString("oppunit"), noticeBill.getString("description"), dateStr, noticeBill.getString("tradedetailno"));
        msgContent.append(content);
        message.put("content", Collections.singletonList(msgContent.toString()));
        // The entity name gets the suffix _list, e.g. bei_intelrec becomes bei_intelrec_list.
        message.put("billtype", Collections.singletonList(billType + "_list"));
        return message;
    }

    /**
     * Reads the cancelclaim notice settings from RecClaimHelper. When isneednotice is true,
     * claimant rows are split by claimtype into user, user group, org and role id lists. A
     * non-empty list under the same key in the returned settings then replaces the list taken from
     * the rows.
     */
    private Map<String, List<Object>> genNoticeObjects(DynamicObjectCollection entryColl, Map<String, Object> data) {
        Map<String, List<Object>> noticeMap = new HashMap<>(4);
        // data is replaced by the result of the extension call; the caller's map is not read after
        // this.
        data = RecClaimHelper.getNoticeObjectExt(data, "cancelclaim");
        Object needNotice = data.get("isneednotice");
        // A null or false isneednotice yields an empty map.
        if (EmptyUtil.isNoEmpty(needNotice) && (boolean) needNotice) {
            noticeMap.put("userids", entryColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype")))
                    .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            noticeMap.put("usergroupids", entryColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype")))
                    .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            noticeMap.put("orgids", entryColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype")))
                    .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            noticeMap.put("roleids", entryColl.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype")))
                    .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            // Putting values under keys that already exist is not a structural change to the
            // HashMap, so the entrySet iteration is not disturbed.
            for (Map.Entry<String, List<Object>> entry : noticeMap.entrySet()) {
                List<Object> noticeObjs = (List<Object>) data.get(entry.getKey());
                if (EmptyUtil.isNoEmpty(noticeObjs)) {
                    noticeMap.put(entry.getKey(), noticeObjs);
                }
            }
        }
        // If notice is needed but no rows match, the map still holds four empty lists, so it is
        // non-empty for genMessage's check.
        return noticeMap;
    }
}
