/*
 * Submits a batch of bank agent pay bills to the bank-enterprise interface through the hooks of
 * AbstractPayService, and records what comes back. Before the request, beforeDoRequest moves every
 * bill from OP to OS with one conditional update and saves the in-memory objects.
 * handleSuccessResult maps the returned details back onto entries by entry id and builds one
 * SyncStatusInfo per bill. The failure hooks either leave the bills in OS with the error text,
 * reset them to OP, or restore the earlier source bills and delete these ones. All hooks mutate
 * and save the same bankBillList objects, and batchSeqId is shared between the request builder and
 * the saved serial number.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.OverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.PayBusinessTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行代发
 * 调用银企接口处理银行代发单的付款逻辑
 */
public class BankAgentPayService extends AbstractPayService {
    private static Log logger = LogFactory.getLog(BankAgentPayService.class);

    /**
     * Must be non-empty, since the constructor and several builders read index 0; every hook edits
     * these objects in place before saving them.
     */
    private List<DynamicObject> bankBillList;
    /**
     * Always the first bill's id as a string; it is written to each bill's serialnumber and handed
     * to the request data source.
     */
    private String batchSeqId;

    public BankAgentPayService(List<DynamicObject> bankBillList, boolean isBankPay) {
        super(isBankPay);
        this.bankBillList = bankBillList;
        // An empty list fails here with an index exception, so callers must pass at least one
        // bill.
        this.batchSeqId = bankBillList.get(0).getString("id");
    }

    @Override
    protected void beforeDoRequest() {

        // The ids are inlined into the IN clause, while the three status values go in as bind
        // parameters: new state OS, required old pay state OP and bill status AUDIT.
        List<Long> idList = bankBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        String sql = "update t_bei_bankagentpaybill set fpaystate = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fpaystate = ?  and fbillstatus = ?";
        //仅更新待处理且已审核的单据，更新条数不符则说明状态已被修改
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql,
                Collections.singletonList(new Object[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.OP.getValue(), BillStatusEnum.AUDIT.getValue()}));
        // Acts as an optimistic lock: with 3 bills where one was already submitted, only 2 rows
        // match, and the exception stops the flow before any in-memory change or save.
        if (result.length < 1 || result[0] != bankBillList.size()) {
            throw new EBSQLException(new EBBizErrorCode().UPDATE_SQL_EXCEPTION());
        }
        //循环更新集合内的数据为提交中
        for (DynamicObject bankAgentBill : bankBillList) {
            // Entry statuses change only in memory here and are persisted by the single save at
            // the end, together with the header fields.
            DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                entry.set("status", BeBillStatusEnum.OS.getValue());
            }
            //设置流水号
            bankAgentBill.set("serialnumber", batchSeqId);
            //设置提交时间
            bankAgentBill.set("submittime", new Date());
            //设置付款状态
            bankAgentBill.set("paystate", BeBillStatusEnum.OS.getValue());
        }

        //保存银行付款单
        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details) {
        //担心有重复数据，采用map存储。
        List<SyncStatusInfo> resultList = new ArrayList<>(bankBillList.size());
        // Keys are detail sequence ids; on a duplicate key the merge function keeps the first
        // detail, so a later repeat of "1001" is ignored.
        Map<String, PayDetail> detailSeqIdToDetailMap =
                details.stream().collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> a));
        //遍历业务代发集合
        for (DynamicObject bankAgentBill : bankBillList) {
            DynamicObjectCollection entryList = bankAgentBill.getDynamicObjectCollection("entrys");
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            // Sized by the whole detail count only as an initial capacity; it ends up holding just
            // this bill's matched entries.
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
            // This local shadows the field and only records whether any entry of this bill matched
            // a returned detail.
            String batchSeqId = null;
            //遍历分录
            for (DynamicObject entry : entryList) {
                String entryIdStr = entry.getPkValue().toString();
                // The entry primary key as text must equal the detail sequence id, e.g. entry 1001
                // matches the detail whose sequence id is "1001".
                PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);
                //判空
                if (detail == null) {
                    // Unmatched entries keep their current status, normally OS from
                    // beforeDoRequest, and get no sync detail.
                    continue;
                }
                if (batchSeqId == null) {
                    batchSeqId = detail.getBatchSeqID();
                }
                //设置状态
                BeBillStatusEnum entryStatus = BeServiceHelper.transferState(detail.getEbStatus());
                // Only the in-memory entry changes here; this method never saves.
                entry.set("status", entryStatus.getValue());
                SyncStatusDetail syncDetail = new SyncStatusDetail();
                syncDetail.setEbSeqId(detail.getEbSeqId());
                syncDetail.setEbStatusMsg(detail.getEbStatusMsg());
                syncDetail.setBankMsg(detail.getBankMsg());
                syncDetail.setBankBatchSeqId(detail.getBankBatchSeqId());
                syncDetail.setBankDetailSeqId(detail.getBankDetailSeqId());
                syncDetail.setResponseSerialNo(detail.getResponseSerialNo());
                syncDetail.setBankEntryPayStatus(entryStatus.getValue());
                syncDetail.setPayBillEntryId((Long) entry.getPkValue());
                syncStatusList.add(syncDetail);
            }
            // 只有匹配到返回明细的单据才生成同步信息
            if (batchSeqId != null){
                syncInfo.setBatchSeqId(details.get(0).getBatchSeqID());
                syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
                syncInfo.setErrMsg(null);
                syncInfo.setBankBillId((Long) bankAgentBill.getPkValue());
                syncInfo.setPayBillId(bankAgentBill.getLong("sourcebillid"));
                // Runs after the loop, so the header status reflects the new entry statuses; any
                // unmatched entry still in OS makes the whole bill OS.
                syncInfo.setBankPayStatus(computePayStatus(entryList));
                syncInfo.setDetailList(syncStatusList);
                syncInfo.setEntityType("cas_agentpaybill");
                resultList.add(syncInfo);
            }
        }
        return resultList;
    }


    /**
     * 根据分录状态计算主表状态
     */
    private String computePayStatus(DynamicObjectCollection entries) {
        // Any OS, BP or NC entry wins in that order; otherwise the flags track whether every entry
        // is TS, every entry is TF, or every entry is at least one of the two.
        boolean hasOS = false, hasBP = false, hasNC = false, allTS = true, allTF = true, allTerminal = true;
        for (DynamicObject entry : entries) {
            String status = entry.getString("status");
            if (BeBillStatusEnum.OS.getValue().equals(status)) {
                hasOS = true;
                allTS = false;
                allTF = false;
                allTerminal = false;
            } else if (BeBillStatusEnum.BP.getValue().equals(status)) {
                hasBP = true;
                allTS = false;
                allTF = false;
                allTerminal = false;
            } else if (BeBillStatusEnum.NC.getValue().equals(status)) {
                hasNC = true;
                allTS = false;
                allTF = false;
                allTerminal = false;
            } else if (BeBillStatusEnum.TS.getValue().equals(status)) {
                allTF = false;
            } else if (BeBillStatusEnum.TF.getValue().equals(status)) {
                allTS = false;
            } else {
                allTS = false;
                allTF = false;
                allTerminal = false;
            }
        }
        // For example, [TS, BP, OS] gives OS, and [TS, NC] gives NC.
        if (hasOS) {
            return BeBillStatusEnum.OS.getValue();
        } else if (hasBP) {
            return BeBillStatusEnum.BP.getValue();
        } else if (hasNC) {
            return BeBillStatusEnum.NC.getValue();
        } else {
            // 成功失败都有时为部分成功
            if (allTerminal && !allTS && !allTF) {
                // For [TS, TF] both all-flags are cleared while allTerminal stays true, so the
                // result is PS.
                return BeBillStatusEnum.PS.getValue();
            } else if (allTF) {
                // Checked before allTS, which matters only for an empty collection: both flags
                // stay true and the result is TF.
                return BeBillStatusEnum.TF.getValue();
            } else if (allTS) {
                return BeBillStatusEnum.TS.getValue();
            } else {
                // Reached when an unrecognised status clears allTerminal, e.g. [TS, X] returns OS.
                return BeBillStatusEnum.OS.getValue();
            }
        }
    }

    @Override
    protected void handleEBException(String errMsg) {
        // The bank outcome is unknown, so the bills stay in OS with the error text on every entry;
        // beforeDoRequest only accepts OP, so they cannot be resubmitted until their state
        // changes.
        for (DynamicObject bankAgentBill : bankBillList) {
            //将付款状态设置为提交中
            bankAgentBill.set("paystate", BeBillStatusEnum.OS.getValue());
            // 遍历子单据实体为提交中
            for (DynamicObject entry : bankAgentBill.getDynamicObjectCollection("entrys")) {
                entry.set("status", BeBillStatusEnum.OS.getValue());
                entry.set("bankreturnmsg", errMsg);
            }
        }
        //保存单据
        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleBankPayRollback(String errMsg) {
        //获取银行付款单集合
        for (DynamicObject bankAgentBill : bankBillList) {
            //获取分录集合
            DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
            //循环更新分录状态为未处理
            for (DynamicObject entry : entries) {
                // Resetting to OP and clearing serialnumber and submittime below lets
                // beforeDoRequest accept these bills again.
                entry.set("status", BeBillStatusEnum.OP.getValue());
                // The localized prefix gets ":" substituted; errMsg must be non-null because
                // contains is called on it, and without the prefix the entry's bankreturnmsg is
                // left as it was.
                String preError = String.format(ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice"), ":");
                if (errMsg.contains(preError)) {
                    try {
                        // Splits on the prefix and takes the text after its first occurrence; if
                        // nothing follows, the array has one element, the index throws, and the
                        // catch stores the whole message.
                        String jsonStr = errMsg.split(preError)[1];
                        // An entry receives the message stored under its id as a key.
                        Map<String, String> map = JSON.parseObject(jsonStr, Map.class);
                        for (Map.Entry<String, String> message : map.entrySet()) {
                            if (String.valueOf(entry.getPkValue()).equals(message.getKey())) {
                                entry.set("bankreturnmsg", message.getValue());
                            }
                        }

                    } catch (Exception e) {
                        // Any parse or index failure stamps the full message on every entry that
                        // reaches this point.
                        entry.set("bankreturnmsg", errMsg);
                    }
                }
            }
            //设置流水号为空
            bankAgentBill.set("serialnumber", null);
            //设置提交时间为空
            bankAgentBill.set("submittime", null);
            //设置付款状态为未处理
            bankAgentBill.set("paystate", BeBillStatusEnum.OP.getValue());
        }
        //保存银行付款单
        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleBizPayRollback(String errMsg) {
        //查询业务单据，更新为审核态
        Object[] sourceBillIdArr = bankBillList.stream().map(o -> o.getLong("LASTSOURCEBILLID")).filter(o -> o != 0L).toArray();
        if (sourceBillIdArr.length > 0) {
            //查询出业务单据
            DynamicObject[] sourceBillArr = TmcDataServiceHelper.load(sourceBillIdArr, EntityMetadataCache.getDataEntityType(this.getEntityName()));
            for (DynamicObject sourceBill : sourceBillArr) {
                //单据状态为审核
                sourceBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                //重置付款唯一标识
                sourceBill.set("payunique", -1L);
            }
            //保存业务单据
            SaveServiceHelper.save(sourceBillArr);
        }

        //删除提交中的银行代发单
        Object[] idArr = bankBillList.stream().map(DataEntityBase::getPkValue).toArray();
        // Combined with the paystate filter, only bills still in OS are deleted.
        QFilter idFilter = new QFilter("id", "in", idArr);
        QFilter payStateFilter = new QFilter("paystate", "=", BeBillStatusEnum.OS.getValue());
        int lines = DeleteServiceHelper.delete(this.getEntityName(), new QFilter[]{idFilter, payStateFilter});
        // The earlier bills were already saved above, so this exception is raised after they have
        // been restored.
        if (lines != bankBillList.size()) {
            throw new KDBizException(ResManager.loadKDString("银行付款状态已更新，请刷新再操作。", "GenerateBankPayBillService_0", "tmc-bei-business"));
        }
    }

    /**
     * 银行付款单数据集合
     */
    @Override
    protected List<DynamicObject> getBankBillList() {
        // Returns the same list the hooks mutate, not a copy.
        return bankBillList;
    }

    /**
     * 指定本服务使用的元数据
     */
    public String getEntityName() {
        // Used both to load earlier bills in handleBizPayRollback and to delete bills there.
        return "bei_bankagentpay";
    }

    /**
     * 生成单据日志
     */
    @Override
    public BankLogInfo getBankLogInfo() {
        // The log info is built from the whole current batch.
        return BankLogInfoFactory.generateBankLogInfo(bankBillList);
    }

    /**
     * 获取请求实体
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Only the first bill is read, so every bill in the batch is sent with its overseas or
        // domestic choice.
        boolean isOverseaPay = bankBillList.get(0).getBoolean("istranspay");
        BankAgentRequestDataSource bankAgentRequestDataSource = new BankAgentRequestDataSource(batchSeqId, bankBillList);
        //境外付款
        if (isOverseaPay) {
            return new OverseaPayRequestBuilder(bankAgentRequestDataSource, true);
        }
        String businessType = bankBillList.get(0).getString("businesstype");
        // A business type with no sub-business mapping falls back to "pay_for_salary".
        String subBizType = PayBusinessTypeEnum.getSubBizType(businessType);
        //子业务类型
        if (subBizType == null) {
            //工资代发
            subBizType = "pay_for_salary";
        }
        return new PayRequestBuilder(subBizType, bankAgentRequestDataSource, true);
    }

    /**
     * 取首张单据开户行对应的银行类别
     */
    public Long getBankCateId() {
        // The bank category also comes from the first bill's account bank.
        return BankCateHelper.getBankCateId(bankBillList.get(0).getDynamicObject("accountbank"));
    }

    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> resultList) {
        // 仅对失败重付的单据同步代发单状态
        Set<Long> repayBankBillIds = bankBillList.stream()
                .filter(o -> o.getLong("LASTSOURCEBILLID") != 0L)
                .map(o -> (Long) o.getPkValue())
                .collect(Collectors.toSet());

        // Returns early when no bill in the batch is a re-payment.
        if (repayBankBillIds.isEmpty()){
            return;
        }

        for (SyncStatusInfo syncInfo : resultList) {
            // Skips failed results and those for bills that are not re-payments.
            if (syncInfo.getStatusCode() != EBResultStatusCode.SUCCESS || !repayBankBillIds.contains(syncInfo.getBankBillId())) {
                continue;
            }
            try {
                DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus",
                        new Object[]{"cas_agentpaybill", SerializationUtils.toJsonString(syncInfo)});
            } catch (Exception e) {
                // A failed remote call is logged and swallowed, so the remaining results are still
                // synced and the caller sees no error.
                logger.error("失败重付同步cas代发单状态失败, bankBillId=" + syncInfo.getBankBillId(), e);
            }
        }
    }
}
