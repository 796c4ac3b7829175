/*
 * Blocks cancelling a claim notice on a transaction detail unless all of these hold: the notice
 * was sent, the detail is unconfirmed, no claim bill references the notice, and the notice is
 * still waiting and unmerged. getSelector loads the fields that validate reads. validate first
 * makes a local pass that records the ids of details passing the first two checks. It then queries
 * notice bills and claim bills once for all those details and checks each one against the results.
 * In that second pass a detail can collect several messages, because its checks do not stop at the
 * first failure.
 */
package kd.tmc.bei.business.validate.claim;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.enums.MergeStatusEnum;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 取消通知认领校验器
 */
public class CancelNoticeClaimValidator extends AbstractTmcBizOppValidator {

    private static final String TMC_BEI_BUSINESS = "tmc-bei-business";

    @Override
    public List<String> getSelector() {
        // id, claimnoticebillno, billno and receredtype are all read in validate, so they are
        // added to the loaded fields here.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("claimnoticebillno");
        selector.add("billno");
        selector.add("receredtype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        //非待通知认领,只有未发起认领通知才能取消通知认领
        //非待确认，只有未确认才能取消通知认领
        Set<Long> transDetailIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String claimNoticeBillNo = data.getString("claimnoticebillno");
            String transDetailNo = data.getString("billno");
            //未发起通知认领：claimnoticebillno为空
            if (EmptyUtil.isEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号%s取消通知认领失败。只有已发起认领通知，且处于“待认领”状态的交易明细才能取消通知认领。", "CAS-E-615843", TMC_BEI_BUSINESS), transDetailNo));
                continue;
            }
            String receredType = data.getString("receredtype");
            // Confirmed details are rejected here; any other receredtype value is accepted and its
            // id is recorded.
            if (ReceredTypeEnum.RECERED.getValue().equals(receredType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号%s已确认，不能取消通知认领。", "CancelNoticeClaimService_8", TMC_BEI_BUSINESS), transDetailNo));
            } else {
                transDetailIdSet.add(data.getLong("id"));
            }
        }
        // When every detail has already failed, no query is run.
        if(transDetailIdSet.size() > 0) {
            // Collects the notice numbers of the surviving details; the set removes repeats, so
            // details sharing one notice give one query value.
            Set<String> claimNoticeNoSet = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).filter(data -> transDetailIdSet.contains(data.getLong("id"))).map(data -> data.getString("claimnoticebillno")).collect(Collectors.toSet());
            // 查询是否存在已发起认领通知的数据
            DynamicObjectCollection noticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus,mergestatus", new QFilter[]{new QFilter("billno", "in", claimNoticeNoSet)});
            // If no notice bill matches any number, the whole second pass is skipped and the
            // surviving details pass with no further error.
            if (EmptyUtil.isNoEmpty(noticeBills)) {
                // Keyed by notice bill number; Collectors.toMap with no merge function throws
                // IllegalStateException if two returned notices share a billno.
                Map<String, DynamicObject> billNoAndNoticeMap = noticeBills.stream().collect(Collectors.toMap(o -> o.getString("billno"), Function.identity()));
                // 查询是否存在未处理的认领单
                DynamicObjectCollection claimList = QueryServiceHelper.query("cas_claimbill", "id,claimno", new QFilter("claimno", "in", billNoAndNoticeMap.keySet()).toArray());
                Set<String> haveClaimNoticeBillNoSet = claimList.stream().map(claimBill -> claimBill.getString("claimno")).collect(Collectors.toSet());

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    if(transDetailIdSet.contains(data.getLong("id"))){
                        String transDetailNo = data.getString("billno");
                        String claimNoticeBillNo = data.getString("claimnoticebillno");
                        // Example: details A and B point to notices N1 and N2, and one claim bill
                        // has claimno N2; B gets this message and still goes through the status
                        // checks below, while A does not.
                        if (haveClaimNoticeBillNoSet.contains(claimNoticeBillNo)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领。交易明细（编号：%s）取消通知认领失败。", "CancelNoticeClaimService_10", TMC_BEI_BUSINESS), transDetailNo));
                        }
                        // 通知认领-校验是否已发起通知认领
                        if (billNoAndNoticeMap.containsKey(claimNoticeBillNo)) {
                            DynamicObject claimNotice = billNoAndNoticeMap.get(claimNoticeBillNo);
                            // The status and merge checks are independent, so a notice that is
                            // neither waiting nor unmerged gives two messages for one detail.
                            if (!ClaimStatusEnum.WAIT.getValue().equals(claimNotice.getString("claimstatus"))) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号%s取消通知认领失败。只有已发起认领通知，且处于“待认领”状态的交易明细才能取消通知认领。", "CAS-E-615843", TMC_BEI_BUSINESS), transDetailNo));
                            }
                            if (!MergeStatusEnum.UNMARGE.getValue().equals(claimNotice.getString("mergestatus"))) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号%s取消通知认领失败。只有已发起认领通知，且未合并的交易明细才能取消通知认领。", "CAS-E-322722", TMC_BEI_BUSINESS), transDetailNo));
                            }
                        }
                    }
                }
            }
        }
    }
}
