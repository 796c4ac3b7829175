/*
 * Runs when bank payment bills are saved. process looks up each bill's company city in bos_org and
 * the matching bei_citycode_mapping rows, then hands them to BankPayingHelper per bill. When the
 * operation carries schedulePayInfo, process also registers an asynchronous
 * distributed-transaction write-back keyed by source pay bill. beforeCommit copies attachments
 * from the source cas_paybill onto cross-border bills in a separate transaction, skipping files
 * the bill already holds. getSelector makes sure every field read in these steps is loaded.
 */
package kd.tmc.bei.business.opservice.bankpay;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.common.helper.BankPayingHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankPayingSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BankPayingSaveService.class);

    /**
     * Adds the source-bill, company and cross-border fields that process, beforeCommit and
     * infoScheProcess read, so the bill objects carry them when loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("istranspay");// 是否跨境付款
        selector.add("srcbilltype");// 源单单据类型
        selector.add("srcbillno");// 源单单据编号
        selector.add("sourcebillid");// 源单单据id
        selector.add("billno"); // 编号
        selector.add("company");
        selector.add("istranspay");
        selector.add("payprovinceeng");
        selector.add("paycityeng");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills with no company are skipped here, so they add nothing to orgMap; duplicates
        // collapse because the result is a set.
        Set<Long> orgIdSet = Arrays.stream(dataEntities).filter(data -> EmptyUtil.isNoEmpty(data.getDynamicObject("company"))).map(data -> data.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        // Only id and city are loaded for the orgs, and the result map is keyed by org id.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org","id,city", new QFilter[]{new QFilter("id","in",orgIdSet)});
        // Orgs with no city set contribute no id, so an empty set means the mapping query is never
        // run.
        Set<Long> adminDivisionIdSet = orgMap.values().stream().map(org -> org.getDynamicObject("city")).filter(EmptyUtil::isNoEmpty).map(c -> c.getLong("id")).collect(Collectors.toSet());
        // Stays null when there are no city ids or no mapping rows, and the helper then receives
        // null as its third argument.
        Map<Object, DynamicObject> cityIdAndMappingDy = null;
        if (EmptyUtil.isNoEmpty(adminDivisionIdSet)){
            Map<Object, DynamicObject> cityCodeMap = BusinessDataServiceHelper.loadFromCache("bei_citycode_mapping","id,admindivision,provinceeng,cityeng", new QFilter[]{new QFilter("admindivision","in", adminDivisionIdSet)});
            if (cityCodeMap != null && cityCodeMap.size() > 0){
                // The map is keyed by admin division id; if two mapping rows share a division, the
                // merge function keeps the first one met rather than letting toMap throw on the
                // duplicate key.
                cityIdAndMappingDy = cityCodeMap.values().stream().collect(Collectors.toMap(dy -> dy.getDynamicObject("admindivision").get("id"), Function.identity(), (a, b) -> a));
            }
        }
        for (DynamicObject bankPayBill : dataEntities) {
            // Every bill gets the same shared org and mapping maps, so the lookups above run once
            // per save rather than once per bill.
            BankPayingHelper.processCityCodeMappingInfo(bankPayBill, orgMap, cityIdAndMappingDy);
        }
        // 保存后更新对应资金安排单信息
        infoScheProcess(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // 将源付款单的附件复制到银行付款单上
        try(TXHandle tx = TX.requiresNew()){
            try {
                for(DynamicObject bankPayBill : dataEntities) {
                    // 跨境付款的付款单才需要复制附件
                    boolean overseaPay = bankPayBill.getBoolean("istranspay");
                    String srcBillType = bankPayBill.getString("srcbilltype"); // 源单单据类型
                    // Only bills whose source is cas_paybill and whose istranspay flag is true are
                    // touched; all others are left without copied attachments.
                    if ("cas_paybill".equals(srcBillType) && overseaPay) {
                        String srcBillNo = bankPayBill.getString("srcbillno");  // 源单单据编号
                        long srcBillId = bankPayBill.getLong("sourcebillid");  // 源单单据id
                        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(srcBillType, srcBillId, "attachmentpanel", false);
                        logger.info("bei_bankpaybill billno:{}, {} srcBillNo:{}, attachment file size is {}", bankPayBill.getString("billno"), srcBillType, srcBillNo, attachmentList.size());
                        if (CollectionUtils.isNotEmpty(attachmentList)) {
                            // 复制附件（如果目标单据已存在相同relativeUrl的附件，不再重复生成新的)
                            String entityName = bankPayBill.getDataEntityType().getName();
                            long billId = bankPayBill.getLong("Id");
                            List<Map<String, Object>> bankAttachmentList = AttachmentServiceHelper.getAttachments(entityName, billId, "attachmentpanel", false);
                            // If the bank bill has no attachments yet, every source attachment is
                            // copied in one call.
                            if(EmptyUtil.isEmpty(bankAttachmentList)){
                                TmcAttachmentHelper.copyAttachment(srcBillType, srcBillId, "attachmentpanel", entityName, billId, "attachmentpanel");
                            }
                            else{
                                // Otherwise, files are compared by relativeUrl: source {a,b,c}
                                // against target {b} gives {a,c} to copy, and if all are present
                                // nothing is copied, so saving again does not duplicate files.
                                Set<String> attachmentUrl= attachmentList.stream().map(m-> (String) m.get("relativeUrl")).collect(Collectors.toSet());
                                Set<String> bankAttachmentUrl = bankAttachmentList.stream().map(m -> (String) m.get("relativeUrl")).collect(Collectors.toSet());
                                Set<String> notAttachmentUrl = attachmentUrl.stream().filter(a -> !bankAttachmentUrl.contains(a)).collect(Collectors.toSet());
                                if(notAttachmentUrl.size()>0){
                                    TmcAttachmentHelper.copyAttachmentByFileId(srcBillType, srcBillId,"attachmentpanel",notAttachmentUrl, entityName, billId, "attachmentpanel");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the loop rolls back the new transaction, is logged, and is
                // rethrown as a business exception that asks the user to retry, so the save does
                // not go through.
                tx.markRollback();
                logger.error("upload attachment file fail", e);
                throw new KDBizException(ResManager.loadKDString("跨境支付的银行付款单上传附件失败，请重试。", "BankPayingSaveService_0", "tmc-bei-business"));
            }
        }
    }

    /**
     * Does nothing unless the operation variable schedulePayInfo holds a non-empty JSON map from
     * source pay bill id to a flag saying the pay bill needs the schedule link.
     */
    private void infoScheProcess(DynamicObject[] dataEntities) throws KDException {
        if (!this.getOperationVariable().containsKey("schedulePayInfo")){
            return;
        }
        // 资金安排单信息同步
        String schedulePayInfo = (String) this.getOperationVariable().get("schedulePayInfo");
        if (schedulePayInfo == null || "".equals(schedulePayInfo)){
            return;
        }
        Map<Long, Boolean> schedulePayInfoMap = JSON.parseObject(schedulePayInfo, Map.class);
        if (schedulePayInfoMap == null || schedulePayInfoMap.size() == 0){
            return;
        }
        // Keys are source pay bill ids and values are the bank bill ids, in bill order; a second
        // bank bill from the same pay bill overwrites the first entry.
        Map<Long, Long> eBankBillIdsToBillIds = new LinkedHashMap<>(16);
        Map<Long, String> eBankBillIdsToNos = new HashMap<>(16);

        for(DynamicObject bankPayBill : dataEntities) {
            String srcBillType = bankPayBill.getString("srcbilltype"); // 源单单据类型
            // 来源付款单
            if ("cas_paybill".equals(srcBillType)) {
                long payBillid = bankPayBill.getLong("sourcebillid");  // 源单单据id
                // 该付款单需要关联资金安排
                if (schedulePayInfoMap.containsKey(payBillid) && schedulePayInfoMap.get(payBillid)){
                    long eBankBillId = bankPayBill.getLong("id");  // 当前银行付款单id
                    String eBankBillNo = bankPayBill.getString("billno"); // 当前银行付款单编号
                    
                    eBankBillIdsToBillIds.put(payBillid, eBankBillId);
                    eBankBillIdsToNos.put(eBankBillId, eBankBillNo);                
                }
            }
            
        }
        // With no matched bill, no distributed session is started.
        if (eBankBillIdsToBillIds.size() == 0 || eBankBillIdsToNos.size() == 0){
            return;
        }
        CommonParam param = new CommonParam();
        param.put("eBankBillIdsToBillIds", eBankBillIdsToBillIds);
        param.put("eBankBillIdsToNos", eBankBillIdsToNos);
        // 分布式事务保存回写信息到资金安排单
        List<Long> payIds = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        // Starts a global session on the tmc route, marks it async, and registers the two maps for
        // the psd side under SyncEBankPayInfoToSchedule, so the write-back runs outside this save.
        ECGlobalSession.begin("SyncEBankPayInfoToSchedule", DBRoute.of("tmc"), true);
        ECGlobalSession.setBusinessType("SyncEBankPayInfoToSchedule");
        ECGlobalSession.setAsync(true);
        ECGlobalSession.setBusinessInfo(payIds.stream().map(String::valueOf).collect(Collectors.toList()));
        ECGlobalSession.register("tmc", "psd", "SyncEBankPayInfoToSchedule", param);
    }

}
